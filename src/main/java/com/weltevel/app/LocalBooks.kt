/*
 * Keeps imported books on the device. Each book's parsed chapters go into their own JSON file in a
 * folder named by Users.booksDirName, and a shared index file holds metadata for all books. Import
 * parses the bytes, rejects oversized text, drops index entries with the same title, writes the
 * book file, then appends to the index and rewrites it. Delete and updateProgress follow the same
 * pattern: read the whole index, change it in memory, and write it back.
 */
package com.weltevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 本地书籍库：导入原始文件 → 解析章节 → 持久化到 filesDir 下的书籍目录。
 * 每本书一个 book_<id>.json 存"章节正文"；index.json 存清单（含标题/章数/进度）。
 * 本类只原样持久化已分段章节正文，不再做正文拆行。
 */
object LocalBooks {
    /**
     * Mirrors one index entry. size is the imported file's byte count, chapters is the chapter
     * count, and progress starts at 0.
     */
    data class Meta(val id: String, val title: String, val format: String, val chapters: Int, val size: Long, val addedAt: Long, val progress: Int, val warning: String)

    /**
     * Creates the folder whenever it is missing, so later file writes need no separate check.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, Users.booksDirName(ctx)).apply { if (!exists()) mkdirs() }
    private fun indexFile(ctx: Context) = File(dir(ctx), "index.json")
    private fun bookFile(ctx: Context, id: String) = File(dir(ctx), "book_$id.json")

    /**
     * A missing, unreadable or malformed index yields an empty array, so callers start from an
     * empty library instead of failing.
     */
    private fun readIndex(ctx: Context): JSONArray = try {
        val f = indexFile(ctx)
        if (f.exists()) JSONObject(f.readText()).optJSONArray("books") ?: JSONArray()
        else JSONArray()
    } catch (_: Exception) { JSONArray() }

    private fun writeIndex(ctx: Context, arr: JSONArray) {
        indexFile(ctx).writeText(JSONObject().put("books", arr).toString())
    }

    /**
     * Missing fields fall back to defaults: title "未命名", format "TXT", and 0 for the numbers.
     */
    private fun metaOf(o: JSONObject) = Meta(
        o.optString("id", ""), o.optString("title", "未命名"), o.optString("format", "TXT"),
        o.optInt("chapters", 0), o.optLong("size", 0), o.optLong("addedAt", 0),
        o.optInt("progress", 0), o.optString("warning", "")
    )

    fun list(ctx: Context): List<Meta> {
        val arr = readIndex(ctx)
        val out = ArrayList<Meta>()
        for (i in 0 until arr.length()) {
            val m = metaOf(arr.getJSONObject(i))
            // Entries with a blank id or no book file are left out of the result but stay in the
            // index.
            if (m.id.isNotBlank() && bookFile(ctx, m.id).exists()) out.add(m)
        }
        // Newest imports come first.
        return out.sortedByDescending { it.addedAt }
    }

    /** 导入并解析，返回新书元数据；同标题会覆盖旧条目 */
    fun import(ctx: Context, fileName: String, bytes: ByteArray): Meta {
        val parsed = BookParser.parse(fileName, bytes)
        var total = 0
        for (ch in parsed.chapters) total += ch.text.length
        // Counts UTF-16 characters across all chapters. Above 12,000,000 the import stops before
        // anything is written or removed.
        if (total > 12_000_000) throw BookParser.ImportException("正文超过 1200 万字，文件过大")

        // 同标题覆盖
        val idx = readIndex(ctx)
        // Walks backward so that remove(i) never shifts entries not yet visited. Every entry with
        // the same title is dropped and its book file deleted.
        for (i in idx.length() - 1 downTo 0) {
            val o = idx.getJSONObject(i)
            if (o.optString("title") == parsed.title) {
                runCatching { bookFile(ctx, o.optString("id")).delete() }
                idx.remove(i)
            }
        }

        // Joins the current time in base 36 with the file name's hash masked to non-negative, also
        // in base 36. For example, a hash of -5 masks to 2147483643.
        val id = System.currentTimeMillis().toString(36) +
                "-" + (fileName.hashCode() and 0x7fffffff).toString(36)
        val content = JSONObject().apply {
            put("id", id); put("title", parsed.title); put("format", parsed.format)
            put("local", true); put("book", parsed.title); put("warning", parsed.warning)
            put("prev", ""); put("next", ""); put("catalog", "")
            put("chapters", JSONArray().also { arr -> parsed.chapters.forEach { ch ->
                arr.put(JSONObject().put("name", ch.name).put("text", ch.text))
            } })
        }
        // The book file is written before the index, so the new index entry is only added after
        // its file exists.
        bookFile(ctx, id).writeText(content.toString())

        // addedAt reads the clock again, so it may differ slightly from the time encoded in the
        // id.
        val meta = Meta(id, parsed.title, parsed.format, parsed.chapters.size, bytes.size.toLong(), System.currentTimeMillis(), 0, parsed.warning)
        idx.put(JSONObject().apply {
            put("id", meta.id); put("title", meta.title); put("format", meta.format)
            put("chapters", meta.chapters); put("size", meta.size); put("addedAt", meta.addedAt)
            put("progress", 0); put("warning", meta.warning)
        })
        writeIndex(ctx, idx)
        return meta
    }

    /**
     * Returns the stored text exactly as written, or null when the file is absent or unreadable.
     */
    fun contentJson(ctx: Context, id: String): String? = try {
        bookFile(ctx, id).let { if (it.exists()) it.readText() else null }
    } catch (_: Exception) { null }

    fun delete(ctx: Context, id: String) {
        runCatching { bookFile(ctx, id).delete() }
        val idx = readIndex(ctx)
        // The backward loop removes every entry with this id.
        for (i in idx.length() - 1 downTo 0) if (idx.getJSONObject(i).optString("id") == id) idx.remove(i)
        writeIndex(ctx, idx)
    }

    fun updateProgress(ctx: Context, id: String, progress: Int) {
        val idx = readIndex(ctx)
        for (i in 0 until idx.length()) {
            val o = idx.getJSONObject(i)
            // Only the first match is updated. If no entry matches, the index is still rewritten
            // unchanged.
            if (o.optString("id") == id) { o.put("progress", progress); break }
        }
        writeIndex(ctx, idx)
    }

    /** 导出：返回原 content json 的 {title,chapters[{name,text}]} 子集 */
    fun exportJson(ctx: Context, id: String): String? {
        val c = contentJson(ctx, id) ?: return null
        return try {
            val o = JSONObject(c)
            JSONObject().also {
                it.put("title", o.optString("title"))
                // The chapter array is copied over as stored, with each chapter's name and text.
                it.put("chapters", o.optJSONArray("chapters") ?: JSONArray())
            }.toString()
        } catch (_: Exception) { null }
    }
}
