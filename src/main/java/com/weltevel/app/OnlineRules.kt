/*
 * Downloads an ad-domain list from one of two fixed sources and parses it line by line into
 * lowercase host names. The raw download is kept as a cache file in app storage, and loadCacheInto
 * parses that file again each time it is called. update runs on a background thread behind an
 * atomic flag, so only one update runs at a time. It writes to a temporary file first and replaces
 * the cache only when at least 1000 domains were parsed. Settings live in one private preferences
 * file that update and clear also write, and both push their result into AdBlocker's online
 * domains.
 */
package com.weltevel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 在线更新广告规则。
 *
 * 支持 anti-AD（纯域名，一行一个）和 AdGuard DNS（规则格式）两种源，
 * 逐行提取域名，并追加到 AdBlocker 的在线域名中。下载大小有上限。
 */
object OnlineRules {
    private const val TAG = "OnlineRules"
    private const val PREFS = "online_rules_prefs"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_SOURCE = "source"
    private const val KEY_LAST_SUCCESS = "last_success"
    private const val KEY_COUNT = "count"
    private const val CACHE_FILE = "online_ad_domains.txt"

    private const val CONNECT_TIMEOUT = 20_000
    private const val READ_TIMEOUT = 20_000
    /**
     * The limit counts raw bytes as they are read from the stream; going over it throws inside the
     * copy loop, and the catch in update turns that into a failure message.
     */
    private const val MAX_BYTES = 8 * 1024 * 1024 // 8MB 上限，防超大响应
    /**
     * Set by compareAndSet at the start of update and cleared in its finally block; isUpdating
     * only reads it.
     */
    private val updating = AtomicBoolean(false)

    /** 可选规则源。 */
    data class Source(val key: String, val name: String, val url: String, val desc: String)

    val SOURCES = listOf(
        Source(
            "antiad", "anti-AD（推荐）",
            "https://anti-ad.net/domains.txt",
            "国内直连 · 10.9万域名 · 每天更新"
        ),
        Source(
            "adguard", "AdGuard DNS",
            "https://raw.githubusercontent.com/AdguardTeam/AdGuardSDNSFilter/gh-pages/Filters/filter.txt",
            "官方维护 · 误杀率低 · 规则格式"
        )
    )

    val isUpdating: Boolean get() = updating.get()
    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply()

    /**
     * With nothing stored this gives the first source's key; the stored value is not checked
     * against SOURCES here.
     */
    fun currentSource(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SOURCE, SOURCES[0].key)
            ?: SOURCES[0].key

