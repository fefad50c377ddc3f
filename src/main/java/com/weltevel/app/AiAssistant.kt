/*
 * Sends chat requests to a user-configured service that speaks the OpenAI chat-completions format,
 * and runs keyword web and music searches. The endpoint, model, encrypted key, temperature and
 * system prompt sit in one per-user preferences file; endpoint() merges it with a chosen preset to
 * build each request. chat() returns one whole reply, while chatStream() reads server-sent events
 * and passes each text delta to onChunk before a final onDone. Streaming requests share
 * activeReqId and activeConn with cancel(), so starting a new stream or calling cancel() silences
 * and disconnects the previous one. All network work runs on a cached pool thread, and callbacks
 * are invoked on that thread.
 */
package com.weltevel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

object AiAssistant {

    /**
     * Name of the preferences file that Users.prefs resolves; every setting below is read from and
     * written to it.
     */
    private const val PREF = "ai_config_v1"

    data class Preset(val key: String, val name: String, val baseUrl: String, val model: String, val desc: String)

    data class SearchHit(val title: String, val url: String, val snippet: String)

    data class SongHit(val name: String, val artist: String, val id: String)

    /**
     * Built-in service choices; endpoint() uses a preset's baseUrl and model only when the saved
     * value is blank, and a blank preset model means the user must type one.
     */
    val PRESETS: List<Preset> = listOf(
        Preset("siliconflow", "硅基流动", "https://api.siliconflow.cn/v1", "Qwen/Qwen2.5-7B-Instruct", "国内直连，注册送额度，有免费模型；聚合 DeepSeek/Qwen/GLM 等"),
        Preset("deepseek", "DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat", "深度求索官方；推理模型填 deepseek-reasoner"),
        Preset("moonshot", "月之暗面 Kimi", "https://api.moonshot.cn/v1", "moonshot-v1-8k", "Kimi 长文本见长；长上下文可填 moonshot-v1-128k"),
        Preset("zhipu", "智谱 GLM", "https://open.bigmodel.cn/api/paas/v4", "glm-4.6", "清华智谱；免费纯文本 glm-4-flash；看图须用视觉模型 glm-4.5v / glm-4.6v"),
        Preset("qwen", "通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-plus", "阿里云百炼；旗舰 qwen-max、极速 qwen-flash，新用户送千万 Token"),
        Preset("volcengine", "火山方舟", "https://ark.cn-beijing.volces.com/api/v3", "", "字节豆包；模型处填推理接入点 ID（ep-xxxx）"),
        Preset("hunyuan", "腾讯混元", "https://api.hunyuan.cloud.tencent.com/v1", "hunyuan-turbos-latest", "腾讯云混元；轻量免费可填 hunyuan-lite"),
        Preset("minimax", "MiniMax", "https://api.minimax.chat/v1", "MiniMax-Text-01", "稀宇科技；abab / MiniMax-Text 系列"),
        Preset("lingyi", "零一万物", "https://api.lingyiwanwu.com/v1", "yi-lightning", "零一万物 Yi 系列，性价比高"),
        Preset("openrouter", "OpenRouter", "https://openrouter.ai/api/v1", "deepseek/deepseek-chat:free", "聚合全球模型（GPT/Claude/Gemini 等），含免费额度"),
        Preset("ollama", "本地 Ollama", "http://192.168.1.100:11434/v1", "qwen2.5", "局域网本地模型，免 Key；地址改成电脑的局域网 IP"),
        Preset("custom", "自定义接口", "", "", "任意 OpenAI 兼容服务，自填地址与模型")
    )

    private fun prefs(ctx: Context): SharedPreferences =
        Users.prefs(ctx, PREF)

    private fun cleanTemperature(ctx: Context): Double {
        // Clamps the stored value to 0..2 and rounds it to two decimals, because widening a float
        // shows noise: 0.7f becomes 0.699999988079071, and rounding gives 0.7 back; 1.2345f gives
        // 123.45… rounded to 123, so 1.23.
        val t = prefs(ctx).getFloat("temperature", 0.7f).toDouble().coerceIn(0.0, 2.0)
        return Math.round(t * 100) / 100.0
    }

