/*
 * Opens BrowserActivity the way the home page asks for it, and checks what its WebView client,
 * long-press menu, download listener and toolbar do with AdBlocker, History, Bookmarks and the
 * download list. openBrowser also sets the file-level bridge, so tests can reach the home page's
 * JsBridge once the browser is up. AdBlocker keeps its lists and counters from one test to the
 * next, so the tests compare stats with values read at the start, and they remove the white, black
 * and image entries they add, some of them in finally blocks.
 */
package com.weltevel.app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Top-level and set again by each openBrowser call, so it holds the bridge of the latest
 * MainActivity.
 */
lateinit var bridge: JsBridge

/** Starts MainActivity, asks its page bridge to open [url] (or the player) and starts what it asked for. */
fun openBrowser(url: String?): BrowserActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val home = main.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView
    bridge = shadowOf(home).getJavascriptInterface("WelteVel") as JsBridge
    if (url == null) bridge.openPlayer() else bridge.openUrl(url)
    // 90 ms of looper time lets the bridge's posted work start the activity before
    // nextStartedActivity is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90))
    val intent = shadowOf(main).nextStartedActivity
    return Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
}

/**
 * Every view under v in depth-first order, starting with v itself.
 */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun labelled(a: BrowserActivity, text: String): TextView =
    views(a.window.decorView).first { it is TextView && it.text.toString() == text } as TextView

/**
 * A bare request for calling the client directly: not the main frame, no redirect, no gesture, GET
 * with no headers.
 */
