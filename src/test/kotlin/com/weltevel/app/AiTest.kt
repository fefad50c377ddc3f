/*
 * Drives AiActivity's JavaScript bridge directly under Robolectric and checks what the activity
 * sends back to its page as evaluated scripts. Each test gets a fresh activity in start, takes its
 * WebView as the first child of the content view, and fetches the object registered as AiBridge.
 * The pump helper runs the main looper one task at a time, records each newly evaluated script in
 * seen, and can return the arguments of the first call to a named window.AI callback; await wraps
 * it with a 15-second limit. Tests that need a live endpoint start a local HttpServer through
 * serve, which stop shuts down after each test.
 */
package com.weltevel.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The AI screen through the bridge its page calls; chat runs against the stand-in (stubs/StandIns.java). */
@RunWith(RobolectricTestRunner::class)
class AiTest {
    private lateinit var act: AiActivity
    private lateinit var web: WebView
    private lateinit var ai: AiActivity.AiBridge
    /**
     * Every new script pump has recorded during the test, in order; the streaming test decodes its
     * onChunk calls from here, and pump's failure message prints it.
     */
    private val seen = ArrayList<String>()
    /**
     * The script pump recorded last; pump compares against it by reference, not by text.
     */
    private var last: String? = null
    /**
     * Set only by serve, so in tests that never call serve it stays null and stop does nothing.
     */
    private var server: HttpServer? = null

    @Before fun start() {
        act = Robolectric.buildActivity(AiActivity::class.java).setup().get()
        // The WebView is found by position, as child 0 of android.R.id.content, so the activity
        // must keep it there.
        web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        ai = shadowOf(web).getJavascriptInterface("AiBridge") as AiActivity.AiBridge
    }

    @After fun stop() { server?.stop(0) }

    /**
     * Config JSON with the preset fixed to custom; the bridge takes it as a string.
     */
    private fun cfg(base: String, key: String, model: String) = JSONObject()
        .put("preset", "custom").put("baseUrl", base).put("apiKey", key).put("model", model).toString()

    /**
     * A one-message conversation in role/content form, passed to chat and chatStream as a JSON
     * string.
     */
    private fun ask(text: String) = JSONArray().put(JSONObject().put("role", "user").put("content", text)).toString()

