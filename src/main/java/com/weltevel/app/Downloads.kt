/*
 * Reads the system DownloadManager's records and either serializes them to JSON, opens one
 * record's file, or removes one record. kindOf classifies a file from its name and MIME type, and
 * both listJson and open depend on it: in open it decides whether a file goes to the in-app PDF
 * viewer or to a generic view intent. Each public method obtains the DownloadManager from the
 * context and returns a fallback ("[]" or false) when the service is missing or a query fails.
 * Every cursor is closed in a finally block.
 */
package com.weltevel.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 读取系统 DownloadManager 的下载记录，并区分 PDF / 压缩包 / 视频等类型。
 */
object Downloads {

    /**
     * Any status outside the five constants gets the unknown label, including the -1 that listJson
     * uses when the status column is missing.
     */
    private fun statusText(s: Int): String = when (s) {
        DownloadManager.STATUS_PENDING -> "等待中"
        DownloadManager.STATUS_RUNNING -> "下载中"
        DownloadManager.STATUS_PAUSED -> "已暂停"
        DownloadManager.STATUS_SUCCESSFUL -> "已完成"
        DownloadManager.STATUS_FAILED -> "失败"
        else -> "未知"
    }

    /** 根据文件名或 MIME 把下载归类为 kind 字符串 */
    fun kindOf(name: String, mime: String): String {
        // Lowercasing with Locale.ROOT keeps suffix checks independent of the device locale. The
        // branches are tried in order and the first match wins, so "Report.PDF" with MIME
        // "video/mp4" becomes "pdf". "a.tar.gz" ends with ".gz", so it becomes "zip". MIME is
        // consulted only for pdf, video, audio and image.
        val ext = name.lowercase(Locale.ROOT)
        val m = mime.lowercase(Locale.ROOT)
        return when {
            ext.endsWith(".pdf") || m == "application/pdf" -> "pdf"
            ext.endsWith(".zip") || ext.endsWith(".rar") || ext.endsWith(".7z") ||
                ext.endsWith(".tar") || ext.endsWith(".gz") -> "zip"
            ext.endsWith(".mp4") || ext.endsWith(".mkv") || ext.endsWith(".avi") ||
                ext.endsWith(".mov") || ext.endsWith(".webm") || ext.endsWith(".m3u8") ||
                m.startsWith("video") -> "video"
            ext.endsWith(".mp3") || ext.endsWith(".m4a") || ext.endsWith(".wav") ||
                ext.endsWith(".flac") || ext.endsWith(".aac") || m.startsWith("audio") -> "audio"
            ext.endsWith(".jpg") || ext.endsWith(".jpeg") || ext.endsWith(".png") ||
                ext.endsWith(".gif") || ext.endsWith(".webp") || ext.endsWith(".bmp") ||
                m.startsWith("image") -> "image"
            ext.endsWith(".doc") || ext.endsWith(".docx") || ext.endsWith(".xls") ||
                ext.endsWith(".xlsx") || ext.endsWith(".ppt") || ext.endsWith(".pptx") ||
                ext.endsWith(".txt") || ext.endsWith(".epub") -> "doc"
            else -> "other"
        }
    }