fun req(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val page = "https://novel.example/b/1.html"

    @Test
    fun requestsAndNavigationsAreBlocked() {
        val a = openBrowser(page)
        assertEquals(page, shadowOf(a.web).lastLoadedUrl)
        val client = shadowOf(a.web).webViewClient
        val (d0, n0) = AdBlocker.stats()
        val blocked = client.shouldInterceptRequest(a.web, req("https://ad.doubleclick.net/x.js"))!!
        assertEquals(-1, blocked.data.read())
        assertNull(client.shouldInterceptRequest(a.web, req("https://novel.example/app.js")))
        assertEquals(d0 + 1, AdBlocker.stats().first)
        // A black-listed domain blocks navigation to its subdomains, and only that blocked
        // navigation raises the second counter.
        AdBlocker.addBlacklist(a, "bad.example")
        try {
            assertTrue(client.shouldOverrideUrlLoading(a.web, req("https://m.bad.example/")))
            assertFalse(client.shouldOverrideUrlLoading(a.web, req("https://novel.example/b/2.html")))
            assertEquals(n0 + 1, AdBlocker.stats().second)
        } finally { AdBlocker.removeBlacklist(a, "bad.example") }
    }

    @Test
    fun finishedPageIsCleanedAndRecordedUnlessIncognito() {
        val a = openBrowser(page)
        val sw = shadowOf(a.web)
        // onPageFinished runs one script that holds the popup killer and the DOM cleaner; the
        // number its callback returns, here 3, is added to the third counter.
        sw.webViewClient.onPageFinished(a.web, page)
        val js = sw.lastEvaluatedJavascript
        assertTrue(js.contains("__lbPopupKillInit") && js.contains("__lbDomCleaned"))
        assertTrue(js.substringAfterLast("(function(){").contains("n+=(window.__lbPopupKilled||0)"))  // popup kills are counted too
        val dom0 = AdBlocker.stats().third
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("3")
        assertEquals(dom0 + 3, AdBlocker.stats().third)
        assertEquals(page, History.all(a)[0].url)
        // In incognito mode the second finished page is not recorded, so history still has one
        // entry.
        bridge.setIncognito(true)
        sw.webViewClient.onPageFinished(a.web, "https://novel.example/b/2.html")
        assertEquals(1, History.all(a).size)
    }

    @Test
    fun bookmarkToggles() {
        val a = openBrowser(page)
        // The star label shows ☆ when the page is not bookmarked and ★ once it is, and each click
        // toggles the bookmark.
        labelled(a, "☆").performClick()
        assertTrue(Bookmarks.contains(a, page))
        labelled(a, "★").performClick()
        assertFalse(Bookmarks.contains(a, page))
    }

    @Test
    fun longPressBlocksImageOrItsHost() {
        val a = openBrowser(page)
        fun choose(src: String, item: Int) {
            shadowOf(a.web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src))
            assertTrue(shadowOf(a.web).onLongClickListener.onLongClick(a.web))
            val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            lv.performItemClick(null, item, item.toLong())
        }
        choose("https://img.example/p/a.png?t=1", 0)
        assertTrue(AdBlocker.shouldBlock("https://img.example/p/a.png?t=2"))
        choose("https://pic.other.example/b.png", 1)
        assertTrue(AdBlocker.isBlockedImageHost("cdn.pic.other.example"))
        // 白名单站下的图片屏蔽不生效
        AdBlocker.addWhitelist(a, "pic.other.example")
        assertFalse(AdBlocker.shouldBlock("https://pic.other.example/b.png"))
        AdBlocker.removeWhitelist(a, "pic.other.example")
        AdBlocker.removeBlockedImageUrl(a, "https://img.example/p/a.png")
        AdBlocker.removeBlockedImageHost(a, "pic.other.example")
    }

    @Test
    fun downloadIsEnqueuedAndListed() {
        val a = openBrowser(page)
        // The listed entry takes its name from the content disposition and reports the kind pdf.
        shadowOf(a.web).downloadListener.onDownloadStart("https://novel.example/f/book.pdf", "UA",
            "attachment; filename=\"book.pdf\"", "application/pdf", 100L)
        val item = JSONArray(bridge.listDownloads()).getJSONObject(0)
        assertEquals("book.pdf", item.getString("name"))
        assertEquals("pdf", item.getString("kind"))
    }

    @Test
    fun playerOpensInMusicModeWithoutBar() {
        val a = openBrowser(null)
        // openPlayer loads MainActivity.MUSIC_URL, and that mode shows no 阅读 button.
        assertEquals(MainActivity.MUSIC_URL, shadowOf(a.web).lastLoadedUrl)
        assertFalse(views(a.window.decorView).any { it is TextView && it.text.toString() == "阅读" })
    }

    @Test
    fun ruleParsingAndListOrder() {
        // The browser is opened first and its result is not used; the checks below call AdBlocker
        // directly.
        openBrowser(page)
        // domain with subdomains, its exception, regex, wildcard and plain rules of ad_rules.txt
        assertTrue(AdBlocker.shouldBlock("https://a.googlesyndication.com/p"))
        assertFalse(AdBlocker.shouldBlock("https://static.doubleclick.net/i.js"))
        assertTrue(AdBlocker.shouldBlock("https://site.example/gg/x1.js"))
        assertFalse(AdBlocker.shouldBlock("https://site.example/gg/x1.css"))
        assertTrue(AdBlocker.shouldBlock("https://site.example/js/popunder_v2.js"))
        assertTrue(AdBlocker.shouldBlock("https://site.example/img/banner_ad.png"))
        assertFalse(AdBlocker.shouldBlock("https://site.example/img/cover.png"))
        // ad_rules_cloud.txt: the domain and its subdomains, not a look-alike
        assertTrue(AdBlocker.shouldBlock("https://cdn.x.taboola.com/a.js"))
        assertFalse(AdBlocker.shouldBlock("https://nottaboola.com/a.js"))
        // element rules: global ones everywhere, the site one on its host and subdomains only
        val js = AdBlocker.buildDomCleanJs("www.17k.com")
        // Quotes inside attribute selectors appear escaped in the built script, and the site rule
        // applies only on its own host.
        assertTrue(js.contains("\".ad-banner\"") && js.contains("\".readAd\"") && js.contains("div[id^=\\\"ad_\\\"]"))
        assertFalse(AdBlocker.buildDomCleanJs("other.example").contains(".readAd"))
        // white list beats the rules, black list beats the white list
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        AdBlocker.addWhitelist(ctx, "doubleclick.net")
        assertFalse(AdBlocker.shouldBlock("https://ad.doubleclick.net/x.js"))
        AdBlocker.addBlacklist(ctx, "doubleclick.net")
        // Black-listing a domain removes it from the white list, and removing it from the black
        // list leaves the built-in rules blocking it again.
        assertFalse(AdBlocker.whitelist().contains("doubleclick.net"))
        assertTrue(AdBlocker.shouldBlock("https://ad.doubleclick.net/x.js"))
        AdBlocker.removeBlacklist(ctx, "doubleclick.net")
        assertTrue(AdBlocker.shouldBlock("https://ad.doubleclick.net/x.js"))
    }

    @Test
    fun adultLandingAndMasterSwitch() {
        val ctx = openBrowser(page)
        assertTrue(AdBlocker.isAdultAdResource("https://cdn.site.example/casino_top.gif"))
        assertTrue(AdBlocker.isAdultAdResource("https://site.example/xxgg/bookxx.js"))
        assertFalse(AdBlocker.isAdultAdResource("https://site.example/cover.jpg"))
        assertTrue(AdBlocker.isAdultLandingPage("https://abcd.efgh12.com/123.html"))
        assertFalse(AdBlocker.isAdultLandingPage("https://abcd.efgh12.com/about.html"))
        assertFalse(AdBlocker.isAdultLandingPage("ftp://abcd.efgh12.com/123.html"))
        AdBlocker.addWhitelist(ctx, "efgh12.com")
        assertFalse(AdBlocker.isAdultLandingPage("https://abcd.efgh12.com/123.html"))
        AdBlocker.removeWhitelist(ctx, "efgh12.com")
        AdBlocker.addBlacklist(ctx, "bad.example")
        // With the master switch off, rule, adult and DOM blocking are skipped, so the clean
        // script only resets its counter; the user's black list still blocks.
        AdBlocker.enabled = false
        try {
            assertFalse(AdBlocker.shouldBlock("https://ad.doubleclick.net/x.js"))
            assertFalse(AdBlocker.isAdultAdResource("https://cdn.site.example/casino_top.gif"))
            assertEquals("window.__lbDomCleaned=0;", AdBlocker.buildDomCleanJs("site.example"))
            assertTrue(AdBlocker.shouldBlock("https://bad.example/x"))
        } finally { AdBlocker.enabled = true; AdBlocker.removeBlacklist(ctx, "bad.example") }
    }
}
