/*
 * Drives MainActivity's WelteVel bridge and PdfViewerActivity under Robolectric to check camera
 * scanning, decoding a QR code from a picked image, the download list with its open and delete
 * actions, and PDF paging with drag and pinch. Each test uses the activity built in start() and
 * calls the same JsBridge object the page calls. Results are read back from shadows: started
 * intents, the last evaluated JavaScript, toasts, the clipboard and DownloadManager requests.
 * Activity results follow a fixed order: trigger the launch, take the started intent, then feed a
 * result for that intent through receiveResult.
 */
package com.weltevel.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The scanner, QR from an image, downloads, PDF viewer. LEGACY graphics keep
 * real pixels (image-backed bitmaps) and, unlike NATIVE, need no native library, so Arm runs too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class DevicesTest {
    /**
     * Temporary directory for the PNGs, PDFs and download destinations; JUnit deletes it after
     * each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var act: MainActivity
    private lateinit var web: WebView
    private lateinit var bridge: JsBridge

    /**
     * Builds and resumes a fresh MainActivity for each test. The content view's first child is the
     * WebView, and the bridge is the interface registered on it under WelteVel.
     */
    @Before fun start() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(web).getJavascriptInterface("WelteVel") as JsBridge
    }

    /**
     * Runs every task queued on the main looper, so posted work such as the launch after the
     * permission dialog happens before the test looks for it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * True when the last script run on the WebView passes this text to the page's scan callback.
     * JSONObject.quote quotes and escapes the expected literal the same way the bridge must write
     * it.
     */
    private fun scanPushed(text: String) =
        shadowOf(web).lastEvaluatedJavascript.contains("window.__onScanResult(${JSONObject.quote(text)})")

    /**
     * Without the camera permission the scanner first shows a dialog. Clicking its positive button
     * starts ScanCaptureActivity for a result, and that result's SCAN_RESULT extra must then reach
     * the page.
     */
    @Test fun scanCopyAndOpenOutside() {
        val url = "https://example.com/s?id=7"
        bridge.openScanner()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val scan = shadowOf(act).nextStartedActivityForResult
        assertEquals(ScanCaptureActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", url))
        assertTrue(scanPushed(url))

        // The scanned text can be copied to the clipboard and opened outside the app; opening goes
        // through a chooser that wraps a view intent for the URL.
        bridge.copyText(url)
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, cm.primaryClip!!.getItemAt(0).text.toString())
        bridge.openExternal(url)
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse(url), (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.data)

        // With the permission granted no dialog is shown; a cancelled scan gives the toast.
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        bridge.openScanner()
        val again = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Writes the bitmap as a lossless PNG into the temp folder and returns the file, so the picker
     * result can point at a real file URI.
     */
    private fun png(name: String, bmp: Bitmap) =
        File(tmp.root, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /**
     * Asks the bridge to pick an image, checks that the activity used request code 1009, and
     * answers with the file's URI as if the user had chosen it.
     */
    private fun pickImage(f: File) {
        bridge.pickQrImage()
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(1009, pick.requestCode)
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /**
     * A real QR matrix is rendered to pixels and decoded back through the picker path; a plain
     * white image must instead give the not-found toast.
     */
    @Test fun qrCodeFromImage() {
        val text = "https://example.com/qr"
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Pixels are indexed row by row. For example, it=241 maps to column 241 % 240 = 1 and row
        // 241 / 240 = 1, so each cell of the 240×240 matrix becomes one black or white pixel.
        val px = IntArray(240 * 240) { if (m[it % 240, it / 240]) Color.BLACK else Color.WHITE }
        pickImage(png("qr.png", Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888)))
        assertTrue(scanPushed(text))

        val blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        pickImage(png("blank.png", blank))
        assertEquals("这张图片里没识别到二维码，请换一张更清晰、更正的图片", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Downloads are enqueued through the shadowed DownloadManager, then listed, opened and deleted
     * by id through the bridge; the ids are passed to the bridge as strings.
     */
    @Test fun listOpenDeleteDownloads() {
        val dm = act.getSystemService(DownloadManager::class.java)!!
        fun add(name: String) = dm.enqueue(DownloadManager.Request(Uri.parse("https://example.com/$name"))
            .setTitle(name).setDestinationUri(Uri.fromFile(File(tmp.root, name)))).toString()
        val pdf = add("report.pdf")
        val mp3 = add("song.mp3")
        val list = JSONArray(bridge.listDownloads())
        // Each entry's kind follows its file type: the .pdf is listed as pdf and the .mp3 as
        // audio, in enqueue order.
        assertEquals(listOf("report.pdf:pdf", "song.mp3:audio"),
            (0 until list.length()).map { list.getJSONObject(it).let { o -> o.getString("name") + ":" + o.getString("kind") } })

        // The PDF opens in the app's own viewer with its file URI. The mp3 is marked successful
        // before it is handed to another app.
        assertTrue(bridge.openDownload(pdf))
        val viewer = shadowOf(act).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(Uri.fromFile(File(tmp.root, "report.pdf")), viewer.data)
        shadowOf(shadowOf(dm).getRequest(mp3.toLong())).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        assertTrue(bridge.openDownload(mp3))
        val view = shadowOf(act).nextStartedActivity
        // another app gets the finished download as a content URI, not its file path
        assertEquals(Intent.ACTION_VIEW to Uri.parse("content://downloads/all_downloads/$mp3"), view.action to view.data)

        // After deletion only the PDF remains in the list, and both opening and deleting the
        // removed id return false.
        assertTrue(bridge.deleteDownload(mp3))
        assertEquals(1, JSONArray(bridge.listDownloads()).length())
        assertFalse(bridge.openDownload(mp3))
        assertFalse(bridge.deleteDownload(mp3))
    }

    /**
     * A minimal two-page PDF. Page 1 inherits the 612×792 MediaBox from the Pages node, and page 2
     * sets its own 300×400 box.
     */
    private val pdfBytes = """%PDF-1.4
1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj
3 0 obj << /Type /Page /Parent 2 0 R >> endobj
4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj
trailer << /Root 1 0 R >>
%%EOF
""".toByteArray()

    /**
     * Starts PdfViewerActivity on the given URI (null is allowed, for the error case) and returns
     * its root LinearLayout. Child 0 holds the title, child 1 the page area, and child 2 the
     * paging bar.
     */
    private fun viewer(data: Uri?): LinearLayout {
        val i = Intent(act, PdfViewerActivity::class.java).setData(data)
        val v = Robolectric.buildActivity(PdfViewerActivity::class.java, i).setup().get()
        return v.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
    }

    /**
     * Sends one touch event with one pointer per x value. Pointer ids are 0, 1, … and every
     * pointer sits at y=400, so only horizontal distances change between events.
     */
    private fun touch(img: ImageView, action: Int, vararg xs: Float) {
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 400f; pressure = 1f; size = 1f } }
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * Reads the ImageView's 3×3 image matrix into nine floats, indexed by the Matrix.M* constants.
     */
    private fun values(img: ImageView) = FloatArray(9).also { img.imageMatrix.getValues(it) }

    @Test fun pdfPagesDragAndPinch() {
        val root = viewer(Uri.fromFile(File(tmp.root, "report.pdf").apply { writeBytes(pdfBytes) }))
        val title = (root.getChildAt(0) as ViewGroup).getChildAt(1) as TextView
        val img = (root.getChildAt(1) as ViewGroup).getChildAt(1) as ImageView
        val bar = root.getChildAt(2) as ViewGroup
        val label = bar.getChildAt(1) as TextView
        assertEquals("report.pdf" to "1 / 2", title.text.toString() to label.text.toString())
        // Both page widths fit the same factor of about 1.6: 612 × 1.6 ≈ 979, and later 300 × 1.6
        // = 480. So page 2 renders at its own MediaBox, not the inherited one.
        assertEquals(979, (img.drawable as BitmapDrawable).bitmap.width)
        // The page area spans the full width of the viewer.
        assertEquals(root.width, root.getChildAt(1).width)

        val m0 = values(img)
        touch(img, MotionEvent.ACTION_DOWN, 100f)
        touch(img, MotionEvent.ACTION_MOVE, 150f)
        val m1 = values(img)
        // One finger moved from x=100 to x=150 shifts the translation by exactly 50.
        assertEquals(50f, m1[Matrix.MTRANS_X] - m0[Matrix.MTRANS_X], 0.01f)
        // The second finger goes down as pointer index 1, which is encoded into the action's
        // pointer-index bits.
        touch(img, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f, 500f)
        touch(img, MotionEvent.ACTION_MOVE, 150f, 550f)
        touch(img, MotionEvent.ACTION_MOVE, 100f, 600f)
        val m2 = values(img)
        // The span between the fingers goes 300, 400, 500. The asserted 1.25 is 500/400, the
        // change over the last move, not 500/300 measured from where the fingers landed.
        assertEquals(1.25f, m2[Matrix.MSCALE_X] / m1[Matrix.MSCALE_X], 0.01f)

        // In the bar, child 2 moves forward, child 0 moves back and child 1 is the label. Pressing
        // forward on the last page leaves it at 2 / 2.
        bar.getChildAt(2).performClick()
        assertEquals("2 / 2", label.text.toString())
        assertEquals(480, (img.drawable as BitmapDrawable).bitmap.width)
        // Turning the page keeps the same zoom and offset matrix.
        assertTrue(m2.contentEquals(values(img)))
        bar.getChildAt(2).performClick()
        assertEquals("2 / 2", label.text.toString())
        bar.getChildAt(0).performClick()
        assertEquals("1 / 2", label.text.toString())
    }

    @Test fun pdfViewerErrors() {
        // In error cases the page area's first child is a message view. Null data gives a fixed
        // message; a file that is not a PDF gives a message starting with the failure prefix.
        val empty = { r: LinearLayout -> ((r.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString() }
        assertEquals("没有找到 PDF 文件", empty(viewer(null)))
        val bad = File(tmp.root, "bad.pdf").apply { writeText("not a pdf") }
        assertTrue(empty(viewer(Uri.fromFile(bad))).startsWith("打开 PDF 失败："))
    }
}
