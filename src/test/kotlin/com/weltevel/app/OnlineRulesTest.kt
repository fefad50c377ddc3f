/*
 * Checks online ad-rule updates end to end, through the bridge, against a local HTTP rules server
 * whose list size the test can set. Each test enables updates, picks a source and triggers an
 * update. It then polls getOnlineRuleInfo until updating turns false and checks the count and
 * AdBlocker.shouldBlock. The update finishes without the test thread's help, so the test waits
 * with real sleeps. tearDown restores the list size and clears the rules so the next test starts
 * from the same point.
 */
package com.weltevel.app

import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Online ad rules through the home page's bridge, against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
class OnlineRulesTest {
    /**
     * Built in a field initialiser, so the new instance JUnit creates for each test gets its own
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView)
        .getJavascriptInterface("WelteVel") as JsBridge

    /** Sets how many domains the stand-in's two lists hold; no size restores its default. */
    private fun listSize(n: Int?) {
        // A POST with a size query sets the list size, and one without a query restores the
        // default; either must answer 200.
        val c = URL("http://127.0.0.1:18080/standin/rules" + (n?.let { "?size=$it" } ?: "")).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        assertEquals(200, c.responseCode)
        c.disconnect()
    }

    /**
     * Polls every 50 ms and fails if updating is still true after 30 s, then returns a freshly
     * read info object.
     */
    private fun update(): JSONObject {
        bridge.triggerOnlineUpdate()
        val end = System.currentTimeMillis() + 30_000
        while (JSONObject(bridge.getOnlineRuleInfo()).getBoolean("updating")) {
            assertTrue("update still running", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
        return JSONObject(bridge.getOnlineRuleInfo())
    }

    @After
    fun tearDown() {
        // Runs after each test, even a failing one. It restores the default list size and clears
        // the rules, which also turns updates off.
        listSize(null)
        bridge.clearOnlineRules()
    }

    @Test
    fun eachSourceFillsTheBlockerAndClearingUndoesIt() {
        // Both lists hold 1500 domains, so each source parses to a count of 1500.
        listSize(1500)
        bridge.setOnlineRuleEnabled(true)
        bridge.setOnlineSource("antiad")
        var info = update()
        assertEquals(1500, info.getInt("count"))
        assertEquals("antiad", info.getString("source"))
        // the list's last domain, and a subdomain of it
        assertTrue(AdBlocker.shouldBlock("https://img.pixel187.adserve.test/a.gif"))

        bridge.setOnlineSource("adguard")
        info = update()
        assertEquals(1500, info.getInt("count"))
        assertEquals("adguard", info.getString("source"))
        assertTrue(AdBlocker.shouldBlock("https://ads0.adnet-east.example/x.js"))
        // a rule with modifiers after its ^ blocks its domain
        assertTrue(AdBlocker.shouldBlock("https://track1.admarket.example/x.js"))
        // @@ exceptions are not taken as blocked domains
        assertFalse(AdBlocker.shouldBlock("https://cdn0.allowed.example/x.js"))

        // Clearing drops the count to 0, turns updates off and stops blocking domains from either
        // list.
        bridge.clearOnlineRules()
        info = JSONObject(bridge.getOnlineRuleInfo())
        assertEquals(0, info.getInt("count"))
        assertFalse(info.getBoolean("enabled"))
        assertFalse(AdBlocker.shouldBlock("https://img.pixel187.adserve.test/a.gif"))
        assertFalse(AdBlocker.shouldBlock("https://ads0.adnet-east.example/x.js"))
    }

    @Test
    fun aListUnder1000DomainsIsRefusedAndTheOldRulesStay() {
        bridge.setOnlineRuleEnabled(true)
        // The default list gives 1200 domains. A 999-domain list falls below 1000 and is refused,
        // so the count, lastSuccess and the old blocking all stay.
        val before = update()
        assertEquals(1200, before.getInt("count"))
        listSize(999)
        val after = update()
        assertEquals(1200, after.getInt("count"))
        assertEquals(before.getLong("lastSuccess"), after.getLong("lastSuccess"))
        assertTrue(AdBlocker.shouldBlock("https://ads0.adnet-east.test/"))
    }
}
