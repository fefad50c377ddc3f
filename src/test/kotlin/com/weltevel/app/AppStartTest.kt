package com.weltevel.app

import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityStartsWithItsThemeAndLoadsTheHomePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.Theme_WelteVel, activity.applicationInfo.theme)
        val web = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("WelteVel") is JsBridge)
    }

    @Test
    fun pinnedIdsHold() {
        assertEquals(0x7f08006a, R.id.nav_seq_tag)
        assertEquals(0x7f0c0000, R.mipmap.ic_launcher)
        assertEquals(0x7f0f010a, R.style.Theme_WelteVel)
        assertEquals(0x7f110000, R.xml.file_paths)
        assertEquals(0x7f110001, R.xml.network_security_config)
    }
}
