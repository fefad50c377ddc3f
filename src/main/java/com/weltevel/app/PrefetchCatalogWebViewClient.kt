/*
 * Once a catalog page has finished loading, waits 450 ms and runs the catalog script for the
 * page's host. The decoded result goes to prefetchCatalogFinish together with the shared done flag
 * and the URL that was current when the prefetch began.
 */
package com.weltevel.app

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

class PrefetchCatalogWebViewClient(
    private val catalogUrl: String,
    private val activity: BrowserActivity,
    private val done: Ref.BooleanRef,
    private val currentUrl: String,
) : WebViewClient() {
        override fun onPageFinished(v: WebView?, u: String?) {
            if (v == null) return
            v.postDelayed({
                // The host is taken from the WebView's current URL, then the finished URL, then
                // catalogUrl.
                val host = AdBlocker.hostOf(v.url ?: u ?: catalogUrl)
                v.evaluateJavascript(NovelRules.buildCatalogJs(host)) { result ->
                    prefetchCatalogFinish(done, activity, currentUrl, activity.decodeJsString(result), catalogUrl)
                }
            }, 450)
        }
    }