    /**
     * Threads are created on demand and reused, so a slow stream never blocks a later chat() call.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Generation counter for streaming: a worker keeps the value it saw at start and stops
     * delivering callbacks once the counter moves on.
     */
    @Volatile
    private var activeReqId = 0

    /**
     * Connection of the stream in progress, kept so cancel() can break a blocking read from
     * another thread.
     */
    private val activeConn = AtomicReference<HttpURLConnection?>(null)

    /**
     * Bumping the id first makes the old worker ignore its results; disconnecting then makes its
     * pending read fail, and that failure is swallowed because the ids no longer match. chat()
     * takes no part in this.
     */
    fun cancel() {
        activeReqId++
        activeConn.getAndSet(null)?.disconnect()
    }

    fun presetsJson(): String {
        val arr = JSONArray()
        for (p in PRESETS) {
            arr.put(JSONObject().apply {
                put("key", p.key); put("name", p.name); put("baseUrl", p.baseUrl)
                put("model", p.model); put("desc", p.desc)
            })
        }
        return arr.toString()
    }

    /**
     * Hands the settings to the UI with the key decrypted, so the returned text holds the key in
     * readable form; missing values fall back to the first preset's key, empty strings and 0.7.
     */
    fun configJson(ctx: Context): String {
        val p = prefs(ctx)
        return JSONObject().apply {
            put("preset", p.getString("preset", "siliconflow") ?: "siliconflow")
            put("baseUrl", p.getString("baseUrl", "") ?: "")
            put("apiKey", CryptoUtil.decrypt(p.getString("apiKey", "") ?: ""))
            put("model", p.getString("model", "") ?: "")
            put("temperature", p.getFloat("temperature", 0.7f))
            put("systemPrompt", p.getString("systemPrompt", "") ?: "")
        }.toString()
    }

    /**
     * Overwrites all six fields at once, so a field missing from cfg resets to its default rather
     * than keeping the old value; temperature is clamped to 0..2 before it is stored.
     */
    fun saveConfig(ctx: Context, cfg: JSONObject) {
        prefs(ctx).edit {
            putString("preset", cfg.optString("preset", "siliconflow"))
            putString("baseUrl", cfg.optString("baseUrl", ""))
            putString("apiKey", CryptoUtil.encrypt(cfg.optString("apiKey", "")))
            putString("model", cfg.optString("model", ""))
            putFloat("temperature", cfg.optDouble("temperature", 0.7).toFloat().coerceIn(0f, 2f))
            putString("systemPrompt", cfg.optString("systemPrompt", ""))
        }
    }

    /**
     * Resolves (baseUrl, model): saved values win, blank ones fall back to the saved preset, and
     * an unknown preset key leaves them empty. A base ending in "/v1/" loses the trailing slash,
     * so appending "/chat/completions" never gives a double slash.
     */
    private fun endpoint(ctx: Context): Pair<String, String> {
        val p = prefs(ctx)
        val preset = PRESETS.find { it.key == (p.getString("preset", "") ?: "") }
        var base = p.getString("baseUrl", "") ?: ""
        if (base.isBlank()) base = preset?.baseUrl ?: ""
        var model = p.getString("model", "") ?: ""
        if (model.isBlank()) model = preset?.model ?: ""
        return Pair(base.trim().trimEnd('/'), model.trim())
    }

    private fun insecureEndpointError(base: String, hasKey: Boolean): String? {
        if (!base.startsWith("http://", ignoreCase = true)) return null
        if (!hasKey) return null
        val host = try {
            URL(base).host.lowercase()
        } catch (_: Exception) {
            return "接口地址格式不正确"
        }
        val local = host == "localhost" || host == "127.0.0.1"
                || host.startsWith("10.")
                || Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(host)
                || host.startsWith("192.168.")
        return if (local) null else
            "为保护你的 API Key，已拒绝通过公网明文 HTTP 发送。请把接口改成 https 地址，或使用本地/局域网服务。"
    }

