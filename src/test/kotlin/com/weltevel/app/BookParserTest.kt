/*
 * Feeds BookParser.parse byte arrays named like files and checks the format, title, chapters and
 * warning it returns, as well as the ImportException it throws for input it refuses. The cases
 * cover plain text with or without chapter headings, HTML with entities, Markdown, an EPUB built
 * in memory, the JSON that LocalBooks exports, and empty or unsupported files. The format is
 * judged from the content as well as the name: a .txt file that starts with PK stays TXT.
 */
package com.weltevel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BookParserTest {
    private fun names(b: BookParser.Parsed) = b.chapters.map { it.name }

    @Test
    fun txtSplitsAtChapterHeadingsAndFallsBackToGb18030() {
        // The bytes are GB18030, so parse must see that they are not UTF-8; text before the first
        // heading becomes a chapter named 前言, and the full-width spaces around 第十二回 再会 are cut
        // from the name.
        val b = BookParser.parse("我的书.txt", "序言\n第一章 开端\n甲\n\n　第十二回 再会　\n乙".toByteArray(charset("GB18030")))
        assertEquals("我的书", b.title); assertEquals("TXT", b.format)
        assertEquals("TXT", BookParser.parse("pk.txt", "PK赛 开幕\n正文".toByteArray()).format)   // not a zip
        assertEquals(listOf("前言", "第一章 开端", "第十二回 再会"), names(b))
        assertEquals("乙", b.chapters[2].text)
        assertEquals("", b.warning)

        // 5000 lines with no heading are cut into numbered parts; this input gives three parts,
        // 第1段 to 第3段, and sets a warning.
        val long = BookParser.parse("长", "一行字\n".repeat(5000).toByteArray())
        assertEquals(listOf("第1段", "第2段", "第3段"), names(long))
        assertTrue(long.warning.isNotEmpty())
    }

    @Test
    fun htmlAndMarkdownGiveText() {
        // The title comes from the title element with &amp; decoded, the style and script contents
        // are dropped, the h1 becomes the chapter name, and decimal, hex and named entities in the
        // body are decoded.
        val h = BookParser.parse("p.html", ("<html><head><title>书&amp;名</title><style>x{}</style></head>" +
                "<body><h1>第一章 起</h1><p>你&#22909;&#x4E16;&lt;界&gt;&hellip;</p><script>y()</script></body></html>").toByteArray())
        assertEquals("书&名", h.title); assertEquals("HTML", h.format)
        assertEquals(listOf(BookParser.Chapter("第一章 起", "你好世<界>…")), h.chapters)

        // Markdown headings become chapters, a link keeps only its text, and the list dash and
        // backticks are removed.
        val m = BookParser.parse("n.md", "# 第一章 甲\n- [链接](http://x)\n## 第二章 乙\n`码`".toByteArray())
        assertEquals("MD", m.format)
        assertEquals(listOf(BookParser.Chapter("第一章 甲", "链接"), BookParser.Chapter("第二章 乙", "码")), m.chapters)
    }

    @Test
    fun epubFollowsSpineAndTableOfContents() {
        val out = ByteArrayOutputStream()
        // A minimal EPUB: container.xml points to the OPF, whose spine lists b before a, and the
        // NCX names only b's file.
        ZipOutputStream(out).use { z ->
            fun put(n: String, s: String) { z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray()); z.closeEntry() }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", "<container><rootfiles><rootfile full-path='OEBPS/content.opf'/></rootfiles></container>")
            put("OEBPS/content.opf", "<package><metadata><dc:title>电子书</dc:title></metadata><manifest>" +
                    "<item id='a' href='Text/a.xhtml' media-type='application/xhtml+xml'/>" +
                    "<item id='b' href='Text/b%20c.xhtml' media-type='application/xhtml+xml'/>" +
                    "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/>" +
                    "</manifest><spine toc='ncx'><itemref idref='b'/><itemref idref='a'/></spine></package>")
            put("OEBPS/toc.ncx", "<ncx><docTitle><text>电子书</text></docTitle><navMap>" +
                    "<navPoint><navLabel><text>甲 &amp; 乙</text></navLabel><content src='Text/b%20c.xhtml#p1'/></navPoint>" +
                    "</navMap></ncx>")
            put("OEBPS/Text/a.xhtml", "<html><body><h2>后一章</h2><p>二</p></body></html>")
            put("OEBPS/Text/b c.xhtml", "<html><body><p>一</p></body></html>")
        }
        val b = BookParser.parse("x.epub", out.toByteArray())
        assertEquals("电子书", b.title); assertEquals("EPUB", b.format)
        // Chapters follow spine order. b takes its NCX label, with &amp; decoded; a has no TOC
        // entry, so it is named from its h2, which also stays in its text.
        assertEquals(listOf(BookParser.Chapter("甲 & 乙", "一"), BookParser.Chapter("后一章", "后一章\n二")), b.chapters)
    }

    @Test
    fun exportedBookImportsAgain() {
        val ctx = RuntimeEnvironment.getApplication()
        // An import then export through LocalBooks must parse back to the same title and chapters,
        // with the quotes kept.
        val m = LocalBooks.import(ctx, "旧书.txt", "第一章 甲\n\"一\"\n第二章 乙\n二".toByteArray())
        val json = LocalBooks.exportJson(ctx, m.id)!!
        val b = BookParser.parse("导出.json", json.toByteArray())
        assertEquals("旧书", b.title)
        assertEquals(listOf(BookParser.Chapter("第一章 甲", "\"一\""), BookParser.Chapter("第二章 乙", "二")), b.chapters)
    }

    @Test
    fun unreadableOrEmptyFilesAreRefused() {
        // A zip holding a single empty entry and no container, used as the bad .epub.
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("a")); z.closeEntry() } }
        // Each input must throw ImportException with a non-blank message: empty, whitespace only,
        // a MOBI header, binary bytes, broken JSON and the bare zip.
        for ((name, bytes) in listOf("a.txt" to ByteArray(0), "a.txt" to "  \n".toByteArray(),
                "a.mobi" to "BOOKMOBI".toByteArray(), "a.bin" to byteArrayOf(1, 0, 2), "a.json" to "{".toByteArray(),
                "a.epub" to zip.toByteArray())) {
            try { BookParser.parse(name, bytes); fail(name) }
            catch (e: BookParser.ImportException) { assertTrue(e.message!!.isNotBlank()) }
        }
    }
}
