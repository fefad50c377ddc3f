package com.weltevel.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun themeAndPinnedIdsHold() {
        assertEquals(R.style.Theme_WelteVel, RuntimeEnvironment.getApplication().applicationInfo.theme)
        assertEquals(0x7f08006a, R.id.nav_seq_tag)
        assertEquals(0x7f0c0000, R.mipmap.ic_launcher)
        assertEquals(0x7f0f010a, R.style.Theme_WelteVel)
        assertEquals(0x7f110000, R.xml.file_paths)
        assertEquals(0x7f110001, R.xml.network_security_config)
    }
}