    fun setSource(ctx: Context, key: String) {
        // Keys that match no source are ignored without any feedback.
        if (SOURCES.any { it.key == key })
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SOURCE, key).apply()
    }

    fun lastSuccess(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_SUCCESS, 0L)

    fun cachedCount(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_COUNT, 0)

    private fun cacheFile(ctx: Context): File = File(ctx.filesDir, CACHE_FILE)

    /**
     * 把缓存文件中的域名灌进 into。
     * 直接流式读取并解析，不在内存中累积原始行，只保留解析出的域名。返回灌入的域名数。
     */
    fun loadCacheInto(ctx: Context, into: MutableSet<String>): Int {
        val f = cacheFile(ctx)
        if (!f.exists()) return 0
        var count = 0
        return try {
            // useLines closes the reader once the sequence has been consumed.
            f.useLines { lines ->
                lines.forEach { line ->
                    val d = parseDomain(line)
                    // count grows for every parsed line, including duplicates and domains already
                    // in into, so it can exceed the number of new entries.
                    if (d.isNotEmpty()) { into.add(d); count++ }
                }
            }
            count
        } catch (e: Exception) {
            // Any read error returns 0, but domains added before the error stay in into.
            Log.e(TAG, "在线规则缓存读取失败", e)
            0
        }
    }

    /**
     * 从一行规则提取 host。兼容：
     *  - anti-AD：纯域名一行一个
     *  - AdGuard：||domain.com^（取 || 后、^ 前的域名部分）
     *  跳过例外规则 @@、注释（!/#）、空行。
     */
    private fun parseDomain(raw: String): String {
        var line = raw.trim()
        if (line.isEmpty()) return ""
        if (line.startsWith("!") || line.startsWith("#")) return ""  // 注释/标题
        if (line.startsWith("@@")) return ""  // AdGuard 例外（放行）规则，不收录
        if (line.startsWith("||")) line = line.substring(2)
        // 去掉 ^ 及其后的修饰，以及路径、查询、锚点、端口： domain.com/path 或 domain.com:443
        // This cuts at the first path, query, anchor, port, separator or modifier character. For
        // example, "||ads.example.com^$important" gives "ads.example.com", and "a.com:443/x" gives "a.com".
        val cut = line.indexOfAny(charArrayOf('/', '?', '#', ':', '^', '$'))
        if (cut >= 0) line = line.substring(0, cut)
        // 域名须包含点、不含空格，排除 IP 与无点名
        if (line.isEmpty() || !line.contains(".") || line.contains(" ")) return ""
        if (line.matches(Regex("[0-9.]+"))) return ""
        return line.lowercase()
    }

    /**
     * 从网络下载规则并解析入库。callback 回主线程：(成功?, 提示/错误信息, 域名数)
     * 失败不影响现有缓存（下载到临时文件，验证后才替换）。
     */
    fun update(
        ctx: Context,
        sourceKey: String = "",
        callback: (ok: Boolean, msg: String, count: Int) -> Unit
    ) {
        // A call made while another update runs gets its failure callback at once, on the caller's
        // thread rather than the main thread.
        if (!updating.compareAndSet(false, true)) {
            callback(false, "正在更新中，请稍候", 0); return
        }
        val key = sourceKey.ifBlank { currentSource(ctx) }
        // A key that matches no source falls back to the first source.
        val src = SOURCES.firstOrNull { it.key == key } ?: SOURCES[0]
        Thread {
            var ok = false; var msg = ""; var count = 0
            // The fixed name is only written by one thread at a time, because the flag admits a
            // single update.
            val tmp = File(ctx.cacheDir, "online_dl.tmp")
            try {
                val conn = (URL(src.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT; readTimeout = READ_TIMEOUT
                    setRequestProperty("User-Agent", "WelteVel/1.9.9")
                    instanceFollowRedirects = true
                }
                conn.connect()
                // A non-2xx status leaves ok false and the existing cache untouched.
                if (conn.responseCode !in 200..299) {
                    msg = "下载失败：HTTP ${conn.responseCode}"
                } else {
                    // 边读边写临时文件，限大小防超大响应
                    var total = 0
                    conn.inputStream.use { input ->
                        tmp.outputStream().use { out ->
                            val buf = ByteArray(8192); var n: Int
                            while (input.read(buf).also { n = it } != -1) {
                                total += n
                                if (total > MAX_BYTES) throw IllegalStateException("文件超过 8MB 上限")
                                out.write(buf, 0, n)
                            }
                        }
                    }
                    // 直接逐行解析临时文件，用 useLines 避免加载全部行到内存
                    val domains = mutableSetOf<String>()
                    tmp.useLines { lines ->
                        lines.forEach { parseDomain(it).let { d -> if (d.isNotEmpty()) domains.add(d) } }
                    }
                    // For example, a response that parses to 999 domains is rejected, and the
                    // temporary file is removed in finally.
                    if (domains.size < 1000) {
                        // 解析结果过少则放弃，保留旧缓存
                        msg = "规则数异常（${domains.size} 条），未覆盖旧数据"
                    } else {
                        // The old cache is deleted before the temporary file is renamed onto its
                        // path.
                        cacheFile(ctx).let { dest ->
                            if (dest.exists()) dest.delete()
                            tmp.renameTo(dest)
                        }
                        // The source actually downloaded is stored, so passing a sourceKey also
                        // makes it the current source.
                        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putString(KEY_SOURCE, src.key)
                            .putLong(KEY_LAST_SUCCESS, System.currentTimeMillis())
                            .putInt(KEY_COUNT, domains.size).apply()
                        // count is the number of distinct domains, because duplicates collapse in
                        // the set.
                        count = domains.size; ok = true
                        msg = "更新成功：${domains.size} 条域名"
                        // 立即把新规则并入当前黑名单
                        AdBlocker.addOnlineDomains(domains)
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                msg = "更新失败：${e.message ?: "网络异常"}"
                Log.e(TAG, "在线规则更新失败", e)
            } finally {
                // Runs in every case; after a successful rename the temporary file no longer
                // exists at this path.
                if (tmp.exists()) tmp.delete()
                updating.set(false)
                // The flag is cleared before the callback is posted, so a callback that starts a
                // new update is accepted.
                Handler(Looper.getMainLooper()).post { callback(ok, msg, count) }
            }
        }.start()
    }

    /** 清除在线规则缓存与开关。 */
    fun clear(ctx: Context) {
        // The source choice is kept, while the cache file, last success time and count are reset.
        setEnabled(ctx, false)
        cacheFile(ctx).delete()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_LAST_SUCCESS).putInt(KEY_COUNT, 0).apply()
        AdBlocker.clearOnlineDomains()
    }
}
