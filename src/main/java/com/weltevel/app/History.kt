/*
 * Keeps browsing history as a single JSON array string in preferences obtained from Users.prefs
 * under "history_v1". record and remove read the whole list through all, change it in memory and
 * write it back through save. clear drops the key instead. record accepts only http and https
 * URLs, moves a repeated URL to the front and caps the list at MAX entries by dropping from the
 * end. json exposes the same entries wrapped in an "items" object.
 */
package com.weltevel.app

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 浏览历史存储：每条记录 {title, url, time}。
 * 最多保留 MAX 条，相同 URL 只保留最新。
 */
object History {
    private const val KEY = "items"
    private const val MAX = 300

    private fun prefs(ctx: Context): SharedPreferences =
        Users.prefs(ctx, "history_v1")

    fun all(ctx: Context): List<HistoryItem> {
        // A missing key means no history yet.
        val s = prefs(ctx).getString(KEY, null) ?: return emptyList()
        // Unparsable stored JSON reads as an empty list, so the next record overwrites it with
        // just the new entry.
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing fields default to "" or 0. Entries whose URL ends up blank are dropped
                // by the filter after mapping.
                HistoryItem(
                    o.optString("title", ""),
                    o.optString("url", ""),
                    o.optLong("time", 0L)
                )
            }.filter { it.url.isNotBlank() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun record(ctx: Context, title: String, url: String) {
        if (url.isBlank()) return
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        val list = all(ctx).toMutableList()
        // 去重，最新放到最前
        list.removeAll { it.url == url }
        // The title falls back to the URL, and inserting at index 0 keeps the list newest first.
        list.add(0, HistoryItem(title.ifBlank { url }, url, System.currentTimeMillis()))
        // With 300 stored entries and a new URL, size reaches 301 and the oldest, at the end, is
        // removed.
        while (list.size > MAX) list.removeAt(list.size - 1)
        save(ctx, list)
    }

    fun remove(ctx: Context, url: String) {
        // Removes every entry with exactly this URL. An unknown URL just rewrites the same list.
        val list = all(ctx).filter { it.url != url }
        save(ctx, list)
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY).apply()
    }

    /** JSON 格式：{items:[{title,url,time},...]} */
    fun json(ctx: Context): String {
        val arr = JSONArray()
        for (it in all(ctx)) {
            arr.put(JSONObject().apply {
                put("title", it.title)
                put("url", it.url)
                put("time", it.time)
            })
        }
        return JSONObject().put("items", arr).toString()
    }

    /** 把 long 时间戳格式化为 MM/dd HH:mm */
    fun formatTime(t: Long): String {
        return try {
            // A new formatter is built on each call, so callers share no formatter state. The
            // device's default time zone is used.
            val f = SimpleDateFormat("MM/dd HH:mm", Locale.CHINA)
            f.format(Date(t))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Writes the same field names that all reads back.
     */
    private fun save(ctx: Context, list: List<HistoryItem>) {
        val arr = JSONArray()
        for (it in list) {
            arr.put(JSONObject().apply {
                put("title", it.title)
                put("url", it.url)
                put("time", it.time)
            })
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }
}
