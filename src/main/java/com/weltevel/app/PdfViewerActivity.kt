/*
 * Displays a PDF from the launching intent's URI without a WebView: onCreate builds the whole view
 * tree in code, then openPdf opens a read-only file descriptor and a PdfRenderer that stay in
 * fields until onDestroy closes them. renderPage draws page curPage into a new bitmap at 1.6 times
 * page size and hands it to an ImageView in MATRIX scale mode. One shared Matrix holds all
 * positioning: fitToScreen sets it once, and drags in onTouch and pinches in ScaleListener add
 * onto it with post operations, so later pages keep the current zoom and pan.
 */
package com.weltevel.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import kotlin.math.min

/**
 * 原生 PDF 查看器：用系统 PdfRenderer 把每页渲染成 Bitmap，显示在 ImageView
 * 里，支持双指缩放 / 拖动平移和翻页。不依赖 WebView。
 */
class PdfViewerActivity : AppCompatActivity() {

    private lateinit var imageView: ImageView
    private lateinit var emptyTv: TextView
    private lateinit var titleTv: TextView
    private lateinit var pageTv: TextView

    /**
     * Both stay null until openPdf gets that far; renderPage returns early while renderer is null,
     * and onDestroy closes whichever was set.
     */
    private var renderer: PdfRenderer? = null
    private var fd: ParcelFileDescriptor? = null
    private var pageCount = 0
    /**
     * Zero-based index of the shown page; the label adds one, so index 0 of 12 pages reads 1 / 12.
     */
    private var curPage = 0

    /**
     * Cumulative image transform shared by fitToScreen, dragging and pinching; it is reset only in
     * the first fit and is post-multiplied after that.
     */
    private val matrix = Matrix()
    /**
     * Set on the first fit, so later renderPage calls leave the matrix, and with it the user's
     * zoom and offset, unchanged.
     */
    private var fitted = false

    // 手势：PointF 跟踪拖动 + ScaleGestureDetector 缩放
    private val scaleDetector by lazy { ScaleGestureDetector(this, ScaleListener()) }
    /**
     * Last touch position of a drag; each move translates by the distance from this point and then
     * overwrites it.
     */
    private val lastPoint = PointF()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val backBtn = TextView(this).apply {
            text = "‹"; textSize = 26f; setTextColor(0xFFEEEEEE.toInt())
            setPadding(24, 8, 24, 8); setOnClickListener { finish() }
        }
        titleTv = TextView(this).apply {
            textSize = 14f; setTextColor(0xFFEEEEEE.toInt()); maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val topBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(0xFF333333.toInt()); gravity = Gravity.CENTER_VERTICAL
            addView(backBtn); addView(titleTv)
        }

        emptyTv = TextView(this).apply {
            text = "正在打开…"; textSize = 14f; setTextColor(0xFFAAAAAA.toInt())
            gravity = Gravity.CENTER
        }

