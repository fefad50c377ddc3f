/*
 * Hosts a full-screen WebView that loads a bundled chat page and gives it a native bridge for
 * chat, streamed replies, web and music search, image and document attachment, clipboard copy and
 * voice input. Page calls enter through AiBridge and go to AiAssistant, Android pickers or speech
 * services. Slow work runs on plain threads, and results return as calls to window.AI functions,
 * which evalJs posts to the UI thread. Picker and voice-dialog results come back in
 * onActivityResult, told apart by the request codes in the companion object. AiAssistant.cancel
 * runs on back and on destroy so a reply in progress is stopped.
 */
package com.weltevel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 对话秘书（独立 Activity）。WebView 渲染 ai.html；原生负责：
 *   · 把对话、搜索请求交给 AiAssistant（搜索在后台线程）
 *   · 语音输入 SpeechRecognizer（按钮触发）
 *   · 图片/文档文件选择 + 解析（后台线程）
 */
class AiActivity : AppCompatActivity() {

    /**
     * The one WebView is both the content view and the target of every result callback. It is
     * assigned in onCreate, before the page can call the bridge.
     */
    private lateinit var web: WebView
    /**
     * The live recognizer is kept so that a new voice session can destroy the old one and
     * onDestroy can release it. It is null until voice input first starts.
     */
    private var recognizer: SpeechRecognizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        Users.ensureInit(this)
        CryptoUtil.init(this)

        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
        }
        web.webViewClient = WebViewClient()
        // The page sees this object as window.AiBridge. Its methods run on a WebView background
        // thread, not the UI thread, so UI work inside them is posted with runOnUiThread and slow
        // work goes to new threads.
        web.addJavascriptInterface(AiBridge(), "AiBridge")
        web.setBackgroundColor(0xFFEEF1F6.toInt())
        setContentView(web)

        // The page is loaded last, so the bridge is already registered when its scripts run.
        web.loadUrl("file:///android_asset/ai.html")
    }

    /**
     * Callers may be on any thread. The call is posted to the UI thread because evaluateJavascript
     * must run there.
     */
    private fun evalJs(js: String) { runOnUiThread { web.evaluateJavascript(js, null) } }
    /**
     * arg is inserted as raw JavaScript, so callers pass strings through JSONObject.quote. The
     * guard makes the call do nothing if window.AI or the function is not defined yet. For
     * example, jsCall("onVoiceState", quote("done")) runs window.AI.onVoiceState("done").
     */
    private fun jsCall(fn: String, arg: String) {
        evalJs("if(window.AI&&window.AI.$fn)window.AI.$fn($arg)")
    }

    override fun onDestroy() {
        // Stops any reply still being generated before teardown. Destroying the recognizer is
        // wrapped in try so that a failure there cannot stop super.onDestroy from running.
        AiAssistant.cancel()
        try { recognizer?.destroy() } catch (_: Exception) {}
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back first aborts generation, then steps back through WebView history, and leaves the
        // activity only when there is no history left.
        AiAssistant.cancel()
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    // ---------- JS 桥 ----------
    inner class AiBridge {
        @JavascriptInterface fun presets(): String = AiAssistant.presetsJson()
        @JavascriptInterface fun config(): String = AiAssistant.configJson(this@AiActivity)
        /**
         * Malformed JSON from the page is ignored silently, and the saved config is left as it
         * was.
         */
        @JavascriptInterface fun saveConfig(json: String) {
            try { AiAssistant.saveConfig(this@AiActivity, JSONObject(json)) } catch (_: Exception) {}
        }

        @JavascriptInterface fun chat(messagesJson: String) {
            // An unparsable message list becomes an empty array, so no exception crosses the
            // bridge.
            val arr = try { JSONArray(messagesJson) } catch (_: Exception) { JSONArray() }
            // The callback goes through evalJs, so any thread may call it. A null error is sent as
            // an empty string, so onReply always gets two string arguments.
            AiAssistant.chat(this@AiActivity, arr) { reply, err ->
                evalJs("if(window.AI&&window.AI.onReply)window.AI.onReply(" +
                    JSONObject.quote(reply) + ("," + JSONObject.quote(err ?: "")) + ")")
            }
        }

        /** 流式问答：边生成边 onChunk 推送，结束 onDone，可被 stopGenerate 中止。 */
        @JavascriptInterface fun chatStream(messagesJson: String) {
            val arr = try { JSONArray(messagesJson) } catch (_: Exception) { JSONArray() }
            // Each generated piece goes to onChunk as it arrives. onDone receives the full text
            // and the error, with "" meaning no error.
            AiAssistant.chatStream(this@AiActivity, arr,
                onChunk = { piece ->
                    evalJs("if(window.AI&&window.AI.onChunk)window.AI.onChunk(" +
                        JSONObject.quote(piece) + ")")
                },
                onDone = { full, err ->
                    evalJs("if(window.AI&&window.AI.onDone)window.AI.onDone(" +
                        JSONObject.quote(full) + ("," + JSONObject.quote(err ?: "")) + ")")
                })
        }

        /** 中止正在生成的回复。 */
        @JavascriptInterface fun stopGenerate() { AiAssistant.cancel() }

        /** 互联网搜索。结果以“资料 JSON”回调给前端。 */
        @JavascriptInterface fun webSearch(query: String) {
            // The search runs on its own thread so the bridge thread is not blocked while it
            // waits.
            Thread {
                val hits = AiAssistant.webSearch(query)
                val hitsJson = JSONArray()
                hits.forEach {
                    hitsJson.put(JSONObject().apply {
                        put("title", it.title); put("url", it.url); put("snippet", it.snippet)
                    })
                }
                // The page receives both the raw hits and this context text, which AiAssistant
                // builds from the query and the hits.
                val ctx = AiAssistant.searchContext(query, hits)
                val payload = JSONObject().apply {
                    // ok is false when nothing was found, but the payload is still sent with an
                    // empty hits array.
                    put("ok", hits.isNotEmpty())
                    put("query", query); put("context", ctx); put("hits", hitsJson)
                }.toString()
                // The whole payload is quoted as one JSON string, so the page receives text that
                // it parses itself.
                evalJs("if(window.AI&&window.AI.onSearchResult)window.AI.onSearchResult(" +
                    JSONObject.quote(payload) + ")")
            }.start()
        }

        /** 搜索歌曲，仅返回列表。 */
        @JavascriptInterface fun searchMusic(query: String) {
            Thread {
                // Only name, artist and id are sent for each song. Nothing is played from here.
                val songs = AiAssistant.searchMusic(query)
                val arr = JSONArray()
                songs.forEach {
                    arr.put(JSONObject().apply {
                        put("name", it.name); put("artist", it.artist); put("id", it.id)
                    })
                }
                val payload = JSONObject().apply {
                    put("ok", songs.isNotEmpty()); put("query", query)
                    put("hits", arr)
                }.toString()
                evalJs("if(window.AI&&window.AI.onMusicResult)window.AI.onMusicResult(" +
                    JSONObject.quote(payload) + ")")
            }.start()
        }

        /** 打开本地听歌播放器，并交给它去搜索该歌曲。 */
        @JavascriptInterface fun openPlayer(query: String) {
            runOnUiThread {
                try {
                    // The query is trimmed and URL-encoded into the q parameter of the bundled
                    // player page. For example, "a b" becomes q=a+b.
                    val q = java.net.URLEncoder.encode(query.trim(), "UTF-8")
                    val url = "file:///android_asset/winamper.html?q=" + q
                    startActivity(BrowserActivity.newIntent(this@AiActivity, url, true))
                } catch (e: Exception) { toast("打开播放器失败：${e.message}") }
            }
        }

        @JavascriptInterface fun pickImage() { openPicker(REQ_PICK_IMAGE, arrayOf("image/*")) }
        @JavascriptInterface fun pickFile() {
            // The MIME list narrows the picker. application/octet-stream is included so that files
            // without a specific type can still be chosen.
            openPicker(REQ_PICK_FILE,
                arrayOf("text/plain", "text/html", "text/markdown", "application/pdf",
                        "application/epub+zip", "application/json", "application/octet-stream"))
        }

        @JavascriptInterface fun startVoice() {
            // Permission requests and SpeechRecognizer must be used on the main thread, so the
            // call hops off the bridge thread.
            runOnUiThread { this@AiActivity.startVoice() }
        }

        /** 复制 AI 回复到剪贴板，并给一条 toast。 */
        @JavascriptInterface fun copyText(text: String) {
            try {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                // The clip label is fixed. Only the text passed in from the page is copied.
                cm.setPrimaryClip(android.content.ClipData.newPlainText("AI回复", text))
                toast("已复制")
            } catch (e: Exception) { toast("复制失败") }
        }

        @JavascriptInterface fun close() { finish() }
    }

    private fun openPicker(request: Int, mime: Array<String>) {
        runOnUiThread {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // This throws when no app handles ACTION_OPEN_DOCUMENT. The user then sees a toast
            // instead of a crash.
            try { startActivityForResult(i, request) }
            catch (e: Exception) { toast("无法打开文件选择器：${e.message}") }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The voice-dialog result is handled first and returns early. "done" is sent before
        // checking resultCode, so the page leaves its listening state even when the dialog was
        // cancelled.
        if (requestCode == REQ_VOICE_FALLBACK) {
            // 系统语音输入的结果（兜底）
            jsCall("onVoiceState", JSONObject.quote("done"))
            if (resultCode == RESULT_OK && data != null) {
                val text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    ?.firstOrNull()?.trim().orEmpty()
                if (text.isNotEmpty()) jsCall("onVoiceResult", JSONObject.quote(text))
            }
            return
        }
        // A cancelled pick or a missing URI ends quietly, with nothing sent to the page.
        if (resultCode != RESULT_OK || data == null) return
        val uri = data.data ?: return
        when (requestCode) {
            // Reading and decoding happen on new threads. The handlers report back through jsCall,
            // which posts to the UI thread.
            REQ_PICK_IMAGE -> Thread { handleImage(uri) }.start()
            REQ_PICK_FILE -> Thread { handleFile(uri) }.start()
        }
    }

    /**
     * The image is read fully, recompressed as JPEG and Base64-encoded into a data URI. The page
     * receives the URI, the display name and the compressed byte count. Any failure shows a toast
     * and nothing reaches the page.
     */
    private fun handleImage(uri: Uri) {
        try {
            val name = queryName(uri) ?: "image.jpg"
            val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw Exception("读取失败")
            val jpeg = compressImage(raw)
            val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
            val mime = if (jpeg === raw) contentResolver.getType(uri) ?: "image/jpeg" else "image/jpeg"
            val dataUri = "data:$mime;base64,$b64"
            jsCall("onImagePicked",
                JSONObject.quote(dataUri) + "," + JSONObject.quote(name) + "," + jpeg.size)
        } catch (e: Exception) { toast("图片读取失败：${e.message}") }
    }

    /** 压缩图片，尽量不超过 MAX_IMAGE_BYTES。 */
    private fun compressImage(raw: ByteArray): ByteArray {
        // The first decode reads only the width and height, without allocating pixels.
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        var sample = 1
        val maxDim = 1600
        // The sample size doubles until the longer side divided by it is at most 1600. For a
        // 4000×3000 image: 4000 is too large, 2000 is still too large, and 1000 passes, so sample
        // = 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxDim) sample *= 2
        val sampled = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        // If the full decode fails, the original bytes are returned unchanged.
        val bmp = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size, sampled) ?: return raw
        var quality = 82
        var out = java.io.ByteArrayOutputStream()
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out)
        // Quality steps down by 12 while the output is over MAX_IMAGE_BYTES. The most attempts run
        // at 82, 70, 58, 46 and 34; after 34 the loop stops whatever the size, so the result can
        // still be over the limit.
        while (out.size() > MAX_IMAGE_BYTES && quality > 40) {
            quality -= 12
            out = java.io.ByteArrayOutputStream()
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out)
        }
        // The bitmap is recycled only after the last compress, because every retry needs it.
        bmp.recycle()
        return out.toByteArray()
    }

    /**
     * BookParser splits the file into chapters. Their texts are joined with blank lines and sent
     * to onFilePicked together with the name and the parsed format.
     */
    private fun handleFile(uri: Uri) {
        try {
            val name = queryName(uri) ?: "file.txt"
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw Exception("读取失败")
            val res = BookParser.parse(name, bytes)
            val text = StringBuilder()
            for (ch in res.chapters) {
                // The length is checked before each append, so the last chapter can push the total
                // past 60000. For example, 59000 chars plus a 5000-char chapter gives 64002 chars,
                // and then the loop stops.
                if (text.length > 60000) break
                text.append(ch.text).append("\n\n")
            }
            // When no text was extracted, the page still gets a readable placeholder message
            // instead of an empty string.
            val extracted = if (text.isBlank()) "（未能从文件中提取到文本）" else text.toString()
            jsCall("onFilePicked",
                JSONObject.quote(extracted) + "," + JSONObject.quote(name) + "," + JSONObject.quote(res.format))
        } catch (e: Exception) { toast("文件解析失败：${e.message}") }
    }

    /**
     * Returns the provider's display name when it has one, and otherwise the last segment of the
     * URI path. The result is null only if both are missing.
     */
    private fun queryName(uri: Uri): String? {
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) { val i = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME); if (i >= 0) return it.getString(i) } }
        return uri.lastPathSegment
    }

    // ---------- 语音输入 ----------
    private fun startVoice() {
        // Without microphone permission the request is made and the method returns.
        // onRequestPermissionsResult resumes at doStartVoice directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO_PERM)
            return
        }
        // 若能处理语音识别的只有谷歌，直接给出键盘语音输入的指引。
        if (onlyGoogleSpeechAvailable()) { showVoiceEngineGuide(); return }
        doStartVoice()
    }

    /** 系统里能处理语音识别的服务/界面是否“只有谷歌”。 */
    private fun onlyGoogleSpeechAvailable(): Boolean {
        // Collects the lowercased, deduplicated package names of services and activities that
        // answer the speech action. The result is true only when at least one exists and every
        // name contains "google". An empty list or a failed lookup gives false, so the normal path
        // is tried.
        return try {
            val pm = packageManager
            val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
            val svcs = pm.queryIntentServices(intent, 0).mapNotNull { it.serviceInfo?.packageName?.lowercase() }
            val acts = pm.queryIntentActivities(intent, 0).mapNotNull { it.activityInfo?.packageName?.lowercase() }
            val all = (svcs + acts).distinct().filter { it.isNotBlank() }
            if (all.isEmpty()) false
            else all.all { it.contains("google") || it.contains("googlequicksearchbox") }
        } catch (_: Exception) { false }
    }

    /** 谷歌语音不可用：聚焦输入框弹出键盘，提示用百度输入法的语音转文字。 */
    private fun showVoiceEngineGuide() {
        // Focuses the page element with id "input", then forces the soft keyboard open, so the
        // user can dictate with the keyboard's own microphone.
        evalJs("(function(){var el=document.getElementById('input');if(el){el.focus();}})()")
        runOnUiThread {
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, 0)
            } catch (_: Exception) {}
            toast("请用百度输入法键盘上的 🎤 说话，文字会自动填入")
        }
    }

    private fun doStartVoice() {
        // If no recognition service is present, the system dialog is used instead.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { startVoiceFallback(); return }
        try {
            // Any earlier recognizer is destroyed first, so only one session listens at a time.
            recognizer?.destroy()
            val recog = SpeechRecognizer.createSpeechRecognizer(this)
            recog.setRecognitionListener(object : RecognitionListener {
                // The page gets "listening" when the recognizer is ready, and "done" on end of
                // speech, on error or on results. "done" can therefore arrive more than once in a
                // session.
                override fun onReadyForSpeech(p: Bundle?) { jsCall("onVoiceState", JSONObject.quote("listening")) }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() { jsCall("onVoiceState", JSONObject.quote("done")) }
                override fun onError(error: Int) {
                    jsCall("onVoiceState", JSONObject.quote("done"))
                    // 语音服务断开 → 给键盘语音输入指引；其他引擎类错误 → 改走系统语音输入兜底
                    if (error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED) { runOnUiThread { showVoiceEngineGuide() }; return }
                    if (error in setOf(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                                       SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_AUDIO,
                                       SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_CLIENT)) {
                        toast("语音引擎不稳定，切换系统语音输入…"); startVoiceFallback(); return
                    }
                    val msg = when (error) {
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "未检测到语音"
                        SpeechRecognizer.ERROR_NO_MATCH -> "没听清，请再说一次"
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "需要麦克风权限"
                        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "请求太频繁，稍后再试"
                        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "中文语音包未就绪，请到系统设置下载"
                        else -> "语音识别失败（$error）"
                    }
                    toast(msg)
                }
                override fun onResults(results: Bundle?) {
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()?.trim().orEmpty()
                    if (text.isNotEmpty()) jsCall("onVoiceResult", JSONObject.quote(text))
                    jsCall("onVoiceState", JSONObject.quote("done"))
                }
                override fun onPartialResults(p: Bundle?) {}
                override fun onEvent(t: Int, p: Bundle?) {}
            })
            // The recognizer is stored before listening starts, so onDestroy or the next session
            // can release it.
            recognizer = recog
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Asks for Mandarin (zh-CN) and only the best result, which onResults takes as the
                // first list entry.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            recognizer?.startListening(intent)
        } catch (e: Exception) { startVoiceFallback() }
    }

    /** 改用系统自带的语音输入对话框。 */
    private fun startVoiceFallback() {
        // The dialog's result returns in onActivityResult under REQ_VOICE_FALLBACK.
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "请说话，转文字后填入输入框")
        }
        try {
            // "listening" is sent before launch. If launch throws, "done" is sent, so the page is
            // not left waiting.
            jsCall("onVoiceState", JSONObject.quote("listening"))
            startActivityForResult(i, REQ_VOICE_FALLBACK)
        } catch (e: Exception) {
            jsCall("onVoiceState", JSONObject.quote("done"))
            toast("本设备没有可用的语音输入：${e.message}")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_AUDIO_PERM) {
            // Only a first result of granted restarts voice. An empty result array counts as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) doStartVoice()
            else toast("未授予麦克风权限，无法语音输入")
        }
    }

    /**
     * Toasts are posted to the UI thread, so background threads can call this.
     */
    private fun toast(msg: String) { runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() } }

    /**
     * The request codes are all different so onActivityResult can tell the image picker, file
     * picker and voice dialog apart. REQ_AUDIO_PERM is used only for the permission callback.
     */
    companion object {
        private const val REQ_PICK_IMAGE = 2101
        private const val REQ_PICK_FILE = 2102
        private const val REQ_AUDIO_PERM = 2103
        private const val REQ_VOICE_FALLBACK = 2104
        const val MAX_IMAGE_BYTES = 1_500_000
        fun newIntent(ctx: Context) = Intent(ctx, AiActivity::class.java)
    }
}
