/*
 * Fetches a book's chapters one at a time through a WebView. When a chapter page finishes loading,
 * either a Readability pass or the site sniffing script extracts the body text, and processSniff
 * decides what happens to it. A finished chapter is appended to the shared full array as a name,
 * url and text object, the shared fetched counter goes up, and fetchOne moves on to idx + 1. The
 * shared retried flag allows only one reload per chapter, and that one chance is used up by a load
 * error or by text under 40 characters. A short chapter with a next page also pulls that page into
 * a detached WebView and joins the two texts.
 */
package com.weltevel.app

import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单章抓取用的 WebViewClient：页面加载后嗅探正文，加载出错时重试一次。
 */
internal class FetchOneWebViewClient(
    private val au: String,
    private val activity: BrowserActivity,
    private val retried: Ref.BooleanRef,
    private val idx: Int,
    private val name: String,
    private val full: JSONArray,
    private val fetched: Ref.IntRef,
    private val chapterFetcher: WebView,
    private val pageUrl: String,
    private val all: List<Pair<String, String>>,
    private val bookName: Ref.ObjectRef<String>
) : WebViewClient() {
    /** Set by onReceivedError: the web view still reports the failed page as finished. */
    private var failed = false

    /**
     * Waits 220 ms after the load so the page's scripts can fill in the text. It then finds the
     * host of the URL actually loaded and either sniffs with Readability or runs the sniffing
     * script with the selectors already learned for that host.
     */
    override fun onPageFinished(v: WebView?, u: String?) {
        // After an error, onReceivedError has already retried or recorded the chapter, so sniffing
        // the error page would record it twice or advance the queue twice.
        if (v == null || failed) return
        v.postDelayed({
            // v.url is null before the view has a committed URL, so the requested address au is
            // used for the host lookup instead.
            val actualUrl = v.url ?: au
            val host = AdBlocker.hostOf(actualUrl)
            val learned = SiteMemory.contentSelectors(activity, host)
            if (SniffConfig.readabilityFirst(activity)) {
                activity.sniffWithReadability(v, host, 40,
                    SniffCatalogCallback(v, host, learned, activity, retried, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName))
            } else {
                val sniffJs = NovelRules.buildSniffJs(host, "auto", learned)
                v.evaluateJavascript(sniffJs,
                    FetchOneCallback(activity, host, retried, v, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName))
            }
        }, 220)
    }

    /**
     * On the first error the chapter reloads after 500 ms. On a second error an empty chapter is
     * stored and the queue moves on, so one broken page cannot stall the whole book.
     */
    override fun onReceivedError(v: WebView?, c: Int, d: String?, f: String?) {
        failed = true
        if (!retried.element) {
            retried.element = true
            v?.postDelayed({ BrowserActivity.loadChapter(chapterFetcher, au, pageUrl, idx, all, bookName, full, activity, fetched) }, 500)
        } else {
            // The empty entry keeps the chapter in full, so later chapters still follow it in
            // order.
            full.put(JSONObject().apply { put("name", name); put("url", au); put("text", "") })
            fetched.element++
            BrowserActivity.fetchOne(all, chapterFetcher, bookName, full, activity, fetched, pageUrl, idx + 1)
        }
    }
}

/**
 * 解析嗅探结果：正文过短时重试一次；有下一页且正文不长时续抓下一页并合并；否则直接存入 full 并抓下一章。
 */
