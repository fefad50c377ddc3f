package com.weltevel.app

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * 本地电子书解析：TXT / HTML / Markdown / EPUB / 导出的 JSON → 标题 + 章节正文。
 * 读不出正文的文件（PDF、MOBI、其它二进制）和空文件抛 ImportException，消息直接给用户看。
 */
object BookParser {
    class ImportException(message: String) : Exception(message)

    data class Chapter(val name: String, val text: String)

    data class Parsed(val title: String, val format: String, val chapters: List<Chapter>, val warning: String)

    /** 页面列出的可导入格式 */
    val SUPPORTED = listOf("TXT", "EPUB", "HTML", "MD", "JSON")

    // 无章节标题的长文按约这么多字一段切开
    private const val PIECE = 8000

    private val CHAPTER_HEAD = Regex(
        "^[ \\t\\u3000]*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇][^\\n]{0,40}?)[ \\t\\u3000]*$",
        RegexOption.MULTILINE)

    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "hellip" to "…", "mdash" to "—", "ndash" to "–", "middot" to "·",
        "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“", "rdquo" to "”")

    fun parse(fileName: String, bytes: ByteArray): Parsed {
        if (bytes.isEmpty()) throw ImportException("文件是空的，没有可导入的内容")
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val base = fileName.substringAfterLast('/').let { if (ext.isEmpty()) it else it.dropLast(ext.length + 1) }
            .trim().ifEmpty { "未命名" }
        // A zip starts with "PK\u0003\u0004"; a text that merely begins with "PK" is not one.
        val zip = bytes.size > 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() &&
            bytes[2] == 3.toByte() && bytes[3] == 4.toByte()
        val book = when {
            ext == "pdf" || String(bytes, 0, minOf(5, bytes.size), Charsets.ISO_8859_1) == "%PDF-" ->
                throw ImportException("暂不支持 PDF，请先转换为 TXT 或 EPUB 再导入")
            ext in setOf("mobi", "azw", "azw3", "doc", "docx") ->
                throw ImportException("暂不支持 ${ext.uppercase(Locale.ROOT)} 格式，请先转换为 TXT 或 EPUB 再导入")
            ext == "epub" || zip -> parseEpub(base, bytes)
            bytes.take(4096).contains(0.toByte()) -> throw ImportException("无法识别的文件格式，请导入 TXT 或 EPUB")
            ext == "json" -> parseJson(base, decodeText(bytes))
            ext == "html" || ext == "htm" || ext == "xhtml" -> {
                val html = decodeText(bytes)
                val t = Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE).find(html)
                    ?.let(GroupPlainText)
                textBook(if (t.isNullOrEmpty()) base else t, "HTML", htmlToText(html))
            }
            ext == "md" || ext == "markdown" -> textBook(base, "MD", markdownToText(decodeText(bytes)))
            else -> textBook(base, "TXT", decodeText(bytes))
        }
        if (book.chapters.isEmpty()) throw ImportException("没有从文件中读到正文")
        return book
    }

    /** 先按 UTF-8 严格解码，不合法再按 GB18030 读 */
    private fun decodeText(bytes: ByteArray): String {
        val s = try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: java.nio.charset.CharacterCodingException) {
            String(bytes, Charset.forName("GB18030"))
        }
        return s.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
    }

    /** 按“第…章”等标题切章；没有标题时按字数分段并给出提示 */
    private fun textBook(title: String, format: String, text: String): Parsed {
        val body = text.trim()
        val heads = CHAPTER_HEAD.findAll(body).toList()
        val chapters = ArrayList<Chapter>()
        var warning = ""
        if (heads.isNotEmpty()) {
            val pre = body.substring(0, heads[0].range.first).trim()
            if (pre.isNotEmpty()) chapters += Chapter("前言", pre)
            heads.forEachIndexed { i, m ->
                val end = if (i + 1 < heads.size) heads[i + 1].range.first else body.length
                val t = body.substring(m.range.last + 1, end).trim()
                if (t.isNotEmpty()) chapters += Chapter(m.groupValues[1].trim(), t)
            }
        } else if (body.length <= PIECE) {
            if (body.isNotEmpty()) chapters += Chapter(title, body)
        } else {
            warning = "未识别到章节标题，已按约 $PIECE 字分段"
            var start = 0
            while (start < body.length) {
                var end = minOf(start + PIECE, body.length)
                if (end < body.length) body.lastIndexOf('\n', end).let { if (it > start) end = it }
                chapters += Chapter("第${chapters.size + 1}段", body.substring(start, end).trim())
                start = end
            }
        }
        return Parsed(title, format, chapters, warning)
    }

    /** LocalBooks.exportJson 写出的 {title, chapters[{name,text}]} */
    private fun parseJson(base: String, text: String): Parsed {
        val o = try { JSONObject(text) } catch (_: Exception) { throw ImportException("JSON 格式不正确，无法导入") }
        val arr = o.optJSONArray("chapters") ?: throw ImportException("JSON 里没有 chapters 章节列表")
        val chapters = ArrayList<Chapter>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val t = c.optString("text")
            if (t.isNotBlank()) chapters += Chapter(c.optString("name").ifBlank { "第${i + 1}章" }, t)
        }
        return Parsed(o.optString("title").trim().ifEmpty { base }, "JSON", chapters, "")
    }

    private fun markdownToText(md: String): String = md
        .replace(Regex("^```.*$", RegexOption.MULTILINE), "")
        .replace(Regex("^[ \\t]*#{1,6}[ \\t]*(.*?)#*[ \\t]*$", RegexOption.MULTILINE), MarkdownHeadingLine)
        .replace(Regex("!\\[[^\\]]*]\\([^)]*\\)"), "")
        .replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")
        .replace(Regex("^[ \\t]*(?:>[ \\t]?|[-*+][ \\t]+)", RegexOption.MULTILINE), "")
        .replace(Regex("(\\*\\*|__|`)"), "")
        .replace(Regex("\\n{3,}"), "\n\n")

    private fun htmlToText(html: String): String {
        val s = html
            .replace(Regex("<(script|style|head)\\b[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE), "")
            .replace(Regex("<br\\s*/?>|</(p|div|h[1-6]|li|tr|section)>", RegexOption.IGNORE_CASE), "\n")
        return decodeEntities(stripTags(s)).lines().joinToString("\n") { it.trim() }
            .replace(Regex("\\n{3,}"), "\n\n").trim()
    }

    fun stripTags(html: String): String = html.replace(Regex("<[^>]*>"), "")

    fun decodeEntities(s: String): String {
        if (s.indexOf('&') < 0) return s
        return s.replace(Regex("&#[xX]([0-9a-fA-F]{1,6});"), HexEntityDecoder)
            .replace(Regex("&#([0-9]{1,7});"), DecimalEntityDecoder)
            .replace(Regex("&([a-zA-Z][a-zA-Z0-9]*);"), NamedEntityDecoder(NAMED))
    }

    /** 取 text 中 attr="…" 或 attr='…' 的值，没有时为空串 */
    fun attrOf(text: String, attr: String): String {
        val m = Regex("(?<![\\w:-])" + Regex.escape(attr) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')",
            RegexOption.IGNORE_CASE).find(text) ?: return ""
        return decodeEntities(m.groupValues[2].ifEmpty { m.groupValues[3] })
    }

    // ---------- EPUB ----------

    private fun parseEpub(base: String, bytes: ByteArray): Parsed {
        val files = HashMap<String, ByteArray>()
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { z ->
                while (true) {
                    val e = z.nextEntry ?: break
                    if (!e.isDirectory) files[e.name] = z.readBytes()
                }
            }
        } catch (_: Exception) { throw ImportException("EPUB 文件已损坏，无法解压") }
        fun text(path: String) = files[path]?.let { decodeText(it) }

        val container = text("META-INF/container.xml")
            ?: throw ImportException("不是有效的 EPUB：缺少 META-INF/container.xml")
        val opfPath = Regex("<rootfile\\b([^>]*)>").find(container)?.let { attrOf(it.groupValues[1], "full-path") }
        val opf = opfPath?.let { text(it) } ?: throw ImportException("不是有效的 EPUB：找不到内容清单")
        val opfDir = opfPath.substringBeforeLast('/', "")

        val title = Regex("<dc:title[^>]*>([\\s\\S]*?)</dc:title>", RegexOption.IGNORE_CASE).find(opf)
            ?.let(GroupPlainText).orEmpty().ifEmpty { base }

        // manifest：id → 路径
        val hrefs = HashMap<String, String>()
        var ncx: String? = null
        Regex("<item\\b([^>]*)>").findAll(opf).forEach {
            val a = it.groupValues[1]
            val path = resolve(opfDir, attrOf(a, "href"))
            hrefs[attrOf(a, "id")] = path
            if (attrOf(a, "media-type") == "application/x-dtbncx+xml") ncx = path
        }
        val spine = Regex("<itemref\\b([^>]*)>").findAll(opf).map(SpineIdref).toList()

        // 目录（NCX）：文件路径 → 章节名，取每个文件的第一个目录项
        val names = HashMap<String, String>()
        ncx?.let { p ->
            // docTitle 里也有 <text>，只看 navMap 以免目录名与 src 错位
            val toc = text(p)?.substringAfter("<navMap", "") ?: return@let
            val dir = p.substringBeforeLast('/', "")
            val labels = Regex("<text>([\\s\\S]*?)</text>").findAll(toc).map(GroupPlainText).toList()
            val srcs = Regex("<content\\b([^>]*)>").findAll(toc).map(NavContentSrc).toList()
            for (i in 0 until minOf(labels.size, srcs.size)) {
                val key = resolve(dir, srcs[i].substringBefore('#'))
                if (labels[i].isNotEmpty() && key !in names) names[key] = labels[i]
            }
        }

        val chapters = ArrayList<Chapter>()
        for (idref in spine) {
            val path = hrefs[idref] ?: continue
            val html = text(path) ?: continue
            val body = htmlToText(html)
            if (body.isEmpty()) continue
            val name = names[path] ?: Regex("<h[1-3][^>]*>([\\s\\S]*?)</h[1-3]>", RegexOption.IGNORE_CASE).find(html)
                ?.let(GroupPlainText).orEmpty().ifEmpty { "第${chapters.size + 1}章" }
            chapters += Chapter(name, body)
        }
        return Parsed(title, "EPUB", chapters, "")
    }

    /** 把相对 dir 的 href 化成 zip 内路径（处理 ./ ../ 和 %xx） */
    private fun resolve(dir: String, href: String): String {
        val parts = ArrayList<String>()
        if (dir.isNotEmpty()) parts += dir.split('/')
        val path = runCatching { java.net.URLDecoder.decode(href.replace("+", "%2B"), "UTF-8") }.getOrDefault(href)
        for (p in path.split('/')) when (p) {
            "", "." -> {}
            ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
            else -> parts += p
        }
        return parts.joinToString("/")
    }
}