    /**
     * Non-streaming request; cb is called exactly once with either a reply or an error text, and a
     * failure inside cb itself lands in the generic catch and calls cb again.
     */
    fun chat(ctx: Context, messages: JSONArray, cb: (reply: String, error: String?) -> Unit) {
        pool.execute {
            var conn: HttpURLConnection? = null
            try {
                val (base, model) = endpoint(ctx)
                if (base.isBlank()) { cb("", "尚未配置接口地址，请点右上角「设置」选择服务或填写地址"); return@execute }
                if (model.isBlank()) { cb("", "尚未配置模型名，请在设置里填写（火山方舟需填接入点 ID）"); return@execute }

                val key = CryptoUtil.decrypt(prefs(ctx).getString("apiKey", "") ?: "")
                insecureEndpointError(base, key.isNotBlank())?.let { msg -> cb("", msg); return@execute }
                val body = JSONObject().apply {
                    put("model", model)
                    put("messages", messages)
                    put("stream", false)
                    put("temperature", cleanTemperature(ctx))
                }.toString()

                conn = (URL("$base/chat/completions").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 120000
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    if (key.isNotBlank()) setRequestProperty("Authorization", "Bearer ${key.trim()}")
                    doOutput = true
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                val code = conn.responseCode
                // For error codes the body comes from errorStream, which can be null, in which
                // case the text is empty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                if (code !in 200..299) {
                    cb("", "接口返回 $code：${friendlyError(text, code)}"); return@execute
                }
                val json = JSONObject(text)
                val choices = json.optJSONArray("choices")
                // Only the first choice's message.content is used; a 2xx body without choices is
                // reported with its first 200 characters.
                if (choices == null || choices.length() == 0) { cb("", "接口未返回内容：${text.take(200)}"); return@execute }
                val msg = choices.getJSONObject(0).optJSONObject("message")
                val content = msg?.optString("content", "") ?: ""
                if (content.isBlank()) cb("", "模型返回了空内容") else cb(content, null)
            } catch (e: SocketTimeoutException) {
                cb("", "请求超时，请检查网络或稍后重试")
            } catch (e: UnknownHostException) {
                cb("", "无法连接服务器：${e.message}")
            } catch (e: SSLException) {
                cb("", "加密连接失败：${e.message}")
            } catch (e: Exception) {
                cb("", "请求失败：${e.message}")
            } finally {
                conn?.disconnect()
            }
        }
    }