internal fun processSniff(
    activity: BrowserActivity,
    host: String,
    retried: Ref.BooleanRef,
    view: WebView,
    url: String,
    idx: Int,
    name: String,
    full: JSONArray,
    fetched: Ref.IntRef,
    chapterFetcher: WebView,
    pageUrl: String,
    all: List<Pair<String, String>>,
    bookName: Ref.ObjectRef<String>,
    text: String?
) {
    // Both stay empty when text is null or not a JSON object, so content.length is 0 and the retry
    // branch below is taken.
    var content = ""
    var nextPage = ""
    if (text != null && text.startsWith("{")) {
        try {
            val r = JSONObject(text)
            // A blank content falls back to the first chapters entry. For example,
            // {"chapters":[{"text":"abc"}]} gives "abc".
            content = r.optString("content", "").ifBlank { r.optJSONArray("chapters")?.optJSONObject(0)?.optString("text", "") ?: "" }
            nextPage = r.optString("nextPage", "")
            val selFound = r.optString("sel", "")
            // ".readability" is not kept as a learned selector; any other selector the script
            // reports is stored for this host.
            if (selFound.isNotBlank() && selFound != ".readability") {
                SiteMemory.remember(activity, host, "content", selFound)
            }
        } catch (_: Exception) {}
    }
    // Example: 25 characters on the first pass triggers a reload after 400 ms. On the second pass
    // retried is already true, so the chapter is stored even if the text is still short or empty.
    // This return also skips the reader push at the end.
    if (content.length < 40 && !retried.element) {
        retried.element = true
        view.postDelayed({ BrowserActivity.loadChapter(chapterFetcher, url, pageUrl, idx, all, bookName, full, activity, fetched) }, 400)
        return
    }
    // Only pages under 2000 characters follow nextPage; at 2500 characters the chapter is stored
    // as is. Only one extra page is merged, because p2's handler does not look for a further next
    // page.
    if (nextPage.isNotBlank() && content.length < 2000) {
        var resolved = nextPage
        // A relative nextPage is resolved against the chapter URL. If URL parsing throws, the raw
        // string is used.
        try { resolved = java.net.URL(java.net.URL(url), nextPage).toString() } catch (_: Exception) {}
        // A separate WebView loads the second page, so chapterFetcher's own client and state are
        // left alone.
        val p2 = WebView(activity.applicationContext)
        p2.settings.javaScriptEnabled = true
        p2.settings.domStorageEnabled = true
        p2.settings.userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36"
        val cb = object : WebViewClient() {
            override fun onPageFinished(v2: WebView?, u2: String?) {
                v2 ?: return
                // p2 is never attached to a window, so the delay goes through the main looper, not the view.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    val au2 = v2.url ?: resolved
                    // This sniff passes no learned selectors, unlike the first page.
                    v2.evaluateJavascript(NovelRules.buildSniffJs(AdBlocker.hostOf(au2), "auto")) { r2 ->
                        val dec = activity.decodeJsString(r2)
                        val t2 = try {
                            // A null decode becomes "{}", which yields empty text instead of an
                            // exception.
                            JSONObject(dec ?: "{}").optString("content", "").ifBlank {
                                JSONObject(dec ?: "{}").optJSONArray("chapters")?.optJSONObject(0)?.optString("text", "") ?: ""
                            }
                        } catch (_: Exception) { "" }
                        try {
                            // The texts of both pages are joined with a newline before purifying.
                            // If this throws, the fallback below stores only the first page's
                            // purified text.
                            addChapter(name, url, activity, full, fetched, JSONObject(text ?: "{}"), content + "\n" + t2)
                        } catch (_: Exception) {
                            full.put(JSONObject().apply { put("name", name); put("url", url); put("text", activity.purifyChapterText(content, name)) })
                            fetched.element++
                        }
                        // p2 is destroyed before the next chapter starts, so each merged page
                        // holds a WebView only for its own load.
                        p2.destroy()
                        BrowserActivity.fetchOne(all, chapterFetcher, bookName, full, activity, fetched, pageUrl, idx + 1)
                    }
                }, 250)
            }
        }
        p2.webViewClient = cb
        // The chapter URL is sent as Referer. If loadUrl throws, the first page alone is stored
        // and fetching continues.
        try { p2.loadUrl(resolved, mapOf("Referer" to url)) } catch (_: Exception) {
            addChapter(name, url, activity, full, fetched, JSONObject(text ?: "{}"), content)
            p2.destroy()
            BrowserActivity.fetchOne(all, chapterFetcher, bookName, full, activity, fetched, pageUrl, idx + 1)
        }
    } else {
        // Either no next page was found or the text is already long enough.
        full.put(JSONObject().apply { put("name", name); put("url", url); put("text", activity.purifyChapterText(content, name)) })
        fetched.element++
        BrowserActivity.fetchOne(all, chapterFetcher, bookName, full, activity, fetched, pageUrl, idx + 1)
    }
    // 抓到第 30 章时先推入阅读模式，其余章节继续抓取
    if (idx == 29) activity.runOnUiThread { BrowserActivity.pushIntoReader(all, bookName, full, activity, fetched, true) }
}

