/*
 * Stores bookmarks as one JSON object whose "items" array is saved as a string in a per-user
 * preferences file from Users.prefs. db parses it once and caches it. toggle and remove edit that
 * cached array in place, and save writes the whole object back. invalidate clears the cache so the
 * next read parses storage again.
 */
package com.weltevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 书签：每用户一份简单 JSON 数组。
 */
object Bookmarks {
    private const val PREFS = "weltevel_v1"
    private const val KEY = "bookmarks"

    data class Item(val title: String, val url: String, val addedAt: Long)

    /**
     * Shared by every call; save serializes this object, so it must run after db has filled it.
     */
    private var cached: JSONObject? = null

    fun invalidate() { cached = null }

    private fun db(context: Context): JSONObject {
        cached?.let { return it }
        val raw = Users.prefs(context, PREFS).getString(KEY, null)
        // Missing or unparsable text falls back to an empty list, which the next save writes over
        // the stored data.
        val o = try { if (raw != null) JSONObject(raw) else JSONObject().put("items", JSONArray()) }
                catch (e: Exception) { JSONObject().put("items", JSONArray()) }
        cached = o
        return o
    }

    private fun save(context: Context) {
        Users.prefs(context, PREFS).edit().putString(KEY, cached.toString()).apply()
    }

    fun all(context: Context): List<Item> {
        val arr = db(context).optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<Item>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out += Item(o.optString("title", ""), o.optString("url", ""), o.optLong("addedAt", 0))
        }
        return out
    }

    fun contains(context: Context, url: String): Boolean = all(context).any { it.url == url }

    /** 添加/移除书签。返回最终是否为收藏状态。 */
    fun toggle(context: Context, title: String, url: String): Boolean {
        if (url.isBlank() || url == "about:blank") return false
        val d = db(context)
        val arr = d.optJSONArray("items") ?: JSONArray().also { d.put("items", it) }
        // Example: with items [a, b] and url b, this gives index 1, so b is removed and false is
        // returned.
        val idx = (0 until arr.length()).firstOrNull { arr.getJSONObject(it).optString("url") == url } ?: -1
        return if (idx >= 0) {
            arr.remove(idx); save(context); false
        } else {
            arr.put(JSONObject()
                .put("title", title.ifBlank { url })
                .put("url", url)
                .put("addedAt", System.currentTimeMillis()))
            save(context); true
        }
    }

    fun remove(context: Context, url: String) {
        val arr = db(context).optJSONArray("items") ?: return
        // Walks backwards so each removal leaves unchecked indices unchanged, which removes every
        // entry with that url.
        for (i in arr.length() - 1 downTo 0) if (arr.getJSONObject(i).optString("url") == url) arr.remove(i)
        save(context)
    }
}
