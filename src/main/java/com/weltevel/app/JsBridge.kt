/*
 * Exposes a set of methods to page JavaScript through @JavascriptInterface, acting as glue between
 * the web UI and native code. Each method does one of three things: it forwards to the BridgeHost
 * supplied at construction, calls a module object with the stored Context, or reads and writes
 * SharedPreferences obtained through Users.prefs. Methods that return collections build JSON with
 * org.json and hand it back as a string, so the page must parse every result. The two
 * user-switching methods tell the host through onUserChanged only after the Users call succeeds.
 */
package com.weltevel.app

import android.content.Context
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * 暴露给网页的 Bridge。
 * 只做薄的胶水层，实际逻辑委托给宿主与各模块。
 */
class JsBridge(private val context: Context, private val host: BridgeHost) {

    /**
     * A getter, not a stored field, so Users.prefs is called again on every access to prefs and no
     * instance is kept by the bridge between calls.
     */
    private val prefs: SharedPreferences get() = Users.prefs(context, "weltevel_v1")

    /**
     * Returns null to the page when saveState has never stored anything.
     */
    @JavascriptInterface
    fun loadState(): String? = prefs.getString("state", null)

    @JavascriptInterface
    fun saveState(json: String) {
        // Each call replaces the whole stored string without parsing it; apply() updates the
        // in-memory value at once and writes to disk in the background.
        prefs.edit().putString("state", json).apply()
    }

    @JavascriptInterface
    fun openUrl(url: String) = host.openUrl(url)

    @JavascriptInterface
    fun openPlayer() = host.openPlayer()

    @JavascriptInterface
    fun openAi() = host.openAi()

    @JavascriptInterface
    fun openScanner() = host.openScanner()

    @JavascriptInterface
    fun pickQrImage() = host.pickQrImage()

    @JavascriptInterface
    fun openExternal(url: String) = host.openExternal(url)

    @JavascriptInterface
    fun copyText(text: String) = host.copyText(text)

    @JavascriptInterface
    fun setReadingMode(on: Boolean) = host.setReadingMode(on)

    /**
     * Reads the host's property at call time, so the page gets a snapshot and must call again to
     * see a newer count.
     */
    @JavascriptInterface
    fun getBlockedCount(): Int = host.blockedCount

    /** 广告过滤规则条数 */
    @JavascriptInterface
    fun getRuleCount(): Int = AdBlocker.ruleCount()

