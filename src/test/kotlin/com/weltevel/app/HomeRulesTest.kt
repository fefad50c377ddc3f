/*
 * Checks, straight on the singletons and without an activity, the storage rules behind the home
 * page. These cover per-user separation of bookmarks, history, ad whitelist, reader marks and
 * sniff mode, plus the history cap and URL filter and the reader-mark limits. fresh() drops cached
 * state so each test reads what is stored for the current user. Tests write data, switch user with
 * Users.switch, and then read it back.
 */
package com.weltevel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 首页功能所依赖的规则：用户数据隔离、历史、阅读标注。 */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    /**
     * Application context from Robolectric, fetched again on each use because it is a getter.
     */
    private val c get() = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        // Reloads the Bookshelf, Bookmarks and whitelist caches so values from an earlier test do
        // not leak in.
        Bookshelf.invalidate(); Bookmarks.invalidate(); AdBlocker.reloadWhitelistCache(c)
    }

    @Test fun usersDataKeptApart() {
        Bookmarks.toggle(c, "甲", "https://a.example/"); History.record(c, "甲", "https://a.example/")
        AdBlocker.addWhitelist(c, "a.example"); ReaderMarks.replaceAll(c, "[{\"book\":\"甲\"}]"); SniffConfig.set(c, "strict")
        val b = Users.add(c, "乙")
        assertTrue(Users.switch(c, b.id))
        // One sum covers four stores, all empty for the new user; sniff mode falls back to auto.
        assertEquals(0, Bookmarks.all(c).size + History.all(c).size + AdBlocker.whitelist().size + ReaderMarks.all(c).size)
        assertEquals("auto", SniffConfig.current(c))
        Bookmarks.toggle(c, "乙", "https://b.example/")
        assertTrue(Users.switch(c, Users.DEFAULT_ID))
        // Switching back shows only the first user's data, because the bookmark added as 乙 stayed
        // with 乙.
        assertEquals(listOf("甲"), Bookmarks.all(c).map { it.title })
        assertEquals(setOf("a.example"), AdBlocker.whitelist())
        assertEquals("strict", SniffConfig.current(c))
    }

    @Test fun historyCappedDedupedAndHttpOnly() {
        // Recording 301 entries into a cap of 300 drops the oldest (1). The list is newest first,
        // so its last item is 2.
        for (i in 1..301) History.record(c, "p$i", "https://h.example/$i")
        var a = History.all(c)
        assertEquals(300, a.size)
        assertEquals("https://h.example/2", a.last().url)
        // Recording an existing URL again does not grow the list and moves that URL to the front;
        // with an empty title, the URL becomes the title.
        History.record(c, "", "https://h.example/100")
        a = History.all(c)
        assertEquals(300, a.size); assertEquals("https://h.example/100", a.first().title)
        // file: and javascript: URLs are not recorded, so the front entry stays the same.
        History.record(c, "x", "file:///sdcard/a.html"); History.record(c, "x", "javascript:void(0)")
        assertEquals("https://h.example/100", History.all(c).first().url)
    }

    @Test fun readerMarksCappedAndBadJsonWipes() {
        // Of 250 marks, each with a 60-character excerpt, only 200 are kept, and each excerpt is
        // cut to 48 characters.
        ReaderMarks.replaceAll(c, (1..250).joinToString(",", "[", "]") { "{\"id\":\"$it\",\"excerpt\":\"${"字".repeat(60)}\"}" })
        assertEquals(200, ReaderMarks.all(c).size); assertEquals(48, ReaderMarks.all(c)[0].excerpt.length)
        // Text that is not JSON leaves an empty list rather than keeping the old marks.
        ReaderMarks.replaceAll(c, "不是 JSON")
        assertEquals(0, ReaderMarks.all(c).size)
    }
}
