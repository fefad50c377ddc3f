/*
 * Loads the next chapter in a separate WebView, sniffs its title and text, and passes them to the
 * reader page's LB_appendDone as a quoted title and paragraph HTML. A successful load also updates
 * lastReadJson, the chapter index, the catalog list and the progress display. The success path and
 * the error path both clear rdScrollLoading and destroy the loader WebView.
 */
package com.weltevel.app

import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/** 提取下一章正文，通过 LB_appendDone 追加到阅读器 */
class ScrollChapterWebViewClient(
    private val nextUrl: String,
    private val activity: BrowserActivity,
    private val webView: WebView,
) : WebViewClient() {
        override fun onPageFinished(v: WebView?, u: String?) {
            if (v == null) return
            v.postDelayed({
                val host = AdBlocker.hostOf(v.url ?: nextUrl)
                v.evaluateJavascript(NovelRules.buildSniffJs(host, "auto")) { result ->
                    val sniff = activity.decodeJsString(result)
                    var ch = ""
                    var body = ""
                    var hasNext = false
                    try {
                        if (sniff != null && sniff.startsWith("{")) {
                            val o = JSONObject(sniff)
                            // The title falls back to the book name, then to "下一章".
                            ch = o.optString("title", "").ifBlank { o.optString("book", "下一章") }
                            val arr = o.optJSONArray("chapters")
                            // The content field is preferred; the first chapter's text is used
                            // only when content is blank.
                            val text = o.optString("content", "").ifBlank { arr?.optJSONObject(0)?.optString("text", "") ?: "" }
                            // The text is split on runs of newlines and each line is trimmed.
                            // Lines of one character or less are dropped, and each remaining line
                            // is escaped into a paragraph, so "a\n\nHello\n" gives "<p>Hello</p>".
                            body = text.split(Regex("\\n+")).map { it.trim() }.filter { it.length > 1 }
                                .joinToString("") { "<p>${activity.escHtml(it)}</p>" }
                            // More follows if the sniff found a next link, or if the catalog holds
                            // an entry two places after the current index, which is one past the
                            // chapter being appended now.
                            hasNext = o.optString("next", "").isNotBlank() || (activity.rdChapterIdx + 2 in 0 until activity.rdChapters.size)
                            try {
                                if (body.length >= 60) {
                                    o.put("content", text)
                                    activity.lastReadJson = o.toString()
                                    // Outside the catalog (-1) the index is the appended page's place in it, if any.
                                    if (activity.rdChapterIdx < 0) activity.rdChapterIdx = activity.rdChapters.indexOfFirst { sameUrl(it.second, nextUrl) } - 1
                                    activity.rdChapterIdx += 1
                                    activity.buildCatalogList(); activity.updateReaderProgress()
                                }
                            } catch (_: Exception) {}
                        }
                    } catch (_: Exception) {}
                    // The same 60-character limit on the HTML applies as above, so a short or
                    // failed page sends empty strings and false.
                    val ok = body.length >= 60
                    val titleQ = JSONObject.quote(if (ok) ch else "")
                    val htmlQ = JSONObject.quote(if (ok) body else "")
                    activity.readerView?.evaluateJavascript(
                        "if(window.LB_appendDone)window.LB_appendDone($titleQ,$htmlQ,${ok} && $hasNext)", null)
                    activity.rdScrollLoading = false
                    webView.destroy()
                }
            }, 320)
        }
        /**
         * A load error ends the append at once with an empty title, empty HTML and no further
         * chapters.
         */
        override fun onReceivedError(v: WebView?, code: Int, desc: String?, url: String?) {
            activity.readerView?.evaluateJavascript("if(window.LB_appendDone)window.LB_appendDone('','',false)", null)
            activity.rdScrollLoading = false
            webView.destroy()
        }
    }