/**
 * 以章节名、地址和净化后的正文追加一章，并计数。
 */
private fun addChapter(
    name: String,
    url: String,
    activity: BrowserActivity,
    full: JSONArray,
    fetched: Ref.IntRef,
    sniffed: JSONObject,
    text: String
) {
    // Builds the same entry shape as the other paths, with the text purified against the chapter
    // name.
    full.put(JSONObject().apply { put("name", name); put("url", url); put("text", activity.purifyChapterText(text, name)) })
    fetched.element++
}

/**
 * 解码嗅探脚本的返回值后交给 processSniff。
 */
private fun handleSniffJsResult(
    activity: BrowserActivity,
    host: String,
    retried: Ref.BooleanRef,
    view: WebView,
    au: String,
    idx: Int,
    name: String,
    full: JSONArray,
    fetched: Ref.IntRef,
    chapterFetcher: WebView,
    pageUrl: String,
    all: List<Pair<String, String>>,
    bookName: Ref.ObjectRef<String>,
    raw: String?
) {
    // The script result comes back JSON-encoded as a string and must be decoded before
    // processSniff parses it as an object.
    val decoded = activity.decodeJsString(raw)
    processSniff(activity, host, retried, view, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName, decoded)
}

/**
 * 嗅探脚本 evaluateJavascript 的回调。
 */
private class SniffJsCallback(
    private val activity: BrowserActivity, private val host: String,
    private val retried: Ref.BooleanRef, private val view: WebView, private val au: String,
    private val idx: Int, private val name: String, private val full: JSONArray, private val fetched: Ref.IntRef,
    private val chapterFetcher: WebView, private val pageUrl: String,
    private val all: List<Pair<String, String>>, private val bookName: Ref.ObjectRef<String>
) : ValueCallback<String?> {
    /**
     * Runs on each result of the sniff script's evaluateJavascript call and passes the raw value
     * on.
     */
    override fun onReceiveValue(raw: String?) {
        handleSniffJsResult(activity, host, retried, view, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName, raw)
    }
}

/**
 * Readability 抽取的回调：抽到正文时直接处理，否则退回到站点正文选择器嗅探。
 */
private class ReadabilityCallback(
    private val view: WebView, private val host: String, private val learned: List<String>,
    private val activity: BrowserActivity, private val retried: Ref.BooleanRef,
    private val au: String, private val idx: Int, private val name: String, private val full: JSONArray, private val fetched: Ref.IntRef,
    private val chapterFetcher: WebView, private val pageUrl: String,
    private val all: List<Pair<String, String>>, private val bookName: Ref.ObjectRef<String>
) : (String?) -> Unit {
    /**
     * Result is parsed here as plain JSON, so it goes to processSniff without decodeJsString. A
     * blank content falls back to the sniffing script with the learned selectors.
     */
    override fun invoke(result: String?) {
        val content = try { JSONObject(result ?: "{}").optString("content", "") } catch (_: Exception) { "" }
        if (content.isNotBlank()) {
            processSniff(activity, host, retried, view, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName, result)
        } else {
            view.evaluateJavascript(NovelRules.buildSniffJs(host, "auto", learned),
                SniffJsCallback(activity, host, retried, view, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName))
        }
    }
}

/**
 * FetchOneCallback 的入口：与 SniffJsCallback 相同，解码后交给 processSniff。
 */
internal object SniffCatalogFetchOne {
    /**
     * Gives code outside this file access to the same decode-then-process path that
     * SniffJsCallback uses.
     */
    fun handleReceived(
        activity: BrowserActivity, host: String, retried: Ref.BooleanRef, view: WebView, au: String,
        idx: Int, name: String, full: JSONArray, fetched: Ref.IntRef, chapterFetcher: WebView,
        pageUrl: String, all: List<Pair<String, String>>, bookName: Ref.ObjectRef<String>, raw: String?
    ) = handleSniffJsResult(activity, host, retried, view, au, idx, name, full, fetched, chapterFetcher, pageUrl, all, bookName, raw)
}