        imageView = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.MATRIX
            visibility = View.GONE
            // The handler returns true for every event, so the view keeps receiving the whole
            // gesture.
            setOnTouchListener { v, e -> onTouch(v, e) }
        }

        // 底部翻页栏
        val prevBtn = TextView(this).apply {
            text = "‹ 上一页"; textSize = 14f; setTextColor(0xFFEEEEEE.toInt())
            setPadding(28, 18, 28, 18)
            setOnClickListener {
                if (curPage > 0) { curPage--; renderPage() }
            }
        }
        pageTv = TextView(this).apply {
            textSize = 13f; setTextColor(0xFFEEEEEE.toInt())
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            gravity = Gravity.CENTER
        }
        val nextBtn = TextView(this).apply {
            text = "下一页 ›"; textSize = 14f; setTextColor(0xFFEEEEEE.toInt())
            setPadding(28, 18, 28, 18)
            setOnClickListener {
                if (curPage < pageCount - 1) { curPage++; renderPage() }
            }
        }
        val bottomBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(0xFF333333.toInt()); gravity = Gravity.CENTER_VERTICAL
            addView(prevBtn); addView(pageTv); addView(nextBtn)
        }

        val content = FrameLayout(this).apply {
            setBackgroundColor(0xFF2B2B2B.toInt())
            addView(emptyTv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(imageView)
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(topBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Full width, and zero height with weight 1, let the content area take all the space left
            // between the two bars.
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bottomBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(root)

        val uri = intent.data
        if (uri == null) {
            emptyTv.text = "没有找到 PDF 文件"
        } else {
            // An explicit title extra wins; otherwise the name is cut from the URI.
            titleTv.text = intent.getStringExtra("title") ?: safeName(uri)
            openPdf(uri)
        }
    }

    /**
     * Keeps the text after the last slash and drops any query, so a URI ending in /report.pdf?x=1
     * gives report.pdf; a URI ending in a slash gives blank text, which falls back to the default
     * label.
     */
    private fun safeName(uri: Uri): String =
        uri.toString().substringAfterLast('/').substringBefore('?').ifBlank { "PDF 文档" }

    /** URI → ParcelFileDescriptor → PdfRenderer */
    private fun openPdf(uri: Uri) {
        try {
            // A null descriptor is turned into an exception so the catch below reports it like any
            // other open failure.
            val f = contentResolver.openFileDescriptor(uri, "r") ?: throw Exception("无法读取文件")
            fd = f
            val r = PdfRenderer(f)
            renderer = r
            pageCount = r.pageCount
            // With no pages the image stays hidden and this message replaces the loading text.
            if (pageCount <= 0) {
                emptyTv.text = "PDF 没有可显示的页面"
                return
            }
            emptyTv.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            renderPage()
        } catch (e: Exception) {
            // Any failure while opening the descriptor or building the renderer ends here and is
            // shown in place of the loading text.
            emptyTv.text = "打开 PDF 失败：${e.message}\n文件可能已损坏或格式不支持"
        }
    }

    private fun renderPage() {
        val r = renderer ?: return
        if (curPage !in 0 until pageCount) return
        try {
            val page = r.openPage(curPage)
            // 按 1.6× 清晰度渲染
            val scale = 1.6f
            // Page sizes are in points; a 612 × 792 page becomes a 979 × 1267 bitmap after
            // truncation.
            val w = (page.width * scale).toInt()
            val h = (page.height * scale).toInt()
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // 白底
            bmp.eraseColor(Color.WHITE)
            // Null clip and transform let the renderer scale the page to fill the whole bitmap.
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // Closed before any later openPage, since PdfRenderer keeps only one page open at a
            // time.
            page.close()

            imageView.setImageBitmap(bmp)
            // Only the first call changes the matrix; later pages keep the current one.
            fitToScreen(bmp.width, bmp.height)
            pageTv.text = "${curPage + 1} / $pageCount"
        } catch (e: Exception) {
            Toast.makeText(this, "渲染失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /** 首次显示：居中 + 适合屏幕 */
    private fun fitToScreen(bmpW: Int, bmpH: Int) {
        if (fitted) return
        fitted = true
        // Before layout the view reports zero size, so the screen width and half the screen height
        // are used instead.
        val vw = if (imageView.width > 0) imageView.width else resources.displayMetrics.widthPixels
        val vh = if (imageView.height > 0) imageView.height else resources.displayMetrics.heightPixels / 2
        // 按宽、高中较小的比例整页放下，略留边距
        val scale = min(vw.toFloat() / bmpW, vh.toFloat() / bmpH) * 0.98f
        matrix.reset()
        matrix.postScale(scale, scale)
        // Centres the scaled image; with the numbers above, tx ≈ 10.8 and ty ≈ 115.2 pixels.
        val tx = (vw - bmpW * scale) / 2f
        val ty = (vh - bmpH * scale) / 2f
        matrix.postTranslate(tx, ty)
        imageView.imageMatrix = matrix
    }

    private fun onTouch(v: View, e: MotionEvent): Boolean {
        // Every event goes to the scale detector first so it can track pinches while this method
        // also handles drags.
        scaleDetector.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastPoint.set(e.x, e.y)
            // The drag goes on from a finger still down, so a lifted one leaves no stale point.
            MotionEvent.ACTION_POINTER_UP -> {
                val k = if (e.actionIndex == 0) 1 else 0
                lastPoint.set(e.getX(k), e.getY(k))
            }
            MotionEvent.ACTION_MOVE -> {
                // During a pinch, moves are left to ScaleListener, so a single move does not both
                // translate and scale the image.
                if (scaleDetector.isInProgress) {
                    // 缩放中 ScaleListener 已接管
                } else {
                    val dx = e.x - lastPoint.x
                    val dy = e.y - lastPoint.y
                    matrix.postTranslate(dx, dy)
                    imageView.imageMatrix = matrix
                    lastPoint.set(e.x, e.y)
                }
            }
        }
        return true
    }

    /**
     * Each onScale call applies the incremental factor around the fingers' focus point, so a
     * factor of 1.1 enlarges the image by 10 percent about that point; returning true makes the
     * detector measure the next factor from this event.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val s = detector.scaleFactor
            matrix.postScale(s, s, detector.focusX, detector.focusY)
            imageView.imageMatrix = matrix
            return true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The renderer is closed before the descriptor it reads from, and each close has its own
        // try so one failure does not skip the other.
        try { renderer?.close() } catch (_: Exception) {}
        try { fd?.close() } catch (_: Exception) {}
    }
}