    @JavascriptInterface
    fun getAppVersion(): String {
        return try {
            // A missing package makes getPackageInfo throw, and versionName may be null; both
            // cases give the page an empty string instead of an exception.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    /** 下载列表 */
    @JavascriptInterface
    fun listDownloads(): String = Downloads.listJson(context)

    @JavascriptInterface
    fun openDownload(id: String): Boolean = Downloads.open(context, id)

    @JavascriptInterface
    fun deleteDownload(id: String): Boolean = Downloads.delete(context, id)

    // ===== 广告过滤：智能记录与管理（白名单 / 黑名单 / 拦截图片 / 在线规则） =====

    /** 广告过滤完整信息（拦截统计、规则数、黑白名单、拦截图片、在线规则数） */
    @JavascriptInterface
    fun getAdInfo(): String {
        // The stats result is read positionally as first, second and third, published below as the
        // domain, nav and dom counts.
        val st = AdBlocker.stats()
        // Each set is sorted before it is copied into a JSONArray, so the page gets the same order
        // on every call.
        val wl = JSONArray(); AdBlocker.whitelist().sorted().forEach { wl.put(it) }
        val bl = JSONArray(); AdBlocker.blacklist().sorted().forEach { bl.put(it) }
        val imgUrls = JSONArray(); AdBlocker.blockedImageUrls().sorted().forEach { imgUrls.put(it) }
        val imgHosts = JSONArray(); AdBlocker.blockedImageHosts().sorted().forEach { imgHosts.put(it) }
        return JSONObject().apply {
            put("total", AdBlocker.totalBlocked)
            put("domain", st.first); put("nav", st.second); put("dom", st.third)
            put("rules", AdBlocker.ruleCount())
            put("whitelist", wl); put("blacklist", bl)
            put("blockedImages", imgUrls); put("blockedImgHosts", imgHosts)
            put("onlineCount", AdBlocker.onlineDomainCount())
        }.toString()
    }

    /** 在线规则面板信息（源列表 + 开关 + 状态） */
    @JavascriptInterface
    fun getOnlineRuleInfo(): String {
        // Lists every source's key, name and desc. The page uses the key with setOnlineSource, and
        // "source" below reports the key currently chosen.
        val srcs = JSONArray()
        OnlineRules.SOURCES.forEach {
            srcs.put(JSONObject().apply { put("key", it.key); put("name", it.name); put("desc", it.desc) })
        }
        return JSONObject().apply {
            put("enabled", OnlineRules.isEnabled(context))
            put("source", OnlineRules.currentSource(context))
            put("lastSuccess", OnlineRules.lastSuccess(context)); put("count", OnlineRules.cachedCount(context))
            // A snapshot taken at call time; the page must poll this method to see an update
            // finish.
            put("updating", OnlineRules.isUpdating)
            put("sources", srcs)
        }.toString()
    }

    @JavascriptInterface
    fun setOnlineRuleEnabled(on: Boolean) {
        OnlineRules.setEnabled(context, on)
        // Turning rules off also clears the cache, but turning them on does not start a fetch;
        // triggerOnlineUpdate is a separate call.
        if (!on) OnlineRules.clear(context) // 主动关闭联网规则时清缓存
    }

    @JavascriptInterface
    fun setOnlineSource(key: String) = OnlineRules.setSource(context, key)

    @JavascriptInterface
    fun triggerOnlineUpdate() {
        // The three-argument completion callback is ignored, so the result reaches the page only
        // through a later getOnlineRuleInfo call.
        OnlineRules.update(context) { _, _, _ -> }
    }

    @JavascriptInterface
    fun clearOnlineRules() = OnlineRules.clear(context)

    @JavascriptInterface
    fun addWhitelist(hostStr: String) = AdBlocker.addWhitelist(context, hostStr)

    @JavascriptInterface
    fun removeWhitelist(hostStr: String) = AdBlocker.removeWhitelist(context, hostStr)

    @JavascriptInterface
    fun addBlacklist(hostStr: String) = AdBlocker.addBlacklist(context, hostStr)

    @JavascriptInterface
    fun removeBlacklist(hostStr: String) = AdBlocker.removeBlacklist(context, hostStr)

    @JavascriptInterface
    fun removeBlockedImage(url: String) = AdBlocker.removeBlockedImageUrl(context, url)

    @JavascriptInterface
    fun removeBlockedImageHost(hostStr: String) = AdBlocker.removeBlockedImageHost(context, hostStr)

    @JavascriptInterface
    fun resetAdStats() = AdBlocker.reset()

    // ===== 离线阅读：书架 =====

    @JavascriptInterface
    fun getNovelContent(): String = host.novelContent

    @JavascriptInterface
    fun openChapter(url: String) = host.openChapter(url)

    @JavascriptInterface
    fun getBookshelf(): String {
        // Only the chapter count is sent, not the chapter list, which keeps the payload small
        // whatever the book's length.
        val arr = JSONArray()
        Bookshelf.all(context).forEach { b ->
            arr.put(JSONObject().apply {
                put("title", b.title); put("host", b.host)
                put("chapters", b.chapters.size); put("progress", b.progress)
                put("addedAt", b.addedAt)
            })
        }
        // Wrapped under "books", so an empty shelf still gives {"books":[]} rather than a bare
        // array.
        return JSONObject().put("books", arr).toString()
    }

    @JavascriptInterface
    fun removeBook(title: String) = Bookshelf.remove(context, title)

    // ===== 本地电子书 =====

    /** 触发文件选择器导入一本 */
    @JavascriptInterface
    fun importBook() = host.openBookPicker()

    @JavascriptInterface
    fun getSupportedFormats(): String {
        // Unlike the other list methods, this returns a bare JSON array with no wrapping object.
        val a = JSONArray(); BookParser.SUPPORTED.forEach { a.put(it) }
        return a.toString()
    }

    /** 已导入的本地书列表 */
    @JavascriptInterface
    fun getLocalBooks(): String {
        val arr = JSONArray()
        LocalBooks.list(context).forEach { m ->
            arr.put(JSONObject().apply {
                put("id", m.id); put("title", m.title); put("format", m.format)
                put("chapters", m.chapters); put("size", m.size)
                put("addedAt", m.addedAt); put("progress", m.progress)
                // Every entry carries a constant local=true, a field that getBookshelf's entries
                // lack.
                put("warning", m.warning); put("local", true)
            })
        }
        // Uses the same {"books":[...]} shape as getBookshelf.
        return JSONObject().put("books", arr).toString()
    }

    @JavascriptInterface
    fun openLocalBook(id: String) = host.openLocalBook(id)

    @JavascriptInterface
    fun removeLocalBook(id: String) = LocalBooks.delete(context, id)

    /**
     * The chapter index is passed through unchecked; any range handling is left to LocalBooks.
     */
    @JavascriptInterface
    fun setLocalBookProgress(id: String, chapter: Int) = LocalBooks.updateProgress(context, id, chapter)

    /** 导出本地书（JSON） */
    @JavascriptInterface
    fun exportLocalBook(id: String): String = LocalBooks.exportJson(context, id) ?: ""

    // ===== 书签 =====

    @JavascriptInterface
    fun getBookmarks(): String {
        val arr = JSONArray()
        Bookmarks.all(context).forEach { b ->
            arr.put(JSONObject().apply {
                put("title", b.title); put("url", b.url); put("addedAt", b.addedAt)
            })
        }
        // Wrapped under "items", unlike the "books" key used by the two book lists.
        return JSONObject().put("items", arr).toString()
    }

    @JavascriptInterface
    fun removeBookmark(url: String) = Bookmarks.remove(context, url)

    @JavascriptInterface
    fun isBookmarked(url: String): Boolean = Bookmarks.contains(context, url)

    // ===== TTS 朗读 =====

    @JavascriptInterface
    fun speak(text: String) = host.speak(text)

    @JavascriptInterface
    fun stopSpeak() = host.stopSpeak()

    /** 发音人列表（JSON） */
    @JavascriptInterface
    fun getVoiceList(): String = host.getVoiceList()

    /** 选用某个发音人（id 来自 getVoiceList） */
    @JavascriptInterface
    fun setVoice(id: String) = host.setVoice(id)

    // ===== 媒体嗅探（解析器模式 / 检测报告） =====

    /** 当前嗅探配置快照 */
    @JavascriptInterface
    fun getSniffConfig(): String = SniffConfig.snapshot(context)

    /**
     * The mode string goes to SniffConfig as received; no check is made here.
     */
    @JavascriptInterface
    fun setSniffMode(mode: String) = SniffConfig.set(context, mode)

    /** 最近一次嗅探报告 */
    @JavascriptInterface
    fun getSniffReport(): String = SniffConfig.lastReport(context)

    // ===== 多用户历史（用户档案 + 历史记录 + 无痕模式） =====

    @JavascriptInterface
    fun getUserState(): String = Users.snapshot(context)

    @JavascriptInterface
    fun addUser(name: String) = Users.add(context, name)

    @JavascriptInterface
    fun switchUser(id: String) {
        // When Users.switch returns false, the host is not notified and keeps its current state.
        if (Users.switch(context, id)) host.onUserChanged()
    }

    @JavascriptInterface
    fun renameUser(id: String, name: String) = Users.rename(context, id, name)

    @JavascriptInterface
    fun removeUser(id: String): Boolean {
        // Removing the current user switches to another, which the host is told of as after switchUser.
        val wasCurrent = Users.currentId(context) == id
        // wasCurrent is read before removal because the current id may change once the user is
        // gone. The host is notified only when removal succeeded and that user was current.
        return Users.remove(context, id).also { if (it && wasCurrent) host.onUserChanged() }
    }

    @JavascriptInterface
    fun sniffMedia() = host.sniffMedia()

    @JavascriptInterface
    fun getHistory(): String = History.json(context)

    @JavascriptInterface
    fun clearHistory() = History.clear(context)

    @JavascriptInterface
    fun removeHistory(url: String) = History.remove(context, url)

    /** 阅读字体大小（px，12~34） */
    @JavascriptInterface
    fun setFontScale(px: Int) {
        // Clamped before storing, e.g. 40 is saved as 34 and 8 as 12.
        Users.prefs(context, "font_v1").edit().putInt("reader", px.coerceIn(12, 34)).apply()
    }

    /** 无痕模式开关 */
    @JavascriptInterface
    fun setIncognito(on: Boolean) {
        // The flag is kept in the "history_v1" preferences, the same file name family used for
        // history.
        Users.prefs(context, "history_v1").edit().putBoolean("incognito", on).apply()
    }

    /** 阅读模式翻页方式：swipe(左右滑动)，其余值一律按 tap(点击) 处理 */
    @JavascriptInterface
    fun setTurnMode(mode: String) {
        // Matching is exact and case-sensitive, so "Swipe" or "" is stored as "tap".
        val m = if (mode == "swipe") "swipe" else "tap"
        Users.prefs(context, "reader_v1").edit().putString("turnMode", m).apply()
    }

    // ===== 阅读标注 =====

    /** 全部阅读标注（JSON） */
    @JavascriptInterface
    fun getReaderMarks(): String = ReaderMarks.json(context)

    /** 用传入的 JSON 全量替换标注 */
    @JavascriptInterface
    fun setReaderMarks(json: String) = ReaderMarks.replaceAll(context, json)

    /**
     * Deletes a single mark by id, while setReaderMarks replaces the full set.
     */
    @JavascriptInterface
    fun removeReaderMark(id: String) = ReaderMarks.remove(context, id)

    @JavascriptInterface
    fun clearReaderMarks() = ReaderMarks.clear(context)

    /** Bridge 委托给宿主执行的操作 */
    interface BridgeHost : TtsHost {
        // Returned to the page unchanged by getBlockedCount.
        val blockedCount: Int
        /** 当前小说章节内容 */
        val novelContent: String
        /** 用户档案切换后回调 */
        fun onUserChanged()
        // Reached from openUrl. Whether navigation happens in the WebView or elsewhere is decided
        // by the host, and openExternal is a separate entry.
        fun openUrl(url: String)
        fun openPlayer()
        fun openAi()
        fun openScanner()
        fun pickQrImage()
        fun openExternal(url: String)
        fun copyText(text: String)
        fun setReadingMode(on: Boolean)
        /** 拉起文件选择器导入电子书 */
        fun openBookPicker()
        /** 在阅读器中打开一本本地书（按 id） */
        fun openLocalBook(id: String)
        // Reached from the page's openChapter with the chapter URL as given.
        fun openChapter(url: String)
        /** 嗅探当前页的媒体地址 */
        fun sniffMedia()
    }

    /** 语音朗读 */
    interface TtsHost {
        /** 朗读文本 */
        fun speak(text: String)
        /** 停止朗读 */
        fun stopSpeak()
        /** 发音人列表（JSON） */
        fun getVoiceList(): String
        /** 选定发音人 */
        fun setVoice(id: String)
    }
}