    /** 读取全部下载记录，序列化成 JSON 数组字符串（按时间倒序） */
    fun listJson(context: Context): String {
        // If the system service is not a DownloadManager, an empty JSON array is returned.
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return "[]"
        // The five status flags are OR-ed together, so rows in any of these states are returned.
        val query = DownloadManager.Query().setFilterByStatus(
            DownloadManager.STATUS_SUCCESSFUL or
                DownloadManager.STATUS_RUNNING or
                DownloadManager.STATUS_PAUSED or
                DownloadManager.STATUS_PENDING or
                DownloadManager.STATUS_FAILED
        )
        val arr = JSONArray()
        var c: Cursor? = null
        try {
            // A null cursor returns "[]" right away. The finally block still runs with c left
            // null.
            c = dm.query(query) ?: return "[]"
            // getColumnIndex gives -1 for an absent column. Each read below checks for this and
            // falls back to -1 for id, total and status, 0 for soFar and time, and "" for text.
            val idIdx = c.getColumnIndex(DownloadManager.COLUMN_ID)
            val titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE)
            val uriIdx = c.getColumnIndex(DownloadManager.COLUMN_URI)
            val localIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val mimeIdx = c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)
            val totalIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val soFarIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val tsIdx = c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)
            // Each object is paired with its timestamp so the rows can be sorted before they reach
            // the JSONArray.
            val rows = ArrayList<Pair<Long, JSONObject>>()
            while (c.moveToNext()) {
                val id = if (idIdx >= 0) c.getLong(idIdx) else -1L
                val title = if (titleIdx >= 0) (c.getString(titleIdx) ?: "") else ""
                val uri = if (uriIdx >= 0) (c.getString(uriIdx) ?: "") else ""
                val local = if (localIdx >= 0) (c.getString(localIdx) ?: "") else ""
                val mime = if (mimeIdx >= 0) (c.getString(mimeIdx) ?: "") else ""
                val total = if (totalIdx >= 0) c.getLong(totalIdx) else -1L
                val soFar = if (soFarIdx >= 0) c.getLong(soFarIdx) else 0L
                val status = if (statusIdx >= 0) c.getInt(statusIdx) else -1
                val ts = if (tsIdx >= 0) c.getLong(tsIdx) else 0L

                val name = title.ifBlank { local.substringAfterLast('/').ifBlank { uri.substringAfterLast('/') } }
                // If every name source was blank, the whole remote URI is classified instead.
                val kind = kindOf(name.ifBlank { uri }, mime)
                val obj = JSONObject()
                // The id is written as a string, matching the String ids that open and delete
                // parse back.
                obj.put("id", id.toString())
                obj.put("name", name)
                obj.put("url", uri)
                obj.put("localUri", local)
                obj.put("mime", mime)
                obj.put("total", total)
                obj.put("soFar", soFar)
                obj.put("status", status)
                obj.put("statusText", statusText(status))
                obj.put("time", ts)
                obj.put("kind", kind)
                rows.add(ts to obj)
            }
            // Newest first. sortByDescending is stable, so rows with equal timestamps keep cursor
            // order.
            rows.sortByDescending { it.first }
            for (r in rows) arr.put(r.second)
        } catch (e: Exception) {
            // 忽略错误，返回已收集的（可能为空）结果
        } finally {
            try { c?.close() } catch (_: Exception) {}
        }
        // arr is filled only after the loop and the sort, so an exception inside the loop yields
        // "[]".
        return arr.toString()
    }

    /** 打开指定下载文件。返回 true 表示已发起打开。 */
    fun open(context: Context, id: String): Boolean {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return false
        var local = ""
        var title = ""
        var mime = ""
        var c: Cursor? = null
        try {
            // A non-numeric id is queried as -1 instead of throwing.
            c = dm.query(DownloadManager.Query().setFilterById(id.toLongOrNull() ?: -1))
            if (c != null && c.moveToFirst()) {
                val localIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val mimeIdx = c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)
                if (localIdx >= 0) local = c.getString(localIdx) ?: ""
                if (titleIdx >= 0) title = c.getString(titleIdx) ?: ""
                if (mimeIdx >= 0) mime = c.getString(mimeIdx) ?: ""
            }
        } catch (_: Exception) {
        } finally {
            try { c?.close() } catch (_: Exception) {}
        }
        // Without a local URI there is no file to hand to a viewer, so the result is false.
        if (local.isBlank()) return false
        val uri = try { Uri.parse(local) } catch (_: Exception) { return false }
        // When the title is blank, the local URI's own path suffix decides the kind.
        val name = (title.ifBlank { local })
        val kind = kindOf(name, mime)
        return try {
            if (kind == "pdf") {
                // PDF 统一走应用内置阅读器
                val i = Intent(context, PdfViewerActivity::class.java)
                i.data = uri
                i.putExtra("title", title)
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(i)
            } else {
                val type = mime.ifBlank { "*/*" }
                val i = Intent(Intent.ACTION_VIEW)
                // Another app may not be handed a file:// URI, so a finished download goes out as
                // the download provider's content URI.
                i.setDataAndType(if (uri.scheme == "file") dm.getUriForDownloadedFile(id.toLong()) ?: uri else uri, type)
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets this start from a non-Activity context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }
            // true only means startActivity returned. A missing handler, an unparsable id in
            // toLong or any other exception gives false.
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 从 DownloadManager 移除某条记录 */
    fun delete(context: Context, id: String): Boolean {
        return try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // remove returns the number of rows removed, so the result is true only if at least
            // one was deleted. The unchecked cast throws when the service is unavailable, and that
            // exception is caught as false.
            dm.remove(id.toLongOrNull() ?: -1) > 0
        } catch (e: Exception) {
            false
        }
    }
}
