/*
 * Remembers, per host, CSS selectors that worked for content and catalog pages, stored as one JSON
 * object string in preferences. remember loads the map, puts a new selector first, keeps four per
 * kind, bumps hits and ts, evicts the host with the oldest ts past 120 hosts and saves; the
 * readers parse the same map. Storage and parse errors are swallowed, giving empty results.
 */
package com.weltevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 站点记忆:按 host 记住成功匹配的正文 / 目录 CSS 选择器,存于本地 SharedPreferences。
 *
 * 持久形态:site_memory/map = {"域":{"content":["选择器",...], "catalog":["选择器",...], "hits":次数,"ts":毫秒}}
 */
object SiteMemory {
    private const val PREF = "site_memory"
    private const val KEY = "map"
    private const val MAX_PER_KIND = 4


    private const val MAX_HOSTS = 120

    /** 记住本 host 的选择器:新的置顶、去重,每类最多 4 条,host 总数超 120 淘汰 ts 最早的 */
    fun remember(ctx: Context?, host: String, kind: String, selector: String) {
        if (ctx == null || host.isBlank() || selector.isBlank()) return
        // 以「密度」开头的启发式选择器不记
        if (selector.startsWith("密度") || selector.startsWith("规则·密度")) return
        try {
            val p = Users.prefs(ctx, PREF)
            val root = JSONObject(p.getString(KEY, "{}") ?: "{}")
            val site = root.optJSONObject(host) ?: JSONObject()
            // Any kind other than "catalog" is stored as content.
            val key = if (kind == "catalog") "catalog" else "content"
            val arr = site.optJSONArray(key) ?: JSONArray()
            val list = ArrayList<String>()
            // Stored entries are kept in order minus blanks and duplicates.
            for (i in 0 until arr.length()) arr.optString(i).let { if (it.isNotBlank() && !list.contains(it)) list.add(it) }
            // A selector already present keeps its place; e.g. [a,b,c,d] plus e gives [e,a,b,c]
            // once the tail is trimmed.
            if (!list.contains(selector)) list.add(0, selector)
            while (list.size > MAX_PER_KIND) list.removeAt(list.size - 1)
            val outArr = JSONArray()
            for (s in list) outArr.put(s)
            site.put(key, outArr)
            // hits rises on every call for the host, even when the list is unchanged.
            site.put("hits", site.optInt("hits", 0) + 1)
            site.put("ts", System.currentTimeMillis())
            root.put(host, site)
            // 淘汰最久未用 host
            if (root.length() > MAX_HOSTS) {
                // One removal suffices since each call adds at most one host; a missing ts counts
                // as 0, so such hosts go first.
                var oldestK: String? = null; var oldestT = Long.MAX_VALUE
                val it = root.keys()
                while (it.hasNext()) { val k = it.next(); val t = root.optJSONObject(k)?.optLong("ts", 0) ?: 0L; if (t < oldestT) { oldestT = t; oldestK = k } }
                if (oldestK != null) root.remove(oldestK)
            }
            p.edit().putString(KEY, root.toString()).apply()
        } catch (e: Exception) { /* 忽略存储异常 */ }
    }

    /** 该 host 记住的正文选择器;无则空 */
    fun contentSelectors(ctx: Context?, host: String): List<String> = read(ctx, host, "content")

    /** 该 host 记住的目录选择器;无则空 */
    fun catalogSelectors(ctx: Context?, host: String): List<String> = read(ctx, host, "catalog")

    private fun read(ctx: Context?, host: String, kind: String): List<String> {
        if (ctx == null || host.isBlank()) return emptyList()
        try {
            // Reads leave ts alone, so eviction follows the last remember, not the last read.
            val root = JSONObject(Users.prefs(ctx, PREF).getString(KEY, "{}") ?: "{}")
            val site = root.optJSONObject(host) ?: return emptyList()
            val arr = site.optJSONArray(kind) ?: return emptyList()
            val out = ArrayList<String>()
            for (i in 0 until arr.length()) arr.optString(i).let { if (it.isNotBlank()) out.add(it) }
            return out
        } catch (e: Exception) { return emptyList() }
    }

    /** 已记住的站点数 */
    fun learnedCount(ctx: Context?): Int {
        if (ctx == null) return 0
        return try { JSONObject(Users.prefs(ctx, PREF).getString(KEY, "{}") ?: "{}").length() } catch (e: Exception) { 0 }
    }
}
