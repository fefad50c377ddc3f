/*
 * Drives BrowserActivity's reader under Robolectric by playing the page's side of each JavaScript
 * exchange. A step clicks a bar button or finishes a page load, reads the script the activity last
 * evaluated, and completes that script's callback with a canned JSON answer. Helpers build quoted
 * article answers, find the hidden WebViews that fetch next pages, chapters and catalogs by their
 * client class, and advance the main looper so delayed scripts are issued. Answers must come in
 * the order the scripts are sent, because only the latest callback is answered. Tests then check
 * the reader HTML, the chapter list and index, and what SiteMemory, Bookshelf, ReaderMarks and
 * SniffConfig have stored.
 */
package com.weltevel.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val page = "https://novel.example/b/1.html"
    private val page2 = "https://novel.example/b/2.html"

    /**
     * Text of the most recent evaluateJavascript call on w.
     */
    private fun js(w: WebView?) = shadowOf(w).lastEvaluatedJavascript
    /**
     * Completes the most recent evaluateJavascript callback with v, given raw as a WebView would
     * deliver it, so "false" and "null" arrive as JS results.
     */
    private fun answer(w: WebView?, v: String?) = shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue(v)
    /**
     * Builds an article answer with the title, url set to page, and one chapter holding text.
     * Extra pairs are put afterwards, so ("url" to page3) replaces page. The whole object is
     * JSON-quoted because an evaluateJavascript result that is a string arrives as a JSON string
     * literal.
     */
    private fun art(title: String, text: String, vararg kv: Pair<String, String>): String {
        val o = JSONObject().put("title", title).put("url", page).put("chapters", JSONArray().put(JSONObject().put("text", text)))
        kv.forEach { o.put(it.first, it.second) }
        return JSONObject.quote(o.toString())
    }
    /**
     * Moves the main looper clock forward by ms, so work posted with a delay up to that long runs.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Takes the last matching WebView in the view tree, so when several fetchers of one client
     * class exist, the one added latest is used.
     */
    private fun fetcher(a: BrowserActivity, c: Class<*>) =
        views(a.window.decorView).filterIsInstance<WebView>().last { c.isInstance(shadowOf(it).webViewClient) }
    /**
     * Fires the client's finished callback by hand, then idles so the script the client posts
     * after a delay is issued; the fetcher tests wait 320 to 450 ms.
     */
    private fun finish(w: WebView, url: String, ms: Long) { shadowOf(w).webViewClient.onPageFinished(w, url); idle(ms) }
    /**
     * Chapter names are numbered from 1 in argument order, so catalog(a, b) names b "第2章".
     */
    private fun catalog(vararg u: String) =
        JSONObject().put("chapters", JSONArray().apply { u.forEachIndexed { i, x -> put(JSONObject().put("name", "第${i + 1}章").put("url", x)) } })
    /**
     * Calls loadNext through the reader's "LBReader" JavaScript interface by reflection, the way
     * the reader page's script would.
     */
    private fun loadNext(a: BrowserActivity) = shadowOf(a.readerView).getJavascriptInterface("LBReader").let {
        it.javaClass.getMethod("loadNext").apply { isAccessible = true }.invoke(it) }

    /** The bar's reader button on a novel page whose Readability answer is long enough. */
    private fun reader(vararg kv: Pair<String, String>): BrowserActivity {
        val a = openBrowser(page)
        labelled(a, "阅读").performClick()
        // The first script checks images; "false" keeps the page on the text path.
        answer(a.web, "false")
        // The body and the content both hold 300 characters, which is the length that makes the
        // reader open.
        answer(a.web, art("第1章 起", "甲".repeat(300), "content" to "甲".repeat(300), *kv))
        assertTrue(a.readerShown)
        return a
    }

    @Test
    fun strategiesRunInOrderAndTheBestIsKept() {
        val a = openBrowser(page)
        labelled(a, "阅读").performClick()
        // The first script reads image sizes (naturalWidth) to tell a comic from text.
        assertTrue(js(a.web).contains("naturalWidth"))
        answer(a.web, "false")
        assertTrue(js(a.web).contains("function Readability(") && js(a.web).contains("new Readability(doc"))
        // Readability returns an empty chapter but 150 characters of content. Because an answer
        // came back, a second script in auto mode follows.
        answer(a.web, art("第1章 起", "", "content" to "甲".repeat(150), "strategy" to "readability"))
        assertTrue(js(a.web).contains("MODE=\"auto\""))
        // The rule strategy finds only 80 characters.
        answer(a.web, art("第1章", "乙".repeat(80), "strategy" to "规则·#content", "sel" to "#content"))
        assertTrue(a.readerShown)
        assertTrue(SniffConfig.lastReport(a).contains("策略「readability」"))
        // Readability's longer text wins, so its title and content are rendered. Because the
        // winner is not a rule, no content selector is stored for the host.
        assertTrue(shadowOf(a.readerView).lastLoadDataWithBaseURL.data.contains("<h2>第1章 起</h2><p>甲甲"))
        assertTrue(SiteMemory.contentSelectors(a, "novel.example").isEmpty())
    }

    @Test
    fun comicPageIsShownAsImages() {
        val a = openBrowser(page)
        labelled(a, "阅读").performClick()
        // "true" from the image check switches to the comic sniff script.
        answer(a.web, "true")
        assertEquals(MangaRules.buildSniffJs(), js(a.web))
        answer(a.web, JSONObject.quote(JSONObject().put("manga", true).put("title", "第3话").put("url", page)
            .put("images", JSONArray().put("https://img.example/1.jpg").put("https://img.example/2.jpg")).toString()))
        assertTrue(a.rdManga)
        // Each image becomes a bare img tag, kept in the order the answer lists them.
        assertTrue(shadowOf(a.readerView).lastLoadDataWithBaseURL.data.contains(
            "<img src=\"https://img.example/1.jpg\"><img src=\"https://img.example/2.jpg\">"))
    }

    @Test
    fun novelPageOpensReaderWithNextPageAndCatalog() {
        val a = openBrowser(page)
        // A selector learned earlier for this host, which must reach the sniff script.
        SiteMemory.remember(a, "novel.example", "content", "#mine")
        finish(a.web, page, 0)
        // After a page load the first script is answered with "0", then the novel detect script
        // follows.
        answer(a.web, "0")
        assertEquals(NovelRules.buildDetectJs(), js(a.web))
        answer(a.web, "true")
        answer(a.web, "null")
        // Remembered selectors are handed to the extraction script as a PREFER list.
        assertTrue(js(a.web).contains("PREFER=[\"#mine\""))
        val cat = "https://novel.example/b/"
        // The chapter text repeats the heading as its first line and ends with a site trailer
        // line.
        answer(a.web, art("第1章 起", "第1章 起\n" + "甲".repeat(300) + "\n请收藏本站", "strategy" to "规则·#content",
            "sel" to "#content", "catalog" to cat, "nextPage" to "https://novel.example/b/1_2.html"))
        assertTrue(SniffConfig.lastReport(a).contains("策略「规则·#content」"))
        // The winning selector is put ahead of the one remembered before.
        assertEquals(listOf("#content", "#mine"), SiteMemory.contentSelectors(a, "novel.example"))
        // Stored content keeps only the body: the repeated heading line and the trailer line are
        // removed.
        assertEquals("甲".repeat(300), JSONObject(a.lastReadJson!!).getString("content"))

        // The nextPage link is loaded in its own WebView, and the text it returns is added to the
        // reader HTML.
        val np = fetcher(a, NextPageWebViewClient::class.java)
        finish(np, "https://novel.example/b/1_2.html", 350)
        answer(np, art("", "丙".repeat(130)))
        assertTrue(shadowOf(a.readerView).lastLoadDataWithBaseURL.data.contains("<p>丙丙"))

        // The catalog link from the article is prefetched in another WebView.
        val cf = fetcher(a, PrefetchCatalogWebViewClient::class.java)
        assertEquals(cat, shadowOf(cf).lastLoadedUrl)
        finish(cf, cat, 450)
        val chapters = JSONArray()
        listOf(page, page2, "https://novel.example/b/3.html").forEachIndexed { i, u ->
            chapters.put(JSONObject().put("name", "第${i + 1}章").put("url", u)) }
        answer(cf, JSONObject.quote(JSONObject().put("chapters", chapters).put("sel", "#list dd a").toString()))
        // Three chapters are kept and index 0 is set, since page is the first catalog entry.
        assertEquals(3, a.rdChapters.size)
        assertEquals(0, a.rdChapterIdx)
        assertEquals(listOf("#list dd a"), SiteMemory.catalogSelectors(a, "novel.example"))
        // Tapping row 2 of the catalog list loads that chapter's URL in the main WebView.
        views(a.window.decorView).filterIsInstance<ListView>().single().performItemClick(null, 2, 2)
        assertEquals("https://novel.example/b/3.html", shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun nextChapterIsAppendedThroughLbAppendDone() {
        val a = reader("next" to page2)
        Bookshelf.add(a, "书名", "novel.example", emptyList())
        val cat = catalog(page, page2, "https://novel.example/b/3.html").put("title", "书名_目录")
        // Hands the catalog result in directly, without going through a fetcher WebView.
        prefetchCatalogFinish(kotlin.jvm.internal.Ref.BooleanRef(), a, page, cat.toString())
        // With the current page at catalog index 0, loading the next chapter fetches entry 1 and
        // sets the loading flag until it is appended.
        loadNext(a)
        assertTrue(a.rdScrollLoading)
        val sf = fetcher(a, ScrollChapterWebViewClient::class.java)
        assertEquals(page2, shadowOf(sf).lastLoadedUrl)
        finish(sf, page2, 320)
        answer(sf, art("第2章 承", "丁".repeat(100)))
        // The fetched chapter reaches the reader through LB_appendDone(title, paragraph HTML). The
        // chapter index and the shelf progress both then move to 1, since the catalog title starts
        // with the shelved book's name.
        assertTrue(js(a.readerView).contains("LB_appendDone(\"第2章 承\",\"<p>丁丁"))
        assertFalse(a.rdScrollLoading)
        assertEquals(1, a.rdChapterIdx)
        assertEquals(1, Bookshelf.all(a).single().progress)
    }

    @Test
    fun chaptersOfTheCatalogKeepItsBookWhenReadabilityNamesNone() {
        val page3 = "https://novel.example/b/3.html"
        // The article names no book, so the book has to come from the catalog title.
        val a = reader("book" to "", "catalog" to "https://novel.example/b/")
        Bookshelf.add(a, "青石记", "novel.example", emptyList())
        val cf = fetcher(a, PrefetchCatalogWebViewClient::class.java)
        finish(cf, "https://novel.example/b/", 450)
        answer(cf, JSONObject.quote(catalog(page, page2, page3).put("title", "青石记最新章节列表_站").toString()))
        labelled(a, "书签").performClick()
        labelled(a, "＋ 本页加书签").performClick()
        // The mark takes the book name from the start of the catalog title, which matches the
        // shelf entry.
        assertEquals("青石记", ReaderMarks.all(a).single().book)
        views(a.window.decorView).filterIsInstance<ListView>().single().performItemClick(null, 2, 2)
        finish(a.web, page3, 0)
        answer(a.web, "0")
        answer(a.web, "false")
        // The third chapter's own answer names no book either, yet the shelf progress follows its
        // catalog index 2.
        answer(a.web, art("第3章 藏经阁", "乙".repeat(300), "content" to "乙".repeat(300), "book" to "", "url" to page3))
        assertEquals(2, Bookshelf.all(a).single().progress)
        labelled(a, "书签").performClick()
        // The bookmark list shows the mark made on chapter 1 under that chapter's title.
        assertTrue(views(a.window.decorView).any { it is TextView && it.text.startsWith("第1章 起 · ") })
    }

    @Test
    fun outsideTheCatalogScrollFollowsThePagesNextLinks() {
        val a = reader("next" to page2)
        val c = (1..3).map { "https://novel.example/c/$it.html" }.toTypedArray()
        // None of these catalog entries is the current page.
        prefetchCatalogFinish(kotlin.jvm.internal.Ref.BooleanRef(), a, page, catalog(*c).toString())
        loadNext(a)
        finish(fetcher(a, ScrollChapterWebViewClient::class.java), page2, 320)
        answer(fetcher(a, ScrollChapterWebViewClient::class.java), art("第11章", "丁".repeat(100), "next" to "https://novel.example/b/12.html"))
        // Since the fetched page is outside the catalog, the index stays at -1.
        assertEquals(-1, a.rdChapterIdx)
        loadNext(a)
        // The next load follows the next link that the fetched page itself returned.
        assertEquals("https://novel.example/b/12.html", shadowOf(fetcher(a, ScrollChapterWebViewClient::class.java)).lastLoadedUrl)
    }

    @Test
    fun theCatalogsSecondPageHoldsTheCurrentChapter() {
        val cat = "https://novel.example/b/"
        val a = reader("catalog" to cat)
        val cf = fetcher(a, PrefetchCatalogWebViewClient::class.java)
        finish(cf, cat, 450)
        val first = (1..3).map { "https://novel.example/a/$it.html" }.toTypedArray()
        // The first catalog page lacks the current page, and its pages list points to a second
        // page.
        answer(cf, JSONObject.quote(catalog(*first).put("pages", JSONArray().put("${cat}index_2.html")).toString()))
        assertEquals(-1, a.rdChapterIdx)
        // The second catalog page is loaded in a WebView of its own, found by its URL.
        val p2 = views(a.window.decorView).filterIsInstance<WebView>().last { shadowOf(it).lastLoadedUrl == "${cat}index_2.html" }
        finish(p2, "${cat}index_2.html", 450)
        // This answer lists the page already visited again. Only the chapters are appended: 3 + 2
        // = 5 entries, with the current page at index 3.
        answer(p2, JSONObject.quote(catalog(page, page2).put("pages", JSONArray().put("${cat}index_2.html").put(cat)).toString()))
        assertEquals(listOf(*first, page, page2), a.rdChapters.map { it.second })
        assertEquals(3, a.rdChapterIdx)
        // The position label is index + 1 over the count, so index 3 of 5 shows "4/5".
        assertTrue(views(a.window.decorView).any { it is TextView && it.text == "4/5" })
    }

    @Test
    fun markIsToggledForTheShownPage() {
        val a = reader()
        // Fills the marks to the 200 limit before one more is added.
        ReaderMarks.replaceAll(a, JSONArray((1..200).map { JSONObject().put("book", "旧书$it") }).toString())
        labelled(a, "书签").performClick()
        labelled(a, "＋ 本页加书签").performClick()
        // at 200 marks the oldest goes and the new one stays
        assertEquals("旧书2" to "第1章 起", ReaderMarks.all(a).let { it.first().book to it.last().chapter })
        // After marking, the button's label changes. Pressing it again removes only the current
        // page's mark, so all 199 older marks remain.
        labelled(a, "✓ 本页已加书签（点此移除）").performClick()
        assertEquals(199, ReaderMarks.all(a).count { it.book.startsWith("旧书") })
        assertEquals(199, ReaderMarks.all(a).size)
    }

    @Test
    fun middleTapTogglesChromeAndSideTapTurnsPage() {
        val a = reader()
        // Lets layout run, so the reader's container has a size before taps are measured against
        // it.
        idle(100)
        val box = a.readerView!!.parent as ViewGroup
        a.readerView!!.apply { right = box.width; bottom = box.height } // the host's WebView takes no frame
        val w = box.width.toFloat()
        // A tap is a DOWN and an UP at the same point, 40 ms apart, sent to the reader's
        // container.
        fun tap(x: Float) {
            val t = SystemClock.uptimeMillis()
            box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100f, 0))
            box.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, 100f, 0))
        }
        val bar = labelled(a, "目录")
        // A tap in the middle third shows the bar.
        tap(w / 2)
        assertTrue(bar.isShown)
        // A tap near the left edge scrolls up by a negative amount instead of toggling the bar.
        tap(5f)
        assertTrue(bar.isShown)
        assertTrue(js(a.readerView).contains("scrollBy(0,-1"))
        tap(w / 2)
        assertFalse(bar.isShown)
    }

    @Test
    fun novelRulesMatchAndReport() {
        // The host match ignores case, and an unknown host falls back to the general rule.
        assertEquals("笔趣阁系", NovelRules.match("www.XBIQUGE.so")?.name)
        assertEquals("17mb采集系", NovelRules.match("m.bqg5.cc")?.name)
        assertEquals("通用采集站", NovelRules.match("blog.example")?.name)
        val ctx = RuntimeEnvironment.getApplication()
        // A "null" report leaves the last report empty.
        NovelRules.recordReport(ctx, "null")
        assertEquals("", SniffConfig.lastReport(ctx))
        SniffConfig.set(ctx, "density")
        // The report joins the mode label, the strategy, the counts of words and lines, the title
        // and the diagnostics with " · ".
        NovelRules.recordReport(ctx, "{\"strategy\":\"密度·DIV\",\"wordCount\":3,\"lineCount\":2,\"title\":\"t\",\"diag\":\"候选1\"}")
        assertEquals("模式 通用正文密度 · 策略「密度·DIV」· 3字/2段 · t · 候选1", SniffConfig.lastReport(ctx))
    }

    @Test
    fun siteMemoryOrderCapEvictionAndSniffConfigFallback() {
        val ctx = RuntimeEnvironment.getApplication()
        // Of these values, b is a repeat and the last one is a density strategy name rather than a
        // selector.
        for (s in listOf("a", "b", "c", "d", "b", "e", "密度·DIV")) SiteMemory.remember(ctx, "h.example", "content", s)
        SiteMemory.remember(ctx, "h.example", "list", "x")
        // Newest first, capped at four. The repeated b keeps its old place instead of moving to
        // the front, so it ages out. The strategy name is never stored, and a "list" value counts
        // as content.
        assertEquals(listOf("x", "e", "d", "c"), SiteMemory.contentSelectors(ctx, "h.example"))
        assertTrue(SiteMemory.catalogSelectors(ctx, "h.example").isEmpty())
        // Adds 120 new hosts; the host table keeps 120, so the oldest host, h.example, is dropped.
        for (i in 1..120) SiteMemory.remember(ctx, "s$i.example", "catalog", "#l")
        assertEquals(120, SiteMemory.learnedCount(ctx))
        assertTrue(SiteMemory.contentSelectors(ctx, "h.example").isEmpty())

        assertTrue(SniffConfig.readabilityFirst(ctx))
        // An unknown stored mode reads back as "auto".
        Users.prefs(ctx, "sniff_config").edit().putString("mode", "old").commit()
        assertEquals("auto", SniffConfig.current(ctx))
    }
}