    /**
     * cancel() runs before the id is read, so this call gets a fresh id and any earlier stream is
     * stopped.
     */
    fun chatStream(ctx: Context, messages: JSONArray, onChunk: (String) -> Unit, onDone: (full: String, error: String?) -> Unit) {
        cancel()
        val reqId = activeReqId
        pool.execute {
            var conn: HttpURLConnection? = null
            val full = StringBuilder()
            try {
                val (base, model) = endpoint(ctx)
                if (base.isBlank()) { onDone("", "尚未配置接口地址，请点右上角「设置」选择服务或填写地址"); return@execute }
                if (model.isBlank()) { onDone("", "尚未配置模型名，请在设置里填写（火山方舟需填接入点 ID）"); return@execute }
                // Checks for a cancel that arrived while this task waited in the pool, before any
                // network work starts.
                if (activeReqId != reqId) return@execute

                val key = CryptoUtil.decrypt(prefs(ctx).getString("apiKey", "") ?: "")
                insecureEndpointError(base, key.isNotBlank())?.let { msg -> onDone("", msg); return@execute }
                val body = JSONObject().apply {
                    put("model", model)
                    put("messages", messages)
                    put("stream", true)
                    put("temperature", cleanTemperature(ctx))
                }.toString()

                conn = (URL("$base/chat/completions").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 120000
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "text/event-stream")
                    if (key.isNotBlank()) setRequestProperty("Authorization", "Bearer ${key.trim()}")
                    doOutput = true
                }
                // Published before the body is written, so a cancel() during the upload or the
                // wait for headers can already disconnect it.
                activeConn.set(conn)
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                val code = conn.responseCode
                if (code !in 200..299) {
                    val errText = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    onDone("", "接口返回 $code：${friendlyError(errText, code)}"); return@execute
                }
                // Lines not starting with "data:" (event names, comments, blank separators) are
                // skipped, and "[DONE]" ends nothing by itself; the loop stops at end of stream or
                // when the id changes, because return@use leaves the whole reader block.
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.lineSequence().forEach { raw ->
                        if (activeReqId != reqId) return@use
                        val line = raw.trim()
                        if (line.startsWith("data:")) {
                            val payload = line.removePrefix("data:").trim()
                            if (payload.isEmpty() || payload == "[DONE]") return@forEach
                            val delta = parseDelta(payload)
                            if (delta.isNotEmpty()) { full.append(delta); onChunk(delta) }
                        }
                    }
                }
                // An empty result after a clean 2xx read usually means the server sent no SSE
                // deltas, for example when it ignored stream=true and answered with one JSON body.
                if (activeReqId == reqId) {
                    if (full.isEmpty()) onDone("", "模型返回了空内容（该接口可能不支持流式，请反馈切换）")
                    else onDone(full.toString(), null)
                }
            } catch (e: SocketTimeoutException) {
                if (activeReqId == reqId) onDone(full.toString(), "请求超时，请检查网络或稍后重试")
            } catch (e: UnknownHostException) {
                if (activeReqId == reqId) onDone(full.toString(), "无法连接服务器：${e.message}")
            } catch (e: SSLException) {
                if (activeReqId == reqId) onDone(full.toString(), "加密连接失败：${e.message}")
            } catch (e: Exception) {
                // A generic failure after some text has arrived, such as the connection dropping
                // mid-stream, is reported as success with the partial text and no error.
                if (activeReqId == reqId) {
                    val m = e.message ?: ""
                    if (full.isEmpty()) onDone("", "请求失败：$m") else onDone(full.toString(), null)
                }
            } finally {
                // Cleared only if it still holds this connection, so a newer stream's connection,
                // set in the meantime, is not dropped.
                activeConn.compareAndSet(conn, null)
                conn?.disconnect()
            }
        }
    }

    /**
     * Pulls the text of choices[0].delta.content. A string is used as is; an array of parts is
     * joined from parts whose type is "text" or missing, so
     * [{"type":"text","text":"Hi"},{"type":"image_url"}] gives "Hi". Malformed JSON or any other
     * shape gives "", which the caller skips.
     */
    private fun parseDelta(payload: String): String {
        return try {
            val choices = JSONObject(payload).optJSONArray("choices")
            if (choices == null || choices.length() == 0) return ""
            val delta = choices.getJSONObject(0).optJSONObject("delta") ?: return ""
            var out = ""
            val content = delta.opt("content")
            when (content) {
                is String -> out = content
                is JSONArray -> {
                    val s = StringBuilder()
                    for (i in 0 until content.length()) {
                        val part = content.optJSONObject(i) ?: continue
                        if (part.optString("type", "text") == "text") s.append(part.optString("text", ""))
                    }
                    out = s.toString()
                }
            }
            out
        } catch (_: Exception) { "" }
    }

    /**
     * Prefers the server's own message, first error.message and else a top-level message, cut to
     * 180 characters. If that is blank or the body is not JSON, it falls back to a fixed text for
     * 401/403/404/429 or the raw body's first 180 characters. For example, 401 with
     * {"error":{"message":"bad key"}} yields "bad key".
     */
    private fun friendlyError(resp: String, code: Int): String {
        val generic = when (code) {
            401 -> "API Key 无效或未填写"
            403 -> "没有权限访问该模型"
            404 -> "接口地址或模型名不正确"
            429 -> "请求过于频繁或额度不足"
            else -> resp.take(180)
        }
        return try { val o = JSONObject(resp).optJSONObject("error"); (if (o != null) o.optString("message", "") else JSONObject(resp).optString("message", "")).ifBlank { null }?.take(180) ?: generic } catch (_: Exception) { generic }
    }

    /** 关键词搜索网易云音乐，返回歌名/歌手/歌曲 id */
    fun searchMusic(query: String, max: Int = 8): List<SongHit> {
        // Runs on the calling thread and blocks, so callers must keep it off the main thread; any
        // failure, including a non-2xx reply whose inputStream throws, gives an empty list.
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        var conn: HttpURLConnection? = null
        try {
            // max is sent as the count parameter and also enforced while parsing, in case the
            // service returns more.
            val url = "https://music-api.gdstudio.xyz/api.php?types=search&source=netease&name=" +
                URLEncoder.encode(q, "UTF-8") + "&count=" + max
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 12000; readTimeout = 15000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) WelteVel")
                instanceFollowRedirects = true
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val arr = JSONArray(text)
            val out = ArrayList<SongHit>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries with neither name nor title are skipped; an artist array is joined with
                // "/", so ["A","B"] becomes "A/B", and else a string artist or the author field is
                // used.
                val name = o.optString("name").ifBlank { o.optString("title") }
                if (name.isBlank()) continue
                val artistField = o.opt("artist")
                val artist = when (artistField) {
                    is JSONArray -> (0 until artistField.length()).joinToString("/") { artistField.optString(it) }
                    is String -> artistField
                    else -> o.optString("author")
                }
                // url_id is preferred over id; both may be blank, leaving the hit's id empty.
                val id = o.optString("url_id").ifBlank { o.optString("id") }
                out.add(SongHit(name, artist, id))
                if (out.size >= max) break
            }
            return out
        } catch (_: Exception) {
            return emptyList()
        } finally {
            conn?.disconnect()
        }
    }

    /** 联网搜索：用 Bing RSS（返回 XML，免 Key） */
    fun webSearch(query: String, max: Int = 5): List<SearchHit> {
        // Blocking like searchMusic; any network or parse failure becomes an empty list instead of
        // an exception.
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        var conn: HttpURLConnection? = null
        return try {
            val url = "https://www.bing.com/search?q=" + URLEncoder.encode(q, "UTF-8") + "&format=rss"
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12000
                readTimeout = 15000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) WelteVel/1.9.9.7")
                instanceFollowRedirects = true
            }
            val xml = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            parseRss(xml, max)
        } catch (_: Exception) {
            emptyList()
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Non-greedy matching takes each <item> block in order; the size check runs before adding, so
     * at most max hits come back and items with a blank title are dropped.
     */
    private fun parseRss(xml: String, max: Int): List<SearchHit> {
        val out = ArrayList<SearchHit>()
        for (m in Regex("<item>([\\s\\S]*?)</item>", RegexOption.IGNORE_CASE).findAll(xml)) {
            if (out.size >= max) break
            val item = m.groupValues[1]
            val title = parseRssTag(item, "title")
            val link = parseRssTag(item, "link")
            val desc = parseRssTag(item, "description")
            if (title.isNotBlank()) out.add(SearchHit(title, link, desc))
        }
        return out
    }

    private fun parseRssTag(item: String, tag: String): String {
        // Takes the first match only, and only a bare opening tag without attributes matches; a
        // missing tag gives "".
        val m = Regex("<$tag>([\\s\\S]*?)</$tag>", RegexOption.IGNORE_CASE).find(item) ?: return ""
        return cleanXml(m.groupValues[1])
    }

    /**
     * CDATA is unwrapped before tags are stripped so its text survives, and &amp; is decoded last
     * so "&amp;lt;" ends as "&lt;" rather than "<"; runs of whitespace then collapse to single
     * spaces.
     */
    private fun cleanXml(raw: String): String {
        var s = raw.trim()
        s = s.replace(Regex("<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>"), "$1")
        s = s.replace(Regex("<[^>]+>"), "")
        s = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")
        return s.replace(Regex("\\s+"), " ").trim()
    }

    /** 把搜索结果组织成一段提示词，供模型基于联网信息回答 */
    fun searchContext(query: String, hits: List<SearchHit>): String {
        // An empty list gives "", letting the caller send the question without a search preamble.
        if (hits.isEmpty()) return ""
        val sb = StringBuilder()
        sb.append("以下是关于「").append(query).append("」的实时联网搜索结果，仅供参考。回答时可引用，并注明信息来自搜索结果；若与你的知识冲突请说明。\n\n")
        hits.forEachIndexed { i, h ->
            sb.append("[").append(i + 1).append("] ").append(h.title)
            if (h.snippet.isNotBlank()) sb.append(" — ").append(h.snippet.take(300))
            if (h.url.isNotBlank()) sb.append(" (").append(h.url).append(")")
            sb.append("\n")
        }
        return sb.toString()
    }
}
