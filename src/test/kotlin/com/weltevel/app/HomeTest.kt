/*
 * Exercises the home page's features through the JsBridge that MainActivity registers as WelteVel.
 * It calls bridge methods the way the page script does and checks what the page would see:
 * JavaScript evaluated on the WebView, started activities, toasts, TextToSpeech calls and stored
 * prefs. Each test calls start() itself, sometimes more than once, and a later call builds a new
 * activity over the same stored data, as after a restart. fresh() resets the singleton caches
 * first.
 */
package com.weltevel.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** 首页各项功能：经 MainActivity 注册的 WelteVel 桥按页面的方式调用。 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var act: MainActivity
    private lateinit var web: WebView
    private lateinit var js: JsBridge

    @Before fun fresh() {
        // 单例的内存缓存跨测试保留，这里按新进程重置
        Bookshelf.invalidate(); Bookmarks.invalidate(); AdBlocker.reset()
        AdBlocker.reloadWhitelistCache(RuntimeEnvironment.getApplication())
        // Cleared because this static field would otherwise carry a chapter from an earlier test
        // into getNovelContent.
        MainActivity.lastNovelContent = null
    }

    /**
     * Builds a new MainActivity with the given launch intent and reads the WebView and bridge from
     * it again; a second call replaces both.
     */
    private fun start(i: Intent = Intent()) {
        act = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        web = root().getChildAt(0) as WebView
        js = shadowOf(web).getJavascriptInterface("WelteVel") as JsBridge
    }
    private fun root() = act.findViewById<ViewGroup>(android.R.id.content)!!
    /**
     * Last script evaluated on the given WebView, the main one by default.
     */
    private fun lastJs(w: WebView = web) = shadowOf(w).lastEvaluatedJavascript
    /**
     * Advances the main looper clock by ms and runs only the tasks due by then; the delay tests
     * use it.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Reports TTS initialisation success to the most recently created engine and returns that
     * engine's shadow.
     */
    private fun ttsReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
    /**
     * Accepts the URL either as the intent data or as the value of any extra, so the check does
     * not depend on which extra key BrowserActivity receives.
     */
    private fun assertBrowser(url: String) {
        val i = shadowOf(act).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, i.component?.className)
        val ex = i.extras
        assertTrue(i.dataString == url || ex?.keySet()?.any { ex.get(it) == url } == true)
    }

    @Test fun pageLoadsTabAndStats() {
        start(Intent().putExtra("tab", 3))
        // The launch extra tab=3 is applied only after the page finishes loading, as a guarded
        // call to go(3).
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(lastJs().contains("refreshStats()"))
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals("if(typeof go==='function'){go(3);}", lastJs())
        // 页面定义原生端调用的全部函数，并为每个桥方法提供入口
        val page = act.assets.open("index.html").reader().readText()
        val calls = JsBridge::class.java.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
            .map { "W.${it.name}(" } + listOf("function go(", "function refreshStats(") +
            listOf("applyChapter", "applyLocalBook", "onBookImported", "onBooksImported", "onBookImportProgress",
                "onScanResult", "onUserChanged").map { "window.__$it = " }
        // Each expected string doubles as the assertion message, naming what the page lacks.
        calls.forEach { assertTrue(it, page.contains(it)) }
    }

    @Test fun viewLinkAndQueuedTts() {
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")))
        // A VIEW intent starts the browser only after a delay, so the looper is advanced before
        // checking.
        idle(100)
        assertBrowser("https://example.org/a")
        // Text to read aloud is held until the engine reports ready, and only then spoken.
        start(Intent().putExtra("tts_text", "第一章 正文"))
        assertEquals("听书：正在朗读当前章节", toast())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("第一章 正文", tts.lastSpokenText)
    }

    @Test fun stateSavedPerUser() {
        start()
        assertNull(js.loadState())
        js.saveState("{\"tab\":4}")
        // Rebuilding the activity keeps the saved state. A new user starts with none, and the
        // first user's state returns on switching back.
        start()
        assertEquals("{\"tab\":4}", js.loadState())
        js.addUser("乙")
        js.switchUser(Users.all(act).last().id)
        assertNull(js.loadState())
        js.switchUser(Users.DEFAULT_ID)
        assertEquals("{\"tab\":4}", js.loadState())
    }

    @Test fun openUrlDebounced() {
        start()
        // Two calls fall within the debounce window. Nothing has launched after 50 ms; after 100
        // ms only the second URL has opened, and there is no second launch.
        js.openUrl("https://a.example/1"); js.openUrl("https://b.example/2")
        idle(50)
        assertNull(shadowOf(act).nextStartedActivity)
        idle(50)
        assertBrowser("https://b.example/2")
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test fun aiScreenOpens() {
        start(); js.openAi()
        assertEquals(AiActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }

    @Test fun readingModeHidesStatusBar() {
        start()
        val c = act.window.insetsController!!
        js.setReadingMode(true)
        // Reading mode asks for the status bar to be hidden; turning it off asks for the bar
        // again.
        assertEquals(0, c.requestedVisibleTypes and WindowInsets.Type.statusBars())
        js.setReadingMode(false)
        assertTrue(c.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0)
    }

    @Test fun adFiguresAndLists() {
        start()
        // Two general blocks plus one nav block give a total of 3 and a nav count of 1.
        AdBlocker.addBlocked(2); AdBlocker.addBlocked(1, AdBlocker.BlockType.NAV)
        // Both entries are stored as a lowercase host, without scheme, path or surrounding spaces.
        js.addWhitelist(" https://Good.Example/x"); js.addBlacklist("https://Bad.Example/x")
        AdBlocker.addBlockedImageUrl(act, "https://i.example/a.png"); AdBlocker.addBlockedImageHost(act, "img.example")
        var a = JSONObject(js.getAdInfo())
        assertEquals(3, js.getBlockedCount()); assertEquals(3, a.getInt("total")); assertEquals(1, a.getInt("nav"))
        assertTrue(js.getRuleCount() > 0); assertEquals(js.getRuleCount(), a.getInt("rules"))
        // Android's org.json writes slashes as \/ in toString, which is why the image URL appears
        // escaped.
        assertEquals("[\"good.example\"][\"bad.example\"][\"https:\\/\\/i.example\\/a.png\"][\"img.example\"]",
            listOf("whitelist", "blacklist", "blockedImages", "blockedImgHosts").joinToString("") { a.getJSONArray(it).toString() })
        // Each removal takes the stored form, and resetAdStats sets the total back to zero,
        // leaving all four lists empty.
        js.removeWhitelist("good.example"); js.removeBlacklist("bad.example")
        js.removeBlockedImage("https://i.example/a.png"); js.removeBlockedImageHost("img.example"); js.resetAdStats()
        a = JSONObject(js.getAdInfo())
        assertEquals(0, a.getInt("total"))
        listOf("whitelist", "blacklist", "blockedImages", "blockedImgHosts").forEach { assertEquals(it, 0, a.getJSONArray(it).length()) }
    }

    @Test fun bookshelfOfANewUserSurvivesRestart() {
        start()
        js.addUser("丙"); js.switchUser(Users.all(act).last().id)
        Bookshelf.add(act, "三体", "novel.example", listOf(Bookshelf.Chapter("第1章", "正文")))
        // Invalidating the cache and restarting forces the shelf to be read back from storage,
        // which shows it was saved under the new user.
        Bookshelf.invalidate(); start()
        val b = JSONObject(js.getBookshelf()).getJSONArray("books").getJSONObject(0)
        assertEquals("三体", b.getString("title")); assertEquals(1, b.getInt("chapters"))
        js.removeBook("三体")
        assertEquals(0, JSONObject(js.getBookshelf()).getJSONArray("books").length())
    }

    @Test fun bookmarks() {
        start()
        // An empty title falls back to the URL; about:blank cannot be bookmarked, and toggle
        // returns false for it.
        Bookmarks.toggle(act, "", "https://e.example/p"); assertFalse(Bookmarks.toggle(act, "空", "about:blank"))
        assertTrue(js.isBookmarked("https://e.example/p"))
        assertEquals("https://e.example/p", JSONObject(js.getBookmarks()).getJSONArray("items").getJSONObject(0).getString("title"))
        js.removeBookmark("https://e.example/p")
        assertFalse(js.isBookmarked("https://e.example/p"))
    }

    @Test fun readAloudAndVoicePerUser() {
        start()
        // Speaking before the engine is ready only shows the initialising toast.
        js.speak("太早")
        assertEquals("语音引擎初始化中，请稍候", toast())
        val tts = ttsReady()
        js.speak("你好"); assertEquals("你好", tts.lastSpokenText)
        js.stopSpeak(); assertTrue(tts.isStopped)
        // The voice is stored per user, and a new user starts with sweet.
        js.setVoice("male")
        assertEquals("male", JSONObject(js.getVoiceList()).getString("current"))
        js.addUser("乙"); js.switchUser(Users.all(act).last().id)
        assertEquals("sweet", JSONObject(js.getVoiceList()).getString("current"))
        js.switchUser(Users.DEFAULT_ID)
        assertEquals("male", JSONObject(js.getVoiceList()).getString("current"))
    }

    @Test fun sniffMode() {
        start()
        assertEquals("", js.getSniffReport())
        // An unknown mode is ignored, so the last valid mode stays.
        js.setSniffMode("density"); js.setSniffMode("nope")
        val c = JSONObject(js.getSniffConfig())
        assertEquals("density", c.getString("mode")); assertEquals(4, c.getJSONArray("modes").length())
    }

    @Test fun users() {
        start()
        // The name is trimmed, and the new user sits at index 1, after the default user.
        js.addUser(" 小明 ")
        val u = JSONObject(js.getUserState()).getJSONArray("users").getJSONObject(1)
        assertEquals("小明", u.getString("name"))
        js.switchUser(u.getString("id"))
        assertEquals("if(typeof window.__onUserChanged==='function'){window.__onUserChanged();}", lastJs())
        assertEquals("已切换到「小明」", toast())
        js.renameUser(u.getString("id"), "小红")
        assertEquals("小红", JSONObject(js.getUserState()).getJSONObject("current").getString("name"))
        Bookmarks.toggle(act, "小红的页", "https://r.example/"); js.saveState("{\"tab\":4}")
        // The throwaway script makes sure the callback checked next comes from removeUser itself.
        // Removing the current user moves back to the default user.
        web.evaluateJavascript("0", null); js.removeUser(u.getString("id"))
        assertEquals("if(typeof window.__onUserChanged==='function'){window.__onUserChanged();}", lastJs())
        assertEquals(Users.DEFAULT_ID, JSONObject(js.getUserState()).getJSONObject("current").getString("id"))
        assertEquals(0, JSONObject(js.getBookmarks()).getJSONArray("items").length())
        // The default user cannot be removed.
        assertNull(js.loadState()); assertFalse(js.removeUser(Users.DEFAULT_ID))
        // Switching to an unknown id shows no new toast.
        val shown = toast(); js.switchUser("nobody")
        assertEquals(shown, toast())
    }

    @Test fun history() {
        start()
        // The short idle gives the two records different times; the list comes back newest first.
        History.record(act, "甲", "https://a.example/"); idle(5); History.record(act, "乙", "https://b.example/")
        assertEquals("乙甲", items(js.getHistory()).joinToString("") { it.getString("title") })
        js.removeHistory("https://b.example/")
        assertEquals("甲", items(js.getHistory()).joinToString("") { it.getString("title") })
        js.clearHistory()
        assertEquals(0, items(js.getHistory()).size)
    }

    @Test fun readerSettings() {
        start()
        val p = { Users.prefs(act, "font_v1").getInt("reader", 0) }
        // The font scale is clamped to 12..34 before it is stored.
        js.setFontScale(50); assertEquals(34, p())
        js.setFontScale(5); assertEquals(12, p())
        js.setFontScale(20); assertEquals(20, p())
        val t = { Users.prefs(act, "reader_v1").getString("turnMode", null) }
        js.setTurnMode("swipe"); assertEquals("swipe", t())
        // A turn mode outside the accepted set is stored as tap.
        js.setTurnMode("scroll"); assertEquals("tap", t())
    }

    @Test fun readerMarks() {
        start()
        // Both key spellings are read, ch/ci/pg and chapter/chapterIdx, and a mark without a page
        // gets 0.
        js.setReaderMarks("[{\"id\":\"m1\",\"book\":\"书\",\"ch\":\"第1章\",\"ci\":0,\"pg\":2},{\"id\":\"m2\",\"book\":\"书\",\"chapter\":\"第2章\",\"chapterIdx\":1}]")
        val m = items(js.getReaderMarks())
        assertEquals("第1章/2 第2章/0", m.joinToString(" ") { it.getString("chapter") + "/" + it.getInt("page") })
        js.removeReaderMark("m1")
        assertEquals("m2", items(js.getReaderMarks()).single().getString("id"))
        js.clearReaderMarks()
        assertEquals(0, items(js.getReaderMarks()).size)
    }

    @Test fun openChapter() {
        start()
        // A non-http link gets a toast and loads nothing.
        js.openChapter("ftp://x.example/1")
        assertEquals("本章没有可用的翻页链接", toast())
        js.openChapter("https://novel.example/1.html")
        // The chapter loads in a second WebView added to the content root.
        val f = root().getChildAt(1) as WebView
        assertEquals("https://novel.example/1.html", shadowOf(f).lastLoadedUrl)
        // Once the page finishes and 500 ms pass, the extraction script runs. Its result arrives
        // JSON-encoded, so the test passes the page JSON in quoted form.
        shadowOf(f).webViewClient.onPageFinished(f, "https://novel.example/1.html"); idle(500)
        assertTrue(lastJs(f).contains("JSON.stringify"))
        val page = JSONObject().put("title", "第1章").put("strategy", "规则·#content").put("wordCount", 4).put("lineCount", 1)
            .put("next", "https://novel.example/2.html")
            .put("chapters", JSONArray().put(JSONObject().put("name", "第1章").put("text", "正文内容"))).toString()
        shadowOf(f).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(page))
        // The result is pushed to the home page through a guarded __applyChapter call, kept for
        // getNovelContent, and summarised in the sniff report.
        assertEquals("if(typeof window.__applyChapter==='function'){window.__applyChapter(${JSONObject.quote(page)});}", lastJs())
        assertEquals(page, js.getNovelContent())
        assertTrue(js.getSniffReport().contains("策略「规则·#content」· 4字/1段"))
        // A null result means nothing was extracted, and a toast says so.
        shadowOf(f).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("该章正文未能提取，可回原网页查看", toast())
    }

    @Test fun versionAndSniffHint() {
        start()
        assertEquals("0.6", js.getAppVersion())
        js.sniffMedia()
        assertTrue(toast().contains("媒体嗅探"))
    }

    private fun items(s: String) = JSONObject(s).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
}
