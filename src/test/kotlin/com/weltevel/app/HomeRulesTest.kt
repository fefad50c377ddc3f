package com.weltevel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 首页功能所依赖的规则：用户数据隔离、历史、书签、阅读标注、广告黑白名单。 */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val c get() = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        Bookshelf.invalidate(); Bookmarks.invalidate(); AdBlocker.reloadWhitelistCache(c)
    }

    @Test fun usersDataKeptApart() {
        Bookmarks.toggle(c, "甲", "https://a.example/"); History.record(c, "甲", "https://a.example/")
        AdBlocker.addWhitelist(c, "a.example"); ReaderMarks.replaceAll(c, "[{\"book\":\"甲\"}]"); SniffConfig.set(c, "strict")
        val b = Users.add(c, "乙")
        assertTrue(Users.switch(c, b.id))
        assertEquals(0, Bookmarks.all(c).size + History.all(c).size + AdBlocker.whitelist().size + ReaderMarks.all(c).size)
        assertEquals("auto", SniffConfig.current(c))
        Bookmarks.toggle(c, "乙", "https://b.example/")
        assertTrue(Users.switch(c, Users.DEFAULT_ID))
        assertEquals(listOf("甲"), Bookmarks.all(c).map { it.title })
        assertEquals(setOf("a.example"), AdBlocker.whitelist())
        assertEquals("strict", SniffConfig.current(c))
        assertFalse(Users.switch(c, "nobody"))
        // 删除用户同时删除其数据；默认用户不可删
        assertTrue(Users.remove(c, b.id))
        assertTrue(c.getSharedPreferences("weltevel_v1__u_" + b.id, 0).all.isEmpty())
        assertFalse(Users.remove(c, Users.DEFAULT_ID))
        assertEquals(listOf(Users.DEFAULT_ID), Users.all(c).map { it.id })
    }

    @Test fun historyNewestFirstCappedAndHttpOnly() {
        for (i in 1..301) History.record(c, "p$i", "https://h.example/$i")
        var a = History.all(c)
        assertEquals(300, a.size)
        assertEquals("p301", a.first().title); assertEquals("https://h.example/2", a.last().url)
        History.record(c, "", "https://h.example/100")
        a = History.all(c)
        assertEquals(300, a.size); assertEquals("https://h.example/100", a.first().title)
        History.record(c, "x", "file:///sdcard/a.html"); History.record(c, "x", "javascript:void(0)")
        assertEquals("https://h.example/100", History.all(c).first().url)
    }

    @Test fun bookmarkToggleAndBlankUrls() {
        assertTrue(Bookmarks.toggle(c, "", "https://e.example/"))
        Bookmarks.invalidate()
        assertEquals("https://e.example/", Bookmarks.all(c).single().title)
        assertFalse(Bookmarks.toggle(c, "页", "https://e.example/"))
        assertFalse(Bookmarks.toggle(c, "空", "about:blank")); assertFalse(Bookmarks.toggle(c, "空", " "))
        assertEquals(0, Bookmarks.all(c).size)
    }

    @Test fun readerMarksReplaceAll() {
        assertTrue(ReaderMarks.toggle(c, "旧书", "一", 0, 0, 1, "https://r.example/1", "摘录"))
        ReaderMarks.replaceAll(c, "[{\"book\":\"新书\",\"ch\":\"短\",\"chapter\":\"长\",\"excerpt\":\"${"字".repeat(60)}\"}]")
        val m = ReaderMarks.all(c).single()
        assertEquals("新书 短 48 新书", "${m.book} ${m.chapter} ${m.excerpt.length} ${m.bid}")
        assertTrue(m.id.isNotBlank())
        ReaderMarks.replaceAll(c, (1..250).joinToString(",", "[", "]") { "{\"id\":\"$it\"}" })
        assertEquals(200, ReaderMarks.all(c).size)
        ReaderMarks.replaceAll(c, "不是 JSON")
        assertEquals(0, ReaderMarks.all(c).size)
    }

    @Test fun adWhiteAndBlackLists() {
        AdBlocker.addWhitelist(c, "x.example"); AdBlocker.addWhitelist(c, "w.example")
        AdBlocker.addBlacklist(c, " HTTPS://X.Example:8080/path?q=1")
        assertEquals(setOf("x.example"), AdBlocker.blacklist()); assertEquals(setOf("w.example"), AdBlocker.whitelist())
        assertTrue(AdBlocker.shouldBlock("https://a.x.example/page"))
        assertFalse(AdBlocker.isBlacklisted("badx.example"))
        assertTrue(AdBlocker.isWhitelisted("m.w.example")); assertFalse(AdBlocker.isWhitelisted("mw.example"))
        AdBlocker.addBlockedImageUrl(c, "https://i.example/A.png?t=1"); AdBlocker.addBlockedImageHost(c, "img.example")
        assertTrue(AdBlocker.shouldBlock("https://i.example/a.png?t=9"))
        assertTrue(AdBlocker.shouldBlock("https://cdn.img.example/x.jpg"))
        assertFalse(AdBlocker.isBlockedImage("https://notimg.example/x.jpg"))
        // 白名单站下的图片屏蔽不生效
        AdBlocker.addBlockedImageHost(c, "w.example")
        assertFalse(AdBlocker.shouldBlock("https://w.example/x.jpg"))
    }
}
