/*
 * Loads a following page in its own WebView and, once the page has finished and settled, runs the
 * sniff script. The first chapter's text is appended to the content field of the reader's cached
 * JSON. The client keeps the WebView it must destroy and a flag so that only the first sniff
 * result counts.
 */
package com.weltevel.app

import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/** 下一页加载完成后提取正文，追加到阅读缓存 */
    class NextPageWebViewClient(
        private val nextUrl: String,
        private val activity: BrowserActivity,
        private val webView: WebView,
    ) : WebViewClient() {
        /** The first sniff result is the page's: a later finish (a redirect or reload) adds nothing. */
        private var taken = false

        override fun onPageFinished(v: WebView?, u: String?) {
            if (v == null) return
            // The sniff script runs 350 ms after the finish event rather than at once.
            v.postDelayed({
                // The host comes from the WebView's current URL, which can differ from nextUrl
                // after a redirect. nextUrl is used only when that URL is null.
                val host = AdBlocker.hostOf(v.url ?: nextUrl)
                v.evaluateJavascript(NovelRules.buildSniffJs(host, "auto")) { result ->
                    if (taken) return@evaluateJavascript
                    taken = true
                    // A null result decodes as "{}", and any parse failure gives "", so a bad
                    // result simply fails the length check below.
                    val txt = try {
                        JSONObject(activity.decodeJsString(result) ?: "{}")
                            .optJSONArray("chapters")?.optJSONObject(0)?.optString("text", "") ?: ""
                    } catch (_: Exception) { "" }
                    // Text of 120 characters or fewer is dropped, and so is a result that arrives
                    // after the reader has closed.
                    if (txt.length > 120 && activity.readerShown) {
                        val o = JSONObject(activity.lastReadJson ?: "{}")
                        o.put("content", o.optString("content", "") + "\n" + txt)
                        activity.lastReadJson = o.toString()
                        // 非漫画模式下重新渲染
                        if (!activity.rdManga) activity.renderReader(false)
                    }
                    // The loader is destroyed on the first result whether or not its text was
                    // kept.
                    webView.destroy()
                }
            }, 350)
        }
    }
