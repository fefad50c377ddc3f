/*
 * Stand-in, test runs only: Robolectric shadows for android.graphics.pdf.PdfRenderer and its Page,
 * because the platform renderer's native PDF library is not there under Robolectric. The shadow
 * reads the file behind the ParcelFileDescriptor, counts its page objects (/Type /Page, in file
 * order; objects packed in compressed object streams are not seen) and takes each page's size from
 * its /MediaBox, or else from the first /Pages node that has one. render draws a plain page:
 * white, with a grey frame at the page edge. No text or image of the PDF is drawn.
 * Registered in src/test/resources/robolectric.properties (shadows=...).
 */
package com.weltevel.app.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    @RealObject
    private lateinit var real: PdfRenderer

    /** Width and height in points of each page, in file order. */
    internal var pageSizes: List<Pair<Int, Int>> = emptyList()
    private var closed = false
    internal var pageOpen = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: the descriptor belongs to the caller, who closes it.
        val ch = FileInputStream(input.fileDescriptor).channel
        ch.position(0)
        val text = String(java.nio.channels.Channels.newInputStream(ch).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val objs = Regex("""\d+\s+\d+\s+obj\b(.*?)\bendobj""", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).map { it.groupValues[1] }.toList()
        val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        fun sizeOf(o: String): Pair<Int, Int>? = box.find(o)?.destructured?.let { (x0, y0, x1, y1) ->
            (x1.toFloat() - x0.toFloat()).toInt() to (y1.toFloat() - y0.toFloat()).toInt()
        }
        val inherited = objs.filter { Regex("""/Type\s*/Pages\b""").containsMatchIn(it) }
            .firstNotNullOfOrNull { sizeOf(it) }
        pageSizes = objs.filter { Regex("""/Type\s*/Page(?![A-Za-z])""").containsMatchIn(it) }
            .map { sizeOf(it) ?: inherited ?: throw IOException("page without /MediaBox") }
    }

    @Implementation
    protected fun getPageCount(): Int {
        check(!closed) { "Document already closed" }
        return pageSizes.size
    }

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(!closed) { "Document already closed" }
        // As on the platform, one page at a time: the shown page must be closed first.
        check(!pageOpen) { "Current page not closed" }
        require(index in pageSizes.indices) { "Invalid page index" }
        pageOpen = true
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Integer.TYPE, index)
        )
    }

    @Implementation
    protected fun close() {
        check(!closed) { "Document already closed" }
        closed = true
    }

    @Implementation
    protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {

    private var index = 0
    private lateinit var renderer: PdfRenderer
    private var width = 0
    private var height = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        this.renderer = renderer
        val size = Shadow.extract<ShadowPdfRenderer>(renderer).pageSizes[index]
        width = size.first
        height = size.second
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = width

    @Implementation
    protected fun getHeight(): Int = height

    /** Without a transform the page is stretched over the whole bitmap, as the platform does. */
    @Implementation
    protected fun render(dest: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val c = Canvas(dest)
        destClip?.let { c.clipRect(it) }
        if (transform != null) c.concat(transform)
        else c.scale(dest.width / width.toFloat(), dest.height / height.toFloat())
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), Paint().apply { color = Color.WHITE })
        c.drawRect(1f, 1f, width - 1f, height - 1f, Paint().apply {
            style = Paint.Style.STROKE; strokeWidth = 2f; color = Color.GRAY
        })
    }

    @Implementation
    protected fun close() {
        Shadow.extract<ShadowPdfRenderer>(renderer).pageOpen = false
    }

    @Implementation
    protected fun finalize() {}
}
