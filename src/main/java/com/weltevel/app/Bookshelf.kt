/*
 * Keeps a shelf of books, each with a title, host, chapters, reading progress and time added, as
 * one JSON object stored under a single preferences key. The object is parsed once and cached, and
 * every read and write goes through that cached object. Writers change it in place and then save
 * it, which serializes the whole shelf back to preferences. Calling invalidate makes the next
 * access reparse the stored text.
 */
package com.weltevel.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object Bookshelf {
    private const val PREFS = "weltevel_v1"
    private const val KEY = "bookshelf"

    data class Chapter(val name: String, val text: String)
    data class Book(val title: String, val host: String, val chapters: List<Chapter>, val progress: Int, val addedAt: Long)

    // 内存缓存：第一次读取时才解析书架JSON，后续读写都直接走内存。
    private var cached: JSONObject? = null

    /**
     * Safe to drop at any time, because every writer saves before returning, so the next read
     * finds the same data in preferences.
     */
    fun invalidate() { cached = null }

    private fun db(c: Context): JSONObject {
        cached?.let { return it }
        val s = Users.prefs(c, PREFS).getString(KEY, null)
        // A missing value, or text that fails to parse, becomes an empty shelf; the next save then
        // overwrites the bad text.
        val obj = try { if (s != null) JSONObject(s) else JSONObject().apply { put("books", JSONArray()) } } catch (e: Exception) { JSONObject().apply { put("books", JSONArray()) } }
        cached = obj
        return obj
    }

    // 把内存缓存序列化后写回偏好设置
    private fun save(c: Context) {
        // Relies on db having filled the cache first; each caller here calls db before saving.
        Users.prefs(c, PREFS).edit().putString(KEY, cached.toString()).apply()
    }

    fun all(c: Context): List<Book> {
        val db = db(c)
        // Missing fields fall back to defaults, so an entry without chapters loads as a book with
        // an empty chapter list.
        val arr = db.optJSONArray("books") ?: return emptyList()
        val list = mutableListOf<Book>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val chArr = o.optJSONArray("chapters") ?: JSONArray()
            val chapters = mutableListOf<Chapter>()
            for (j in 0 until chArr.length()) {
                val ch = chArr.getJSONObject(j)
                chapters.add(Chapter(ch.optString("name", ""), ch.optString("text", "")))
            }
            list.add(Book(o.optString("title", "未命名"), o.optString("host", ""), chapters, o.optInt("progress", 0), o.optLong("addedAt", 0L)))
        }
        return list
    }

    fun add(c: Context, title: String, host: String, chapters: List<Chapter>) {
        val db = db(c)
        var arr = db.optJSONArray("books")
        if (arr == null) { arr = JSONArray(); db.put("books", arr) }
        // 重复加入同一本时先删除旧的，避免列表里出现两个一模一样的条目
        for (i in (0 until arr.length()).filter {
            val o = arr.getJSONObject(it); o.optString("title") == title && o.optString("host") == host
        }.sortedDescending()) {
            // A duplicate is one with the same title and host. Indices are removed from highest to
            // lowest so the earlier ones don't shift; for example, with matches at 1 and 3, index
            // 3 goes first and then 1.
            arr.remove(i)
        }
        val obj = JSONObject()
        obj.put("title", title)
        obj.put("host", host)
        // A re-added book starts again at progress 0 and moves to the end of the list.
        obj.put("progress", 0)
        obj.put("addedAt", System.currentTimeMillis())
        val chArr = JSONArray()
        chapters.forEach { chArr.put(JSONObject().put("name", it.name).put("text", it.text)) }
        obj.put("chapters", chArr)
        arr.put(obj)
        save(c)
    }

    fun updateProgress(c: Context, title: String, progress: Int) {
        val db = db(c)
        val arr = db.optJSONArray("books") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Matches on title only, so only the first book with that title is updated. The shelf
            // is saved even when nothing matched.
            if (o.optString("title") == title) { o.put("progress", progress); break }
        }
        save(c)
    }

    fun remove(c: Context, title: String) {
        val db = db(c)
        val arr = db.optJSONArray("books") ?: return
        // Walking backwards keeps the remaining indices valid after each removal. Every book with
        // the title is removed, whatever its host.
        for (i in (0 until arr.length()).reversed()) {
            val o = arr.getJSONObject(i)
            if (o.optString("title") == title) arr.remove(i)
        }
        save(c)
    }

    fun purgeDemoOnce(c: Context) {
        // The demo books were on the default user's shelf, whose prefs have no user suffix; the
        // flag is kept there too, so this runs once whichever user is current.
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean("shelf_purged_v1", false)) return
        // Drops the cache too, so later reads reparse the stored shelf; the flag goes in the same
        // edit, so this runs once.
        cached = null
        prefs.edit().putString(KEY, JSONObject().apply { put("books", JSONArray()) }.toString()).putBoolean("shelf_purged_v1", true).apply()
    }
}
