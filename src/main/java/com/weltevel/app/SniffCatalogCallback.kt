package com.weltevel.app

import android.webkit.WebView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class SniffCatalogCallback(
    private val v: WebView,
    private val host: String,
    private val learned: List<String>,
    private val activity: BrowserActivity,
    private val retried: Ref.BooleanRef,
    private val au: String,
    private val idx: Int,
    private val name: String,
    private val full: JSONArray,
    private val fetched: Ref.IntRef,
    private val chapterFetcher: WebView,
    private val pageUrl: String,
    private val all: List<Pair<String, String>>,
    private val bookName: Ref.ObjectRef<String>,
) : (String?) -> Unit {
        override fun invoke(firstRaw: String?) {
            // A usable first result is processed as is, with no second sniff.
            if (firstRaw != null) {
                processSniff(activity, host, retried, v, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName, firstRaw)
                return
            }
            // Retries once in auto mode with the learned selectors. The second result is passed on
            // even when it decodes to null, so there is no further retry from here.
            val js2 = NovelRules.buildSniffJs(host, "auto", learned)
            v.evaluateJavascript(js2) { raw ->
                processSniff(activity, host, retried, v, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName, activity.decodeJsString(raw))
            }
        }
    }
