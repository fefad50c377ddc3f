/*
 * Keeps reading bookmarks as one JSON array string in preferences. Each call reloads the whole
 * array through db, and calls that change it write it back through save, so nothing is cached and
 * the 200-entry cap applies on every write. Marks are appended, so storage runs oldest first.
 */
package com.weltevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ReaderMarks {
    data class Mark(
        val id: String, val book: String, val chapter: String, val chapterIdx: Int,
        val page: Int, val pageTotal: Int,
        val url: String, val excerpt: String, val time: Long,
        val bid: String = "" // 书的稳定身份
    )

    private const val PREF = "reader_marks_v1"
    private const val KEY = "marks"
    private const val MAX = 200

    /**
     * Missing or unparsable data yields an empty array instead of an error, so the next save
     * replaces it.
     */
    private fun db(context: Context): JSONArray {
        val s = Users.prefs(context, PREF).getString(KEY, null)
        return try { if (s != null) JSONArray(s) else JSONArray() } catch (e: Exception) { JSONArray() }
    }
    private fun save(context: Context, arr: JSONArray) {
        // Caps storage at 200 entries by trimming the oldest, at the start of the array.
        while (arr.length() > MAX) arr.remove(0)
        Users.prefs(context, PREF).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Non-object entries are skipped; absent fields default to empty, to 0, or to 1 for pageTotal.
     */
    fun all(context: Context): List<Mark> {
        val arr = db(context); val out = ArrayList<Mark>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(Mark(o.optString("id",""), o.optString("book",""), o.optString("chapter",""),
                o.optInt("chapterIdx", 0), o.optInt("page", 0), o.optInt("pageTotal", 1),
                o.optString("url",""), o.optString("excerpt",""), o.optLong("time", 0),
                o.optString("bid","")))
        }
        return out
    }


    fun json(context: Context): String = JSONObject().put("items", db(context)).toString()

    fun contains(context: Context, book: String, chapterIdx: Int, page: Int): Boolean =
        all(context).any { it.book == book && it.chapterIdx == chapterIdx && it.page == page }

    /** 切换：已标记则删除返回 false，否则添加返回 true */
    fun toggle(context: Context, book: String, chapter: String, chapterIdx: Int, page: Int, pageTotal: Int, url: String, excerpt: String): Boolean {
        // Only the first matching entry is removed before returning false; the rest of the array
        // is left in place.
        val arr = db(context)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("book") == book && o.optInt("chapterIdx") == chapterIdx && o.optInt("page") == page) {
                arr.remove(i); save(context, arr); return false
            }
        }
        // The new mark gets current milliseconds as both id and time, an excerpt cut to 48
        // characters, and no bid, which all then reads as empty.
        val o = JSONObject()
        o.put("id", System.currentTimeMillis().toString()); o.put("book", book)
        o.put("chapter", chapter); o.put("chapterIdx", chapterIdx); o.put("page", page); o.put("pageTotal", pageTotal)
        o.put("url", url); o.put("excerpt", excerpt.take(48)); o.put("time", System.currentTimeMillis())
        arr.put(o); save(context, arr); return true
    }

    fun remove(context: Context, id: String) {
        val arr = db(context)
        // Walking backwards keeps the indices of unvisited entries stable while removing; every
        // entry with the id goes, and the array is saved even when none matched.
        for (i in arr.length() - 1 downTo 0) if (arr.optJSONObject(i)?.optString("id") == id) arr.remove(i)
        save(context, arr)
    }

    fun clear(context: Context) { save(context, JSONArray()) }

    /** 用传入的 JSON 数组替换本地全部书签，兼容简写字段 ch/pg/ci/pt */
    fun replaceAll(context: Context, json: String) {
        // Invalid JSON becomes an empty array, so saving it clears all marks. Short keys win:
        // {"ch":"A","chapter":"B"} stores chapter A. A missing id becomes millis plus "_" plus the
        // index, keeping ids within one import distinct, and bid falls back to book.
        val arr = try { JSONArray(json) } catch (e: Exception) { JSONArray() }
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ch = o.optString("ch", o.optString("chapter",""))
            val pg = o.optInt("pg", o.optInt("page",0))
            val e = JSONObject()
            e.put("id", o.optString("id", System.currentTimeMillis().toString() + "_" + i))
            e.put("book", o.optString("book","")); e.put("bid", o.optString("bid", o.optString("book","")))
            e.put("chapter", ch); e.put("chapterIdx", o.optInt("ci", o.optInt("chapterIdx",0)))
            e.put("page", pg); e.put("pageTotal", o.optInt("pt", o.optInt("pageTotal",1)))
            e.put("url", o.optString("url","")); e.put("excerpt", o.optString("excerpt","").take(48))
            e.put("time", o.optLong("time", System.currentTimeMillis()))
            out.put(e)
        }
        save(context, out)
    }

    fun invalidate() {}
}
