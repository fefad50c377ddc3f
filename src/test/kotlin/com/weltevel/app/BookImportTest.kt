/*
 * Checks two import paths that send file content back to a page: MainActivity importing picked
 * books into the local shelf, and AiActivity reading a picked document as text. Results come back
 * as evaluated JavaScript. awaitJs idles the main looper until the last script contains a marker,
 * and arg decodes the single JSON-string argument of that call. The WebViews are read from private
 * fields by reflection, so the field names webView and web must match the activities.
 */
package com.weltevel.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookImportTest {
    /**
     * Writes the bytes into the cache directory and returns a file Uri that the activities read as
     * a picked document.
     */
    private fun file(a: Activity, name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(a.cacheDir, name).apply { writeBytes(bytes) })

    /** 等后台线程把结果推回页面：推到的最后一段 JS 含 marker 为止 */
    private fun awaitJs(web: WebView, marker: String): String {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(web).lastEvaluatedJavascript ?: ""
            if (js.contains(marker)) return js
            Thread.sleep(20)
        }
        throw AssertionError("no $marker")
    }

    private fun webOf(a: Activity, field: String) =
        a.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(a) as WebView

    /** 推给页面回调的那个 JSON 字符串参数 */
    private fun arg(js: String) =
        JSONObject(JSONTokener(js.substring(js.indexOf("(\"") + 1, js.lastIndexOf(')'))).nextValue() as String)

    @Test
    fun importsPickedBooksAndOpensOne() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = webOf(a, "webView")
        val good = file(a, "good.txt", "第一章 开端\n甲乙\n第二章 发展\n丙丁".toByteArray())
        val bad = file(a, "bad.txt", "%PDF-1.4\n".toByteArray())
        // Two picks arrive as ClipData, the good file first and the bad one second; the bad file
        // starts with a PDF header, so the summary must show one success and one failure that
        // mentions PDF.
        val data = Intent().apply { clipData = ClipData.newRawUri("", good).apply { addItem(ClipData.Item(bad)) } }
        // onActivityResult is private, so it is called by reflection with request code 1007, the
        // code this test expects MainActivity to treat as a book pick.
        a.javaClass.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(a, 1007, Activity.RESULT_OK, data)

        val sum = arg(awaitJs(web, "__onBooksImported"))
        assertEquals(1, sum.getInt("success")); assertEquals(1, sum.getInt("failed"))
        assertTrue(sum.getJSONArray("fail").getJSONObject(0).getString("msg").contains("PDF"))

        val bridge = shadowOf(web).getJavascriptInterface("WelteVel") as JsBridge
        val books = JSONObject(bridge.getLocalBooks()).getJSONArray("books")
        assertEquals(1, books.length())
        // The two chapter headings in good.txt give two chapters, and the same split is returned
        // when the book is opened.
        assertEquals(2, books.getJSONObject(0).getInt("chapters"))
        bridge.openLocalBook(books.getJSONObject(0).getString("id"))
        val book = arg(awaitJs(web, "__applyLocalBook"))
        val ch = book.getJSONArray("chapters")
        assertEquals("第二章 发展", ch.getJSONObject(1).getString("name"))
        assertEquals("丙丁", ch.getJSONObject(1).getString("text"))
    }

    @Test
    fun aiPickFileSendsItsText() {
        val a = Robolectric.buildActivity(AiActivity::class.java).setup().get()
        val web = webOf(a, "web")
        val bridge = shadowOf(web).getJavascriptInterface("AiBridge")
        bridge.javaClass.getMethod("pickFile").invoke(bridge)
        shadowOf(Looper.getMainLooper()).idle()
        val req = shadowOf(a).nextStartedActivityForResult
        val uri = file(a, "note.md", "# 标题\n\n**正文**一句".toByteArray())
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        val js = awaitJs(web, "onFilePicked")
        // The Markdown heading mark and the bold markers are stripped and the text ends in a blank
        // line; the arguments are text, file name and format MD.
        assertTrue(js, js.contains("(\"标题\\n\\n正文一句\\n\\n\",\"note.md\",\"MD\")"))
    }
}
