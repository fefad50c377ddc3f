/*
 * Calls AiActivity's AiBridge methods directly on a built activity, then polls the activity's
 * WebView for the script that passes a JSON payload to a window.AI callback. The tests check the
 * payload's hits and context text, and check the intent that opening the player starts.
 */
package com.weltevel.app

import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Web search and song search through AiActivity's bridge, against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
class SearchStandInTest {
    private val activity = Robolectric.buildActivity(AiActivity::class.java).setup().get()
    /**
     * The WebView is taken to be the first child of the activity's content root.
     */
    private val web = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("AiBridge") as AiActivity.AiBridge

    /** Runs a bridge call and returns the payload it hands to window.AI.<fn>. */
    private fun payload(fn: String, call: () -> Unit): JSONObject {
        call()
        // Gives the answer up to 30 seconds. The loop idles the main looper and sleeps 50 ms
        // between passes, because the answer may need several passes to appear.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(web).lastEvaluatedJavascript ?: ""
            if (js.contains("window.AI.$fn(")) {
                // The script has the form window.AI.fn("<json>"). Cutting away the prefix and the
                // closing bracket leaves a string literal, which JSONTokener unquotes; for example
                // "{\"ok\":true}" becomes {"ok":true}, and that is then parsed.
                return JSONObject(JSONTokener(js.substringAfter("window.AI.$fn(").dropLast(1)).nextValue() as String)
            }
            // Fails with "no fn" once the deadline has passed.
            assertTrue("no $fn", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun webSearchFindsTheLocalPagesAndBuildsTheContext() {
        val p = payload("onSearchResult") { bridge.webSearch("大熊猫 竹子") }
        assertTrue(p.getBoolean("ok"))
        val hit = p.getJSONArray("hits").getJSONObject(0)
        assertEquals("大熊猫 & 它的食物", hit.getString("title"))
        assertEquals("https://www.bing.com/pages/panda.html", hit.getString("url"))
        assertTrue(hit.getString("snippet").contains("竹子"))
        assertTrue(p.getString("context").contains("[1] 大熊猫 & 它的食物"))
    }

    @Test
    fun songSearchListsHitsAndOpensThePlayer() {
        val p = payload("onMusicResult") { bridge.searchMusic("聂耳") }
        assertTrue(p.getBoolean("ok"))
        val hits = p.getJSONArray("hits")
        assertEquals(1, hits.length())
        val hit = hits.getJSONObject(0)
        assertEquals("彩云追月", hit.getString("name"))
        assertEquals("任光/聂耳", hit.getString("artist"))
        assertEquals("1006", hit.getString("id"))

        // The name is passed with spaces around it. The started BrowserActivity must carry the
        // winamper asset URL, with the name percent-encoded as q, as one of its extras.
        bridge.openPlayer(" 彩云追月 ")
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        val extras = started.extras!!
        assertTrue(extras.keySet().any { extras.get(it) == "file:///android_asset/winamper.html?q=%E5%BD%A9%E4%BA%91%E8%BF%BD%E6%9C%88" })
    }

    @Test
    fun emptyQueriesGiveOkFalse() {
        // A blank query still answers, with ok false and an empty hit list.
        val s = payload("onSearchResult") { bridge.webSearch("  ") }
        assertFalse(s.getBoolean("ok"))
        assertEquals(0, s.getJSONArray("hits").length())
        val m = payload("onMusicResult") { bridge.searchMusic("") }
        assertFalse(m.getBoolean("ok"))
        assertEquals(0, m.getJSONArray("hits").length())
    }
}
