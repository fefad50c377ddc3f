/*
 * Hosts the main screen as one full-window WebView that loads a bundled page and acts as the
 * native side of a JavaScript bridge. Page scripts call the overridden host methods. Results go
 * back by evaluating guarded calls to window functions such as __applyChapter or __onBookImported,
 * and each call is skipped if the page has not defined that function. A TextToSpeech engine reads
 * text aloud using either a preset pitch/rate pair or a device voice, chosen per user from
 * preferences. Chapter text is scraped in a hidden second WebView, local books are imported on a
 * worker thread, and QR codes come from a scanner activity or a picked image.
 */
package com.weltevel.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.integration.android.IntentIntegrator

import java.io.ByteArrayOutputStream
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity implements both bridge host interfaces, so the same instance is passed twice to
 * JsBridge.
 */
class MainActivity : AppCompatActivity(), JsBridge.BridgeHost, JsBridge.TtsHost {

    companion object {
        /**
         * Opened by openPlayer in BrowserActivity, with the extra true flag.
         */
        const val MUSIC_URL = "file:///android_asset/winamper.html"
        // 朗读上下文：最近抓取的章节正文（跨线程读写）
        @Volatile var lastNovelContent: String? = null
        /**
         * Key in the per-user "weltevel_v1" preferences. It is read in onCreate and onUserChanged
         * and written in setVoice.
         */
        private const val PREF_VOICE = "tts_voice_id"
        private data class VoiceDef(val id: String, val name: String, val desc: String,
                                    val pitch: Float, val rate: Float, val kind: String = "preset")
        /**
         * Pitch and rate are multipliers where 1.0 is the engine's normal. For example "male" at
         * 0.78/0.94 speaks lower and slightly slower. applyVoice falls back to the first entry for
         * any unknown id.
         */
        private val PRESET_VOICES = listOf(
            VoiceDef("sweet",    "甜美女声",   "清甜明亮 · 适合言情/都市",      1.28f, 1.04f),
            VoiceDef("gentle",   "温柔女声",   "轻柔舒缓 · 适合散文/睡前",      1.08f, 0.90f),
            VoiceDef("standard", "标准女声",   "自然均衡 · 通用",                1.00f, 1.00f),
            VoiceDef("boy",      "清朗少年",   "少年感 · 略快清亮",              1.16f, 1.12f),
            VoiceDef("male",     "沉稳男声",   "低沉稳重 · 适合历史/悬疑",      0.78f, 0.94f),
            VoiceDef("magnetic", "磁性男声",   "浑厚慢读 · 适合评书/播讲",      0.86f, 0.86f),
            VoiceDef("child",    "活泼童声",   "轻快俏皮 · 适合童话",            1.46f, 1.16f),
            VoiceDef("news",     "新闻播报",   "字正腔圆 · 稍快",                1.00f, 1.16f)
        )
        /**
         * These codes tell the results apart in onActivityResult. REQ_SCAN is also handed to the
         * scanner through setRequestCode, so its result comes back under the same code.
         */
        private const val REQ_PICK_BOOK = 1007
        private const val REQ_SCAN = 1008
        private const val REQ_PICK_QR = 1009
    }

    private lateinit var webView: WebView
    /**
     * Only ever set to true, in onPageFinished. applyPendingTab waits on it before calling into
     * the page.
     */
    private var pageLoaded = false
    private var pendingTab: Int? = null     // 待切到的底部 Tab
    /**
     * pendingOpen and openSeq together debounce openUrl: only the latest request within 90 ms
     * starts the browser.
     */
    private var pendingOpen: Runnable? = null
    private var openSeq = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    private var tts: TextToSpeech? = null
    /**
     * Becomes true only inside the engine's init callback on SUCCESS. Until then speak refuses,
     * and a text from an intent is parked in pendingTtsText; a later one overwrites an earlier
     * one.
     */
    private var ttsReady = false
    private var pendingTtsText: String? = null
    private var currentVoiceId = "sweet"
    /**
     * Filled once by the init callback. It stays empty if the engine fails or listing its voices
     * throws, and then no system entries are offered.
     */
    private var systemVoices: List<Voice> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepSystemBars()                                 // 保留原生状态栏