    /** Runs the main looper task by task, keeping each script sent to the page. */
    private fun pump(ms: Long, fn: String? = null): JSONArray? {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // An idle looper means the work is on other threads, so the loop sleeps 5 ms and polls
            // again; otherwise it runs just one task, so each script can be read before the next
            // one replaces lastEvaluatedJavascript.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val s = shadowOf(web).lastEvaluatedJavascript
            if (s != null && s !== last) {
                last = s; seen.add(s)
                // The match is a substring test, so pump returns on the first script that calls
                // AI.fn, and any scripts after it wait for the next pump.
                if (fn != null && "AI.$fn(" in s) return args(s, fn)
            }
        }
        // Without fn, pump runs for the full ms and returns null; with fn, running out of time
        // fails the test and lists every script seen.
        if (fn != null) fail("no $fn in $seen")
        return null
    }

    private fun await(fn: String) = pump(15000, fn)!!

    /**
     * A script such as window.AI.onDone("text","") becomes the array ["text",""]: the text after
     * the opening parenthesis is kept, its last character (the closing parenthesis) is dropped,
     * and brackets are added, so the script must end with the call.
     */
    private fun args(s: String, fn: String) = JSONArray("[" + s.substringAfter("window.AI.$fn(").dropLast(1) + "]")

    private fun serve(h: (HttpExchange) -> Unit): String {
        // Port 0 makes the system pick a free port, which the returned URL then reads back.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only the chat-completions path has a handler, and ex.use closes the exchange when the
        // handler returns, which ends the response.
        s.createContext("/v1/chat/completions") { ex -> ex.use { h(it) } }
        s.start()
        server = s
        // The base ends in /v1, so requests reach the handler only when /chat/completions is
        // appended to it.
        return "http://127.0.0.1:${s.address.port}/v1"
    }

    /**
     * Saving a config must round-trip every field through config(), while the prefs file
     * ai_config_v1.xml keeps the apiKey entry and the base URL but neither the key's sk- prefix
     * nor its non-ASCII part.
     */
    @Test fun settingsSavedKeyEncryptedAndReadBack() {
        ai.saveConfig(cfg("https://api.example.com/v1", "sk-秘密-123", "m1"))
        val c = JSONObject(ai.config())
        assertEquals("custom", c.getString("preset"))
        assertEquals("https://api.example.com/v1", c.getString("baseUrl"))
        assertEquals("m1", c.getString("model"))
        assertEquals("sk-秘密-123", c.getString("apiKey"))
        val file = File(act.applicationInfo.dataDir, "shared_prefs/ai_config_v1.xml")
        val end = System.currentTimeMillis() + 5000 // apply() writes the file on a worker thread
        // Polls until the file exists, names apiKey and ends with its closing map tag, failing
        // once 5 seconds have passed.
        while (!(file.exists() && "apiKey" in file.readText() && "</map>" in file.readText())) {
            assertTrue(System.currentTimeMillis() < end); Thread.sleep(20)
        }
        val xml = file.readText()
        assertTrue(xml, "name=\"apiKey\"" in xml && "https://api.example.com/v1" in xml)
        assertFalse(xml, "sk-" in xml || "秘密" in xml)

        // A stored value that does not decrypt reads as blank; a blank key is stored blank.
        act.getSharedPreferences("ai_config_v1", Context.MODE_PRIVATE).edit().putString("apiKey", "c2stMTIz").commit()
        assertEquals("", JSONObject(ai.config()).getString("apiKey"))
        ai.saveConfig(cfg("https://api.example.com/v1", "", "m1"))
        assertEquals("", act.getSharedPreferences("ai_config_v1", Context.MODE_PRIVATE).getString("apiKey", null))
    }

    /**
     * A streamed reply must come as more than one onChunk, and the chunks joined must equal
     * onDone's first argument; the empty second argument means no error.
     */
    @Test fun streamedChatAgainstStandIn() {
        ai.saveConfig(cfg(STAND_IN, "sk-test", "stand-in"))
        ai.chatStream(ask("流式你好"))
        val done = await("onDone")
        assertEquals("", done.getString(1))
        assertTrue(done.getString(0), "流式你好" in done.getString(0))
        // Each recorded onChunk script is decoded, so this relies on pump reading every chunk
        // before the next one replaced it.
        val chunks = seen.filter { "AI.onChunk(" in it }.map { args(it, "onChunk").getString(0) }
        assertTrue(chunks.size > 1)
        assertEquals(done.getString(0), chunks.joinToString(""))
    }

    /**
     * The non-streamed path reports once through onReply, with the text first and the error text
     * second.
     */
    @Test fun wholeChatAgainstStandIn() {
        ai.saveConfig(cfg(STAND_IN, "sk-test", "stand-in"))
        ai.chat(ask("整段你好"))
        val reply = await("onReply")
        assertEquals("", reply.getString(1))
        assertTrue(reply.getString(0), "整段你好" in reply.getString(0))
    }

    /**
     * The server sends one SSE chunk, then waits on the latch for up to 5 seconds before it sends
     * the second chunk and [DONE]; stopGenerate is called in that gap, and nothing sent after it
     * may reach the page.
     */
    @Test fun stopEndsTheStreamSilently() {
        val more = CountDownLatch(1)
        val base = serve { ex ->
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            out.write("data: {\"choices\":[{\"delta\":{\"content\":\"一\"}}]}\n\n".toByteArray()); out.flush()
            more.await(5, TimeUnit.SECONDS)
            out.write("data: {\"choices\":[{\"delta\":{\"content\":\"二\"}}]}\n\ndata: [DONE]\n\n".toByteArray())
        }
        ai.saveConfig(cfg(base, "", "m"))
        ai.chatStream(ask("停"))
        assertEquals("一", await("onChunk").getString(0))
        ai.stopGenerate()
        // The latch is released only after the stop, so the server really sends the rest; the
        // 1.5-second pump that follows checks that none of it reaches the page.
        more.countDown()
        pump(1500)
        assertFalse(seen.toString(), seen.any { "AI.onDone(" in it || "\"二\"" in it })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun imagePickSendsCompressedJpeg() {
        val f = File(act.cacheDir, "photo.png")
        val bmp = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ai.pickImage()
        pump(100)
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        val a = await("onImagePicked")
        assertTrue(a.getString(0).startsWith("data:image/jpeg;base64,"))
        val jpeg = Base64.decode(a.getString(0).substringAfter(","), Base64.DEFAULT)
        assertEquals("photo.png", a.getString(1))
        // The third argument is the number of decoded JPEG bytes, not the length of the base64
        // text.
        assertEquals(jpeg.size, a.getInt(2))
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the image size is written into o; no pixels are
        // decoded.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, o)
        assertEquals(listOf(0xFF, 0xD8, 0xFF), jpeg.take(3).map { it.toInt() and 0xFF }) // JPEG start
        assertEquals(1200, o.outWidth) // scaled so the longer side is at most 1600 (LEGACY graphics: runs on Arm too)
    }

    /**
     * With RECORD_AUDIO granted, startVoice first reports listening and then starts the system
     * speech dialog; the recognised text comes back with its surrounding spaces trimmed.
     */
    @Test fun voiceFallsBackToSystemDialog() {
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ai.startVoice()
        assertEquals("listening", await("onVoiceState").getString(0))
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, req.intent.action)
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" 今天天气 ")))
        assertEquals("今天天气", await("onVoiceResult").getString(0))
    }

    /**
     * copyText puts the text on the clipboard and shows the 已复制 toast; close finishes the
     * activity.
     */
    @Test fun copyReplyAndClose() {
        ai.copyText("复制这段")
        pump(100)
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("复制这段", cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        ai.close()
        assertTrue(act.isFinishing)
    }

    /**
     * Each case saves a config, chats once and reads onReply's error argument: no base URL, no
     * model, plain HTTP to a public host, and a 401 from the local server, whose message must
     * match exactly.
     */
    @Test fun chatErrorsGiveTheirMessages() {
        fun error(cfg: String): String {
            ai.saveConfig(cfg)
            ai.chat(ask("你好"))
            return await("onReply").getString(1)
        }
        assertTrue(error(cfg("", "", "m")).startsWith("尚未配置接口地址"))
        assertTrue(error(cfg(STAND_IN, "", "")).startsWith("尚未配置模型名"))
        assertTrue(error(cfg("http://api.example.com/v1", "sk-1", "m")).contains("已拒绝通过公网明文 HTTP"))
        // The declared length of 12 is the byte length of "unauthorized", so the body is complete
        // when the exchange is closed.
        val base = serve { ex -> ex.sendResponseHeaders(401, 12); ex.responseBody.write("unauthorized".toByteArray()) }
        assertEquals("接口返回 401：API Key 无效或未填写", error(cfg(base, "", "m")))
    }

    private companion object {
        /**
         * A fixed local base URL on port 18080; nothing in this class starts a server on it,
         * unlike the URLs that serve returns.
         */
        const val STAND_IN = "http://127.0.0.1:18080/v1"
    }
}
