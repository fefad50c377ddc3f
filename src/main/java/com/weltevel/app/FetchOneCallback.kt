/*
 * Receives the string result of a WebView script evaluation and passes it, with every value
 * captured when the fetch began, to SniffCatalogFetchOne.handleReceived.
 */
package com.weltevel.app

import android.webkit.ValueCallback
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class FetchOneCallback(
    private val activity: BrowserActivity,
    private val host: String,
    private val retried: Ref.BooleanRef,
    private val v: WebView,
    private val au: String,
    private val idx: Int,
    private val name: String,
    private val full: JSONArray,
    private val fetched: Ref.IntRef,
    private val chapterFetcher: WebView,
    private val pageUrl: String,
    private val all: List<Pair<String, String>>,
    private val bookName: Ref.ObjectRef<String>,
) : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            // The Ref holders (retried, fetched, bookName) are passed by reference, so changes
            // made in handleReceived are seen by every callback built over the same holders. The
            // value is passed on as received and may be null.
            SniffCatalogFetchOne.handleReceived(activity, host, retried, v, au, idx, name, full, fetched,
                chapterFetcher, pageUrl, all, bookName, value)
        }
    }
