/*
 * Runs the catalog and sniff scripts built by NovelRules in HtmlUnit against fixed HTML and checks
 * the JSON they return: chapter URLs, catalog page URLs and next links. run serves one page
 * through a MockWebConnection, executes the script there and parses its string result. urls pulls
 * one list out of that result.
 */
package com.weltevel.app

import java.net.URL
import org.htmlunit.BrowserVersion
import org.htmlunit.MockWebConnection
import org.htmlunit.WebClient
import org.htmlunit.html.HtmlPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The catalog and sniff scripts that the reader and 保存整本 inject, run on real pages in HtmlUnit
 * (Robolectric's WebView runs no JavaScript).
 */
@RunWith(RobolectricTestRunner::class)
class PageScriptsTest {
    /**
     * Serves the body inside a fixed titled page at url, loads it with a Chrome-like client and
     * runs js. The script must return a JSON string, or the cast fails; use closes the client
     * afterwards.
     */
    private fun run(url: String, body: String, js: String): JSONObject = WebClient(BrowserVersion.CHROME).use { wc ->
        wc.webConnection = MockWebConnection().apply {
            setResponse(URL(url), "<html><head><title>青石记</title></head><body>$body</body></html>", "text/html; charset=utf-8", Charsets.UTF_8)
        }
        JSONObject(wc.getPage<HtmlPage>(url).executeJavaScript(js).javaScriptResult as String)
    }

    /**
     * With field null the array holds plain strings; otherwise each entry is an object and field
     * is read from it.
     */
    private fun urls(o: JSONObject, key: String, field: String? = "url") = o.getJSONArray(key).let { a ->
        (0 until a.length()).map { if (field == null) a.getString(it) else a.getJSONObject(it).getString(field) } }

    /**
     * Four chapter anchors, 1 to 4, under the book's path.
     */
    private val list = (1..4).joinToString("") { "<a href=\"/book/1234/$it.html\">第${it}章 风起</a>" }

    @Test
    fun aSelectorsNodesGiveEachChapterOnceAndNothingFromElsewhere() {
        // The learned selector matches anchors: the rejected 作品简介 adds nothing from the rest of
        // the page, and the latest-chapters block above the list repeats none.
        val anchors = run("https://book.test/book/1234.html",
            "<div id=\"box\"><a href=\"/book/1234/4.html\">第4章 风起</a>$list<a href=\"/book/1234/info.html\">作品简介</a></div>" +
                "<div class=\"hot\"><a href=\"/book/77/9.html\">第9章 别处</a></div>",
            NovelRules.buildCatalogJs("book.test", listOf("#box a")))
        // The 4 placed before the list comes first, and the list's own 4 is dropped, giving the
        // order 4, 1, 2, 3.
        assertEquals((listOf(4, 1, 2, 3)).map { "https://book.test/book/1234/$it.html" }, urls(anchors, "chapters"))
        // Two containers under one selector: the newest chapters, then the whole list.
        val boxes = run("https://book.test/book/1234.html",
            "<div class=\"box\"><a href=\"/book/1234/4.html\">第4章 风起</a></div><div class=\"box\">$list</div>",
            NovelRules.buildCatalogJs("book.test", listOf(".box")))
        // Both counts are 4, so no URL repeats across the two boxes.
        assertEquals(4, urls(boxes, "chapters").distinct().size)
        assertEquals(4, boxes.getJSONArray("chapters").length())
    }

    @Test
    fun theLastPageLinkFillsInThisBooksPagesOnly() {
        val o = run("https://book.test/book/1234.html",
            "<div id=\"list\">$list</div><div class=\"page\"><a href=\"/book/1234_4.html\">尾页</a></div>",
            NovelRules.buildCatalogJs("book.test"))
        // The last-page link 1234_4 yields pages 2 to 4; they are sorted because their order is
        // not part of the check.
        assertEquals((2..4).map { "https://book.test/book/1234_$it.html" }, urls(o, "pages", null).sorted())
    }

    @Test
    fun aNextPageLinkToTheNextChapterIsNotTheNextPage() {
        // Thirty repeats give the content block a substantial amount of text.
        val text = "<p>" + "山风吹过林间，落叶纷纷。".repeat(30) + "</p>"
        val o = run("https://book.test/book/1234/3.html",
            "<h1>第3章 风起</h1><div id=\"content\">$text</div><a href=\"/book/1234/4.html\">下一页</a>",
            NovelRules.buildSniffJs("book.test"))
        // A 下一页 link that points to the next chapter is reported as next, and nextPage stays
        // empty.
        assertEquals("https://book.test/book/1234/4.html" to "", o.getString("next") to o.optString("nextPage"))
    }
}
