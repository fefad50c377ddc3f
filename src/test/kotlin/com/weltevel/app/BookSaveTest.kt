/*
 * Exercises BrowserActivity's save-whole-book flow. Pressing 保存整本 reads the catalog from the page,
 * then fetches each chapter in WebViews loaded with headers, and stores the result on the
 * Bookshelf. The Loads shadow records each such WebView, and the tests take the newest one as the
 * view now fetching. page() finishes that load and answer() returns the JSON that the page's
 * scripts would give. By choosing each answer, the tests drive retries, joined next pages, failed
 * loads, the hand-over to the reader and catalogs that span several pages.
 */
package com.weltevel.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BookSaveTest.Loads::class])
class BookSaveTest {
    /** Keeps each WebView that loads a URL with headers: the chapter fetcher and the next-page view. */
    @Implements(WebView::class)
    class Loads : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String?, headers: Map<String, String>?) { super.loadUrl(url, headers); if (headers != null) seen.add(realView as WebView) }
        /**
         * A companion list shared by every test and never cleared, so the tests compare sizes
         * before and after an action rather than absolute counts.
         */
        companion object { val seen = ArrayList<WebView>() }
    }

    private val base = "https://book.test/b/1/"
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)
    private fun text(n: Int) = "山风吹过林间，".repeat(n)
    private fun last() = Loads.seen.last()

    /** The page answers each script it gets (Readability, then the sniff when that falls short). */
    private fun answer(wv: WebView, o: JSONObject, before: Any? = null) {
        var done = before
        while (true) {
            val cb = shadowOf(wv).lastEvaluatedJavascriptCallback
            if (cb == null || cb === done) return
            done = cb; cb.onReceiveValue(JSONObject.quote(o.toString()))
        }
    }

    /** The view now loading finishes its page and answers its scripts with this content. */
    private fun page(content: String, next: String = "") {
        val f = last()
        // The callback that already existed before the page finished is remembered, so answer
        // replies only to scripts started by onPageFinished; the 300 ms idle lets delayed work run
        // first.
        val before = shadowOf(f).lastEvaluatedJavascriptCallback
        shadowOf(f).webViewClient.onPageFinished(f, shadowOf(f).lastLoadedUrl); idle(300)
        answer(f, JSONObject().put("url", shadowOf(f).lastLoadedUrl).put("content", content).put("nextPage", next), before)
    }

    private fun find(v: View, ok: (View) -> Boolean): View? =
        if (ok(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), ok) } }

    private fun clickSave(br: BrowserActivity) =
        find(br.window.decorView) { (it as? android.widget.TextView)?.text == "保存整本" }!!.performClick()

    @Test
    fun savesABookFromItsCatalogPageToTheShelf() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(home).getJavascriptInterface("WelteVel") as JsBridge
        bridge.openUrl(base); idle(100)
        val br = Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        clickSave(br)
        // The catalog is read by the browser's own WebView, the one whose last URL is base.
        val web = find(br.window.decorView) { it is WebView && shadowOf(it).lastLoadedUrl == base } as WebView
        answer(web, JSONObject().put("title", "《山海》最新章节列表").put("isCatalog", true).put("chapters", chapters(1, 2, 3)))

        page("太短"); idle(500)          // under 40 characters: loaded again
        page(text(20))
        page(text(10), "2_2.html")       // a next page, joined
        assertEquals("${base}2_2.html", shadowOf(last()).lastLoadedUrl)
        page("第二页的正文")
        page(text(30))
        assertEquals("《山海》已加入书架，共 3 章", ShadowToast.getTextOfLatestToast())

        val book = JSONObject(bridge.getBookshelf()).getJSONArray("books").getJSONObject(0)
        // The catalog title 《山海》最新章节列表 is stored as just 山海.
        assertEquals("山海", book.getString("title"))
        assertEquals(3, book.getInt("chapters"))
        val texts = Bookshelf.all(br)[0].chapters.map { it.text }
        // Chapter 2 is its first page followed by a newline and the text of its next page.
        assertEquals(listOf(text(20), text(10) + "\n第二页的正文", text(30)), texts)
    }

    private fun browser() = Robolectric.buildActivity(BrowserActivity::class.java,
        BrowserActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), base)).setup().get()
    private fun chapters(vararg n: Int) = JSONArray(n.map { JSONObject().put("name", "第${it}章").put("url", "$base$it.html") })

    /** A browser whose reader already lists n chapters of this book presses 保存整本. */
    private fun saving(book: String, n: Int): BrowserActivity {
        val br = browser()
        // Sets the reader state directly, so saving starts from rdChapters with the book name from
        // lastReadJson and reads no catalog.
        br.lastReadJson = JSONObject().put("book", book).put("url", base).toString()
        br.rdChapters = (1..n).map { "第${it}章" to "$base$it.html" }.toMutableList()
        clickSave(br)
        return br
    }

    @Test
    fun retriesOnceJoinsOnlyShortPagesAndKeepsFailedChaptersEmpty() {
        // Three chapters: the first is short twice, the second is long and offers a next page, the
        // third fails to load twice.
        val br = saving("规则", 3)
        page("太短"); idle(500)
        page("还是短")                    // the second short text is kept as it is
        assertEquals("${base}2.html", shadowOf(last()).lastLoadedUrl)
        page(text(300), "2_2.html")      // 2000 characters or more: no next page
        val f = last()
        assertEquals("${base}3.html", shadowOf(f).lastLoadedUrl)
        val n = Loads.seen.size
        // The first load error on chapter 3 makes the same view load once more, which Loads
        // records as one more entry.
        shadowOf(f).webViewClient.onReceivedError(f, -2, "failed", "${base}3.html")
        page("网页无法打开"); idle(300)   // the failed page still reports finished: it is not sniffed
        assertEquals(n + 1, Loads.seen.size)   // reloaded once
        // A second error ends the chapter: it is stored with empty text and the fetcher is
        // destroyed.
        shadowOf(f).webViewClient.onReceivedError(f, -2, "failed", "${base}3.html")
        // The failed chapter is kept as empty text rather than dropped, so the book still has 3
        // chapters.
        assertEquals(listOf("还是短", text(300), ""), Bookshelf.all(br).first { it.title == "规则" }.chapters.map { it.text })
        assertTrue(shadowOf(f).wasDestroyCalled())
    }

    @Test
    fun aLongBookGoesIntoTheReaderAtChapterThirtyAndIsCompletedThere() {
        // With 31 chapters, the reader opens once 30 are fetched; the 31st then arrives and is
        // added there.
        val br = saving("长书", 31)
        repeat(30) { page(text(10)) }
        val shown = JSONObject(br.lastReadJson!!)
        assertTrue(br.readerShown)
        assertEquals("长书", shown.getString("book"))
        assertEquals(29, br.rdChapterIdx)
        // Each chapter is text(10), so the phrase occurs 10 times per chapter: 300 matches divided
        // by 10 shows 30 chapters are in the reader's content.
        assertEquals(30, Regex("山风").findAll(shown.getString("content")).count() / 10)
        page(text(10))
        assertEquals(30, br.rdChapterIdx)
        assertTrue(find(br.window.decorView) { (it as? android.widget.TextView)?.text == "31/31" } != null)
        // The stored book has all 31 chapters, and its progress is 30, matching the reader index.
        assertEquals(31 to 30, Bookshelf.all(br).first { it.title == "长书" }.let { it.chapters.size to it.progress })
    }

    @Test
    fun aSecondPressWhileTheCatalogIsReadStartsNothing() {
        // A second press while the catalog script is still waiting only shows the busy toast and
        // starts no new script; answering it then starts exactly one fetch.
        val br = browser()
        clickSave(br)
        val cb = shadowOf(br.web).lastEvaluatedJavascriptCallback
        clickSave(br)
        assertEquals("正在保存整本，请稍候…", ShadowToast.getTextOfLatestToast())
        assertTrue(cb === shadowOf(br.web).lastEvaluatedJavascriptCallback)
        val n = Loads.seen.size
        answer(br.web, JSONObject().put("title", "山海").put("isCatalog", true).put("chapters", chapters(1, 2, 3)))
        assertEquals(n + 1, Loads.seen.size)
    }

    @Test
    fun theCatalogsOtherPagesAreSavedWithoutRepeats() {
        val br = browser()
        clickSave(br)
        // The catalog points to a second page; a WebView loads it, and its answer repeats chapter
        // 3 and lists index_2 and base again.
        answer(br.web, JSONObject().put("title", "山海").put("isCatalog", true).put("chapters", chapters(1, 2, 3))
            .put("pages", JSONArray().put("${base}index_2.html")))
        val p2 = find(br.window.decorView) { it is WebView && shadowOf(it).lastLoadedUrl == "${base}index_2.html" } as WebView
        clickSave(br)
        assertEquals("正在保存整本，请稍候…", ShadowToast.getTextOfLatestToast())
        // The 450 ms idle lets the script run after onPageFinished before it is answered.
        shadowOf(p2).webViewClient.onPageFinished(p2, "${base}index_2.html"); idle(450)
        answer(p2, JSONObject().put("isCatalog", true).put("chapters", chapters(3, 4))
            .put("pages", JSONArray().put("${base}index_2.html").put(base)))
        // Chapter 3 appears on both catalog pages, yet the toast counts 4 chapters, and 4 fetches
        // complete the book.
        assertEquals("开始保存《山海》，共 4 章…", ShadowToast.getTextOfLatestToast())
        repeat(4) { page(text(10)) }
        assertEquals(4, Bookshelf.all(br).first { it.title == "山海" }.chapters.size)
    }
}