        AdBlocker.init(applicationContext)
        Bookshelf.purgeDemoOnce(applicationContext)      // 清理演示书籍（仅一次）
        Users.ensureInit(this)                // 多用户：确保用户数据已初始化
        // Restored before initTts so that the init callback applies the saved voice.
        currentVoiceId = Users.prefs(this, "weltevel_v1").getString(PREF_VOICE, "sweet") ?: "sweet"
        initTts()

        // File access is on so the bundled asset page can load. LOAD_NO_CACHE makes every load
        // read the local files fresh.
        webView = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true                 // 加载内置 HTML / 本地文件
                allowContentAccess = true
                javaScriptCanOpenWindowsAutomatically = false
                cacheMode = WebSettings.LOAD_NO_CACHE          // UI 由本地文件提供，禁缓存
                userAgentString = settings.userAgentString + " WelteVel/0.6"
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // 内置书城页面(UI)加载完成后标记就绪，切换到待切 Tab
                    pageLoaded = true
                    applyPendingTab()
                }
            }
            webChromeClient = WebChromeClient()
            // "WelteVel" is the global name the page scripts use to reach the bridge.
            addJavascriptInterface(JsBridge(this@MainActivity, this@MainActivity), "WelteVel")
            loadUrl("file:///android_asset/index.html")
        }
        setContentView(webView)
        // Runs after the WebView exists, because the tab and URL branches of handleIntent reach
        // into webView and the page.
        handleIntent(intent)                     // 处理「分享链接」等外部意图
    }

    private fun initTts() {
        // Initialisation is asynchronous; everything that depends on the engine waits for this
        // callback.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ttsReady = true
                tts?.setLanguage(Locale.CHINESE)
                // 枚举设备引擎自带音色，供「音色列表」展示与选择
                systemVoices = try {
                    // voices can be null, which gives an empty list.
                    tts?.voices?.toList() ?: emptyList<Voice>()
                } catch (_: Exception) { emptyList<Voice>() }
                applyVoice(currentVoiceId)
                // Replays a text that arrived before the engine was ready, then clears it so it is
                // spoken only once.
                pendingTtsText?.let { speak(it); pendingTtsText = null }
            }
        }
    }

    /** 应用朗读音色：sys:<voiceName> 用系统引擎原音色；其余按预设 pitch/rate 合成模拟。 */
    private fun applyVoice(id: String) {
        val t = tts ?: return
        currentVoiceId = id
        // For "sys:" ids, pitch and rate reset to 1.0 so preset values don't alter the device
        // voice. If no voice matches the name, the engine keeps whatever voice it had.
        if (id.startsWith("sys:")) {
            val name = id.removePrefix("sys:")
            systemVoices.firstOrNull { it.name == name }?.let {
                try { t.setVoice(it) } catch (_: Exception) {}
            }
            t.setPitch(1.0f); t.setSpeechRate(1.0f)
        } else {
            // The preset branch never calls setVoice, so the engine keeps its last voice and only
            // pitch and rate change.
            val v = PRESET_VOICES.firstOrNull { it.id == id } ?: PRESET_VOICES[0]
            t.setPitch(v.pitch); t.setSpeechRate(v.rate)
        }
    }

    // ===== 听书 =====
    override fun speak(text: String) {
        if (text.isBlank()) return
        // runOnUiThread lets the toast show no matter which thread calls speak.
        if (!ttsReady) { runOnUiThread { Toast.makeText(this, "语音引擎初始化中，请稍候", Toast.LENGTH_SHORT).show() }; return }
        // The voice is re-applied on every call, so a change made by setVoice or a user switch
        // takes effect on the next utterance.
        applyVoice(currentVoiceId)
        // QUEUE_FLUSH drops anything still being spoken, and input is cut to its first 4000
        // characters. The elvis branch runs only when tts itself is null.
        tts?.speak(text.take(4000), TextToSpeech.QUEUE_FLUSH, null, "lb_tts") ?: runOnUiThread { Toast.makeText(this, "语音引擎未就绪", Toast.LENGTH_SHORT).show() }
    }
    override fun stopSpeak() { tts?.stop() }

    // ===== 音色库（预设音色 + 设备自带，全部离线） =====
    override fun getVoiceList(): String {
        val arr = JSONArray()
        PRESET_VOICES.forEach {
            arr.put(JSONObject().apply { put("id", it.id); put("name", it.name); put("desc", it.desc); put("kind", "preset") })
        }
        // sortedBy is stable, so Chinese-locale voices come first in engine order, then the rest.
        // With 3 zh voices and 10 others, the 8 kept are the 3 zh plus the first 5 others,
        // numbered 1 to 8 in that order.
        systemVoices.sortedBy { if (it.locale?.language?.startsWith("zh") == true) 0 else 1 }
            .take(8).forEachIndexed { i, v ->
                val loc = v.locale?.toString() ?: ""
                arr.put(JSONObject().apply {
                    put("id", "sys:" + v.name)
                    put("name", "系统音色 " + (i + 1) + (if (loc.isNotBlank()) " · $loc" else ""))
                    put("desc", "设备自带引擎音色 · 完全离线")
                    put("kind", "system")
                })
            }
        // Shape: {"current": id, "voices": [...]}, presets first, each voice carrying id, name,
        // desc and kind.
        return JSONObject().apply { put("current", currentVoiceId); put("voices", arr) }.toString()
    }
    /**
     * Applies the voice at once and persists it for the current user only.
     */
    override fun setVoice(id: String) { applyVoice(id); Users.prefs(this, "weltevel_v1").edit().putString(PREF_VOICE, id).apply() }

    /**
     * 抓取章节页正文：开一个隐藏 WebView 加载章节页，onPageFinished 后注入嗅探脚本抽正文，
     * 结果推回主页面的 __applyChapter。
     */
    private var chapterFetcher: WebView? = null
    override fun openChapter(url: String) {
        runOnUiThread {
            // "https" links also pass this prefix check; anything else gets a toast instead of a
            // load.
            if (url.isBlank() || !url.startsWith("http")) {
                Toast.makeText(this, "本章没有可用的翻页链接", Toast.LENGTH_SHORT).show(); return@runOnUiThread
            }
            Toast.makeText(this, "正在加载章节…", Toast.LENGTH_SHORT).show()
            // One hidden fetcher is created lazily and reused for every chapter. It caches
            // normally and allows mixed content, unlike the UI WebView.
            if (chapterFetcher == null) {
                chapterFetcher = WebView(this).apply {
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        useWideViewPort = true
                        cacheMode = WebSettings.LOAD_DEFAULT
                        userAgentString = settings.userAgentString + " WelteVel/0.6 Mobile"
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    }
                    // Kept 1x1 and invisible but attached to the layout, so it loads and runs page
                    // scripts without being seen.
                    layoutParams = FrameLayout.LayoutParams(1, 1)   // 1x1 不可见视图
                    visibility = View.INVISIBLE
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                            super.onPageFinished(view, finishedUrl)
                            val v = view ?: return
                            // Waits 500 ms after each onPageFinished before sniffing, giving page
                            // scripts time to fill in content. A page that finishes more than once
                            // is sniffed more than once.
                            v.postDelayed({
                                // Prefers the WebView's current URL, so redirects pick the right
                                // host rules, then the finished URL, then the requested one.
                                val cur = v.url ?: finishedUrl ?: url
                                val host = AdBlocker.hostOf(cur)
                                v.evaluateJavascript(NovelRules.buildSniffJs(host, SniffConfig.current(this@MainActivity))) { raw ->
                                    val text = decodeJsString(raw)
                                    // Only a decoded result that looks like a JSON object is
                                    // accepted; null, non-string or other text shows the failure
                                    // toast.
                                    if (text != null && text.startsWith("{")) {
                                        NovelRules.recordReport(this@MainActivity, text)
                                        lastNovelContent = text     // 存为朗读上下文
                                        // quote turns the text into a JS string literal, so the
                                        // page receives the JSON as a string.
                                        val lit = JSONObject.quote(text)
                                        webView.evaluateJavascript(
                                            "if(typeof window.__applyChapter==='function'){window.__applyChapter(" + lit + ");}", null)
                                    } else {
                                        Toast.makeText(this@MainActivity, "该章正文未能提取，可回原网页查看", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }, 500)
                        }
                    }
                }
                val root = findViewById<FrameLayout>(android.R.id.content)
                // Added only when it has no parent, so reusing the fetcher never attaches it
                // twice.
                if (chapterFetcher!!.parent == null) root?.addView(chapterFetcher!!)
            }
            // Each request reloads the same fetcher, so a new chapter replaces any load still in
            // progress.
            chapterFetcher!!.loadUrl(url)
        }
    }


    // ===== 导入本地书 =====
    override fun openBookPicker() {
        runOnUiThread {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)     // 支持一次选多本
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                    "text/plain", "text/html", "text/markdown",
                    "application/epub+zip", "application/octet-stream",
                    "application/pdf", "application/x-mobipocket-ebook", "application/json"))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            try { startActivityForResult(intent, REQ_PICK_BOOK) }
            catch (e: Exception) { Toast.makeText(this, "无法打开文件选择器：${e.message}", Toast.LENGTH_LONG).show() }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Scan and image-pick results return early; everything after the REQ_PICK_BOOK check
        // handles only book imports.
        if (requestCode == REQ_SCAN) {
            val contents = scanContents(resultCode, data)
            if (!contents.isNullOrBlank()) pushScanResult(contents)
            else Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show()
            return
        }

        if (requestCode == REQ_PICK_QR) {
            val uri = data?.data
            if (resultCode != RESULT_OK || uri == null) return
            val contents = decodeQrFromImage(uri)
            if (!contents.isNullOrBlank()) pushScanResult(contents)
            else Toast.makeText(this, "这张图片里没识别到二维码，请换一张更清晰、更正的图片", Toast.LENGTH_LONG).show()
            return
        }

        if (requestCode != REQ_PICK_BOOK) return

        if (resultCode != RESULT_OK || data == null) {
            pushImportResult(JSONObject().put("ok", false).put("msg", "已取消导入")); return
        }
        // 收集所选文件（多选 / 单选兼容）
        val uris = ArrayList<Uri>()
        // Multi-select results arrive in clipData; unreadable items are skipped. A single pick
        // arrives in data.data, used only when clipData gave nothing.
        data.clipData?.let { cd ->
            for (i in 0 until cd.itemCount) try { uris += cd.getItemAt(i).uri } catch (_: Throwable) {}
        }
        if (uris.isEmpty()) data.data?.let { uris += it }
        if (uris.isEmpty()) {
            pushImportResult(JSONObject().put("ok", false).put("msg", "未选择文件")); return
        }

        val total = uris.size
        Toast.makeText(this, if (total == 1) "正在导入…" else "正在批量导入 $total 本…", Toast.LENGTH_SHORT).show()
        // Reading and parsing run off the main thread. Every WebView call is posted back with
        // runOnUiThread.
        Thread {
            val ok = JSONArray(); val fail = JSONArray()
            uris.forEachIndexed { i, u ->
                val name = displayNameOf(u) ?: "本地书籍_${i + 1}.txt"
                runOnUiThread { pushImportProgress(i + 1, total, name) }   // 逐本进度
                try {
                    val bytes = readLimited(u)
                    val m = LocalBooks.import(this, name, bytes)
                    ok.put(JSONObject().apply {
                        put("ok", true); put("title", m.title); put("format", m.format)
                        put("chapters", m.chapters); put("size", m.size)
                        put("warning", m.warning); put("id", m.id)
                    })
                } catch (e: Exception) {
                    // One failed file is recorded with its message and the loop moves on, so a
                    // batch never stops early.
                    fail.put(JSONObject().put("name", name).put("msg", e.message ?: "导入失败"))
                }
            }
            // 一次性把批量总结果推回 JS
            val summary = JSONObject().apply {
                put("total", total); put("success", ok.length()); put("failed", fail.length())
                put("ok", ok); put("fail", fail)
            }
            runOnUiThread {
                pushBatchImportResult(summary)
                // 单本导入成功：同时按单本结果推回
                if (total == 1 && ok.length() == 1) {
                    pushImportResult(ok.getJSONObject(0))
                }
                val sCnt = ok.length(); val fCnt = fail.length()
                Toast.makeText(this,
                    if (fCnt == 0) "已导入 $sCnt 本" else "导入完成：成功 $sCnt 本、失败 $fCnt 本",
                    Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * Returns null, never blank, when neither the library parse nor the raw SCAN_RESULT extra
     * yields text.
     */
    private fun scanContents(resultCode: Int, data: Intent?): String? {
        // 优先走库解析，出错时继续兜底。
        try {
            val r = IntentIntegrator.parseActivityResult(resultCode, data)
            val c = r?.contents
            if (!c.isNullOrBlank()) return c
        } catch (_: Exception) {
            // 继续按 SCAN_RESULT 尝试
        }
        // 兜底：直接读 Intent 扩展 SCAN_RESULT。
        val raw = data?.getStringExtra("SCAN_RESULT")
        return if (raw.isNullOrBlank()) null else raw
    }

    /**
     * Null when the query fails, returns no row or lacks a DISPLAY_NAME column.
     */
    private fun displayNameOf(uri: Uri): String? = try {
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
        }
    } catch (_: Exception) { null }

    /**
     * Reads at most 60 MiB (62,914,560 bytes) in 8 KiB chunks and throws ImportException when the
     * stream can't be opened or reaches the limit.
     */
    private fun readLimited(uri: Uri): ByteArray {
        val limit = 60L * 1024 * 1024       // 60MB
        val stream = contentResolver.openInputStream(uri)
            ?: throw BookParser.ImportException("无法读取该文件，请换一个文件或重新选择")
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        stream.use { input ->
            while (buf.size() < limit) {
                val n = input.read(chunk)
                if (n < 0) break
                // The write is clipped to the space left under the limit, so the buffer never
                // grows past the limit. The loop then stops without reading the rest of the
                // stream.
                buf.write(chunk, 0, minOf(n, (limit - buf.size()).toInt()))
            }
        }
        // The check is >=, so a file of exactly 60 MiB is rejected as well.
        if (buf.size() >= limit) throw BookParser.ImportException("文件超过 60MB，请拆分或转换后再导入")
        return buf.toByteArray()
    }

    private fun pushImportResult(result: JSONObject) {
        // The result object is serialised and then quoted, so the page gets a JSON string it must
        // parse itself.
        val json = JSONObject.quote(result.toString())
        webView.evaluateJavascript("if(typeof window.__onBookImported==='function'){window.__onBookImported($json);}", null)
    }

    /** 扫码识别出的内容推回 JS（__onScanResult）。 */
    private fun pushScanResult(content: String) {
        val json = JSONObject.quote(content)
        webView.evaluateJavascript("if(typeof window.__onScanResult==='function'){window.__onScanResult($json);}", null)
    }

    /** 批量导入进度推回 JS（__onBookImportProgress）：逐本回调。 */
    private fun pushImportProgress(cur: Int, total: Int, name: String) {
        val json = JSONObject.quote(
            JSONObject().put("cur", cur).put("total", total).put("name", name).toString())
        webView.evaluateJavascript("if(typeof window.__onBookImportProgress==='function'){window.__onBookImportProgress($json);}", null)
    }

    /** 批量导入最终结果推回 JS（__onBooksImported）：成功列表 + 失败列表。 */
    private fun pushBatchImportResult(summary: JSONObject) {
        val json = JSONObject.quote(summary.toString())
        webView.evaluateJavascript("if(typeof window.__onBooksImported==='function'){window.__onBooksImported($json);}", null)
    }

    /**
     * The content file is read on a worker thread; a null result means it is missing and the user
     * is told to import again.
     */
    override fun openLocalBook(id: String) {
        Thread {
            val content = LocalBooks.contentJson(this, id)
            runOnUiThread {
                if (content == null) {
                    Toast.makeText(this, "这本书的内容文件已丢失，请重新导入", Toast.LENGTH_LONG).show(); return@runOnUiThread
                }
                val json = JSONObject.quote(content)
                webView.evaluateJavascript("if(typeof window.__applyLocalBook==='function'){window.__applyLocalBook($json);}", null)
            }
        }.start()
    }

    /**
     * Only the first matching branch runs: a tab extra wins over tts_text, which wins over a VIEW
     * link.
     */
    private fun handleIntent(i: Intent?) {
        val intent = i ?: return
        when {
            // 外部直达某个底部 Tab
            intent.hasExtra("tab") -> { pendingTab = intent.getIntExtra("tab", 1); applyPendingTab() }
            // 外部传入朗读文本：交给听书朗读
            intent.hasExtra("tts_text") -> {
                val text = intent.getStringExtra("tts_text") ?: ""
                // Called from onCreate, the engine is usually still initialising, so the text
                // waits in pendingTtsText.
                if (ttsReady) speak(text) else pendingTtsText = text
                Toast.makeText(this, "听书：正在朗读当前章节", Toast.LENGTH_SHORT).show()
            }
            // 外部链接 → 在浏览器内打开
            intent.action == Intent.ACTION_VIEW && intent.data != null ->
                openUrl(intent.data.toString())
        }
    }

    /** 页面就绪后才能给 WebView 调 go()，未就绪前暂存，加载完成时补切。 */
    private fun applyPendingTab() {
        // Runs from handleIntent and from onPageFinished; whichever comes second finds both a tab
        // and a loaded page and switches, then clears the tab.
        val t = pendingTab ?: return
        if (!pageLoaded) return
        webView.evaluateJavascript("if(typeof go==='function'){go($t);}", null)
        pendingTab = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the latest intent, not the one that first started the
        // activity.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * 保留原生状态栏：内容不延伸到系统栏下，状态栏保持显示。
     */
    private fun keepSystemBars() {
        // true keeps content laid out inside the system bars instead of drawing under them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.show(WindowInsetsCompat.Type.statusBars())
        // 导航栏不操作，保持系统默认
    }

    /**
     * 阅读沉浸模式：开启时隐藏状态栏，关闭时恢复。
     */
    override fun setReadingMode(on: Boolean) {
        // A new controller per call is enough because it acts on the window itself, not on stored
        // state.
        val c = WindowInsetsControllerCompat(window, window.decorView)
        if (on) c.hide(WindowInsetsCompat.Type.statusBars())
        else c.show(WindowInsetsCompat.Type.statusBars())
    }

    /**
     * Each call bumps openSeq and cancels the pending runnable. If two calls arrive 50 ms apart,
     * the first is removed and only the second launches after 90 ms; the seq check also stops a
     * runnable that was already dequeued.
     */
    override fun openUrl(url: String) {
        openSeq++
        val mySeq = openSeq
        val pending = pendingOpen
        if (pending != null) mainHandler.removeCallbacks(pending)
        val runnable = Runnable {
            if (mySeq == openSeq) {
                val intent = BrowserActivity.newIntent(this, url).apply {
                    // CLEAR_TOP with SINGLE_TOP reuses a BrowserActivity already on top of the
                    // stack.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(intent)
            }
        }
        pendingOpen = runnable
        mainHandler.postDelayed(runnable, 90)
    }

    override fun openPlayer() {
        startActivity(BrowserActivity.newIntent(this, MUSIC_URL, true))
    }

    override fun openAi() {
        startActivity(AiActivity.newIntent(this))
    }

    override fun openScanner() {
        runOnUiThread {
            try {
                val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                // Without the permission a dialog explains why; its positive button launches the
                // scanner anyway, and no permission request is made here.
                if (!granted) {
                    AlertDialog.Builder(this)
                        .setTitle("需要相机权限")
                        .setMessage("扫码需要调用相机，请在下次弹窗中允许。")
                        .setPositiveButton("开始扫码") { _, _ -> launchScanner() }
                        .setNegativeButton("取消", null)
                        .show()
                    return@runOnUiThread
                }
                launchScanner()
            } catch (e: Exception) {
                Toast.makeText(this, "无法启动扫码：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun openExternal(url: String) {
        runOnUiThread {
            try {
                // Uri.parse and a missing handler both fail into the catch, which shows a toast.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val chooser = Intent.createChooser(intent, "打开链接（系统浏览器）").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(chooser)
            } catch (e: Exception) {
                Toast.makeText(this, "没有可用的浏览器：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun pickQrImage() {
        runOnUiThread {
            try {
                // The chooser's result returns under REQ_PICK_QR and is decoded by
                // decodeQrFromImage.
                val intent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }
                startActivityForResult(Intent.createChooser(intent, "选择含二维码的图片"), REQ_PICK_QR)
            } catch (e: Exception) {
                Toast.makeText(this, "无法打开相册：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 解码相册图片里的二维码/条码（纯离线）：按需降采样，TRY_HARDER 识别原图，
     * 较小的图再放大一倍重试。
     */
    private fun decodeQrFromImage(uri: Uri): String? {
        // The first pass reads only the image size. The stream is opened again for the real decode
        // because a stream can be consumed only once.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try { contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        catch (_: Exception) { return null }
        val w = bounds.outWidth; val h = bounds.outHeight
        val maxDim = maxOf(w, h)
        if (maxDim <= 0) return null
        var sample = 1
        // Halves until the long side is at most 1600. For 4000x3000: 4000 > 1600 gives 2, 2000 >
        // 1600 gives 4, 1000 stops, and the decode is about 1000x750.
        while (maxDim / sample > 1600) sample *= 2        // 封顶上限，避免 OOM
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
        }
        val bmp = try { contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } }
                  catch (_: Exception) { null } ?: return null

        val hints = HashMap<DecodeHintType, Any>()
        hints[DecodeHintType.TRY_HARDER] = true
        val reader = MultiFormatReader()

        // 多遍候选：原图 → 小图放大（对小/糊的二维码有用）
        val variants = ArrayList<Bitmap>()
        variants.add(bmp)
        // Images up to 1400 on each side also get a 2x copy, e.g. 1000x750 adds 2000x1500, tried
        // after the original.
        if (bmp.width <= 1400 && bmp.height <= 1400) {
            try { variants.add(Bitmap.createScaledBitmap(bmp, bmp.width * 2, bmp.height * 2, true)) }
            catch (_: Exception) { /* ignore */ }
        }
        for (v in variants) {
            try {
                val vw = v.width; val vh = v.height
                val pixels = IntArray(vw * vh)
                v.getPixels(pixels, 0, vw, 0, 0, vw, vh)
                val rgbSrc = RGBLuminanceSource(vw, vh, pixels)
                // decode throws when nothing is found; the catch moves on to the next variant, and
                // the reader is reused between passes.
                val text = reader.decode(BinaryBitmap(HybridBinarizer(rgbSrc)), hints)?.text
                if (!text.isNullOrBlank()) return text
            } catch (_: Exception) { /* 本变体失败，继续下一遍 */ }
        }
        return null
    }

    override fun copyText(text: String) {
        runOnUiThread {
            try {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Failures, including a missing clipboard service, show a toast with the message.
                cm.setPrimaryClip(ClipData.newPlainText("扫码结果", text))
            } catch (e: Exception) {
                Toast.makeText(this, "复制失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The custom capture activity and the request code mean the result returns to onActivityResult
     * under REQ_SCAN.
     */
    private fun launchScanner() {
        val integrator = IntentIntegrator(this).apply {
            setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
            setPrompt("将二维码 / 条形码放入框内")
            setCameraId(0)
            setBeepEnabled(true)
            setOrientationLocked(false)   // 横竖屏自适应
            // 自定义扫码界面
            setCaptureActivity(ScanCaptureActivity::class.java)
            setRequestCode(REQ_SCAN)
        }
        integrator.initiateScan()
    }

    override val blockedCount: Int get() = AdBlocker.totalBlocked

    // 朗读上下文：最近抓取的章节正文
    override val novelContent: String get() = lastNovelContent ?: ""

    // 媒体嗅探在网页浏览界面中使用，这里仅提示入口。
    override fun sniffMedia() {
        runOnUiThread { Toast.makeText(this, "请在浏览网页时，从底部「菜单 → 🎬 媒体嗅探」使用", Toast.LENGTH_LONG).show() }
    }

    /**
     * 账号切换回调：在主线程重载听书音色、通知页面并提示。
     */
    override fun onUserChanged() {
        // Reloads the new user's saved voice, falling back to "sweet", and applies it before
        // telling the page and the user.
        runOnUiThread {
            val hp = Users.prefs(this, "weltevel_v1")
            currentVoiceId = hp.getString(PREF_VOICE, "sweet") ?: "sweet"
            applyVoice(currentVoiceId)
            webView.evaluateJavascript(
                "if(typeof window.__onUserChanged==='function'){window.__onUserChanged();}", null)
            Toast.makeText(this, "已切换到「${Users.current(this).name}」", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the WebView history first; only when there is none does the activity
        // handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Asks the page to refresh its stats each time the activity comes back into view.
        webView.evaluateJavascript("if(typeof refreshStats==='function'){refreshStats();}", null)
    }

    override fun onDestroy() {
        // The engine is stopped and shut down and the hidden fetcher destroyed before the activity
        // itself is.
        tts?.stop(); tts?.shutdown()
        chapterFetcher?.destroy()
        super.onDestroy()
    }
}

/** evaluateJavascript 返回的是 JSON 编码的字符串字面量，解码还原为原文。 */
internal fun decodeJsString(raw: String?): String? {
    // evaluateJavascript yields the text "null" for undefined or null results, and that becomes
    // null here.
    if (raw == null || raw.isBlank() || raw == "null") return null
    return try {
        val s = raw.trim()
        // Wrapping the literal in an array lets JSONArray unescape it. For example
        // "\"{\\\"a\\\":1}\"" becomes {"a":1}, while a non-string result such as 42 gives null.
        if (s.startsWith("\"") && s.endsWith("\"")) JSONArray("[$s]").getString(0) else null
    } catch (_: Exception) { null }
}
