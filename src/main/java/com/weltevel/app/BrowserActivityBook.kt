/*
 * Saves a whole web novel to the bookshelf by driving hidden WebViews one page at a time.
 * startSaveBook either reuses the reader's chapter list or runs the catalog script on the current
 * page, and readCatalogPages follows any further catalog pages. beginSave then creates a tagged
 * fetcher, and fetchOne walks the chapters by index. Each load goes through loadChapter, which
 * hands a fresh client the shared full array, fetched counter and book-name ref. A tagged view in
 * the window acts as a lock, so a second save is refused until releaseFetcher removes it.
 */
package com.weltevel.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** 整本抓取用的隐藏 WebView 的 tag：它在视图树里时，说明正在保存一本 */
private const val FETCHER_TAG = "book_fetcher"

/**
 * 每个 chapterFetcher 正在抓的章序号和它的重试标记。同一章重新加载（出错或正文过短）时沿用同一个标记，
 * 所以一章总共只重试一次；换到下一章才换新标记。
 */
private val retryFlags = WeakHashMap<WebView, Pair<Int, Ref.BooleanRef>>()

/**
 * 抓第 idx 章；idx 越过最后一章时收尾：full 里的章节存入书架，提示用户并释放抓取用的 WebView。
 */
fun BrowserActivity.Companion.fetchOne(all: List<Pair<String, String>>, chapterFetcher: WebView, bookName: Ref.ObjectRef<String>,
                                       full: JSONArray, activity: BrowserActivity, fetched: Ref.IntRef, pageUrl: String, idx: Int) {
    // 页面已关闭：不再抓，释放抓取视图
    if (activity.isFinishing || activity.isDestroyed) { releaseFetcher(chapterFetcher); return }
    // Each call handles one index and returns; nothing here loops, so moving on to idx + 1 depends
    // on the chapter's client calling back.
    if (idx < all.size) {
        // 每 20 章报一次进度
        if (idx > 0 && idx % 20 == 0) {
            Toast.makeText(activity, "《${bookName.element}》已抓取 ${fetched.element}/${all.size} 章…", Toast.LENGTH_SHORT).show()
        }
        loadChapter(chapterFetcher, all[idx].second, pageUrl, idx, all, bookName, full, activity, fetched)
        return
    }
    // Chapters keep the insertion order of full, and a missing name or text becomes an empty
    // string.
    val chapters = (0 until full.length()).map {
        val o = full.getJSONObject(it)
        Bookshelf.Chapter(o.optString("name", ""), o.optString("text", ""))
    }
    Bookshelf.add(activity, bookName.element, AdBlocker.hostOf(pageUrl), chapters)
    Toast.makeText(activity, "《${bookName.element}》已加入书架，共 ${chapters.size} 章", Toast.LENGTH_LONG).show()
    // Removing the tagged view here lets a new save start while the reader is being refreshed.
    releaseFetcher(chapterFetcher)
    // 第 30 章时已推入阅读模式、阅读器仍在看这本的，把其余章节补进去
    val shown = activity.lastRead().optString("book", "")
    // With 30 or fewer chapters there was no early push, so nothing is replaced.
    if (all.size > 30 && activity.readerShown && shown == bookName.element) pushIntoReader(all, bookName, full, activity, fetched, false)
}

/**
 * 在隐藏的 chapterFetcher 里加载一章，由 FetchOneWebViewClient 嗅探正文；目录页作为 Referer。
 */
fun BrowserActivity.Companion.loadChapter(chapterFetcher: WebView, url: String, pageUrl: String, idx: Int, all: List<Pair<String, String>>,
                                          bookName: Ref.ObjectRef<String>, full: JSONArray, activity: BrowserActivity, fetched: Ref.IntRef) {
    val last = retryFlags[chapterFetcher]
    // A second load of the same idx reuses the stored flag, while a new idx replaces the map
    // entry. For example, two loads of chapter 5 share one flag, and chapter 6 gets a fresh one.
    val retried = if (last != null && last.first == idx) last.second else Ref.BooleanRef().also { retryFlags[chapterFetcher] = idx to it }
    // The chapter name falls back to an empty string when idx is outside all.
    chapterFetcher.webViewClient = FetchOneWebViewClient(url, activity, retried, idx, all.getOrNull(idx)?.first ?: "",
        full, fetched, chapterFetcher, pageUrl, all, bookName)
    chapterFetcher.loadUrl(url, mapOf("Referer" to pageUrl))
}

/**
 * 把已抓到的章节推入阅读模式，目录换成整本的章节。partial 为 true 时是第 30 章的先行推入：打开阅读器从头显示；
 * 为 false 时是全书抓完后补全：阅读器里换成全书，保持当前滚动位置。
 */
fun BrowserActivity.Companion.pushIntoReader(all: List<Pair<String, String>>, bookName: Ref.ObjectRef<String>, full: JSONArray,
                                             activity: BrowserActivity, fetched: Ref.IntRef, partial: Boolean) {
    if (full.length() == 0) return
    // The content is each chapter's name on one line followed by its text, in fetch order.
    val sb = StringBuilder()
    for (i in 0 until full.length()) {
        val o = full.getJSONObject(i)
        sb.append(o.optString("name", "")).append('\n').append(o.optString("text", "")).append('\n')
    }
    val title = full.getJSONObject(0).optString("name", "")
    // 地址取最后一章的：阅读器据此定位到它，滚动续章从其后一章接着加载
    val url = full.getJSONObject(full.length() - 1).optString("url", "")
    val o = JSONObject().apply {
        put("title", title); put("book", bookName.element); put("url", url); put("content", sb.toString())
    }
    // The reader's catalog becomes the full list, copied so later changes to it leave all
    // untouched.
    activity.rdChapters = all.toMutableList()
    if (partial) {
        activity.openArticle(o, url)
        // With 200 chapters and fetched at 30, this reports 170 still to fetch.
        Toast.makeText(activity, "已载入前 ${full.length()} 章，其余 ${all.size - fetched.element} 章继续在后台抓取", Toast.LENGTH_LONG).show()
    } else {
        // Only the completed push runs the text through purifyChapterText and updates the reader
        // in place. The partial push passes the raw text to openArticle.
        o.put("content", activity.purifyChapterText(sb.toString(), title))
        activity.lastReadJson = o.toString()
        // Setting the index to the last fetched chapter keeps it in step with the url chosen
        // above.
        activity.rdChapterIdx = full.length() - 1
        activity.renderReader(false)
        activity.buildCatalogList()
        activity.updateReaderProgress()
        Toast.makeText(activity, "全书 ${full.length()} 章已载入阅读模式", Toast.LENGTH_SHORT).show()
    }
}

/**
 * 「保存整本」：阅读器目录里已有章节时直接抓，否则在当前页面嗅探目录；书名取正文结果或目录页标题。
 */
fun BrowserActivity.startSaveBook() {
    if (window.decorView.findViewWithTag<View>(FETCHER_TAG) != null) {
        Toast.makeText(this, "正在保存整本，请稍候…", Toast.LENGTH_SHORT).show(); return
    }
    // If both the live page and the intent have no url, pageUrl is empty.
    val pageUrl = web.url ?: intent.getStringExtra("url") ?: ""
    val read = lastRead()
    // 阅读器的目录只在当前页属于这本书时使用，否则是上一本书的
    if (rdChapters.isNotEmpty() && (sameUrl(read.optString("url", ""), pageUrl) || rdChapters.any { sameUrl(it.second, pageUrl) })) {
        beginSave(rdChapters.toList(), bookTitleOf(read.optString("book", "").ifBlank { web.title ?: "" }), pageUrl)
        return
    }
    Toast.makeText(this, "正在识别目录…", Toast.LENGTH_SHORT).show()
    // 目录脚本作答前先占住抓取视图的位置，这时再按也只提示正在保存
    val starting = hiddenWebView(null).apply { tag = FETCHER_TAG }
    val host = AdBlocker.hostOf(pageUrl)
    web.evaluateJavascript(NovelRules.buildCatalogJs(host, SiteMemory.catalogSelectors(this, host))) { raw ->
        val cat = try { JSONObject(decodeJsString(raw) ?: "{}") } catch (_: Exception) { JSONObject() }
        val all = catalogChapters(cat).toMutableList()
        // 目录脚本找到不少于 3 章才算目录页
        if (!cat.optBoolean("isCatalog", false) || all.isEmpty()) {
            releaseFetcher(starting)
            Toast.makeText(this, "未识别到章节目录，请先打开本书的目录页", Toast.LENGTH_SHORT).show(); return@evaluateJavascript
        }
        SiteMemory.remember(this, host, "catalog", cat.optString("sel", ""))
        val name = bookTitleOf(cat.optString("title", "").ifBlank { web.title ?: "" })
        // 目录的其余分页读完后才开始抓，这期间仍占着抓取视图的位置
        readCatalogPages(starting, catalogPages(cat), mutableListOf(pageUrl), all, {}) {
            // The placeholder is released before beginSave adds the real fetcher with the same
            // tag.
            releaseFetcher(starting)
            beginSave(all, name, pageUrl)
        }
    }
}

/** 目录脚本答出的章节（名称, 地址），只取 http 地址 */
private fun catalogChapters(cat: JSONObject): List<Pair<String, String>> {
    val arr = cat.optJSONArray("chapters") ?: JSONArray()
    return (0 until arr.length()).map { arr.getJSONObject(it).let { c -> c.optString("name", "") to c.optString("url", "") } }
        .filter { it.second.startsWith("http") }
}

/** 目录脚本答出的目录分页地址 */
internal fun catalogPages(cat: JSONObject): List<String> {
    val arr = cat.optJSONArray("pages") ?: return emptyList()
    // Blank page entries are dropped, and a missing pages array yields an empty list.
    return (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
}

/**
 * 目录分多页时：pages 里尚未读过（read 里没有）的页按顺序逐一在隐藏的 pager 里加载，用同一目录脚本和本站记住的选择器作答，
 * 新章节追加到 all，已列出的章节地址跳过；加载失败或答不出章节的页跳过。每页添了章节调用 grown，全部读完调用 done。
 */
internal fun BrowserActivity.readCatalogPages(pager: WebView, pages: List<String>, read: MutableList<String>,
                                              all: MutableList<Pair<String, String>>, grown: () -> Unit, done: () -> Unit) {
    val page = pages.firstOrNull { p -> read.none { sameUrl(it, p) } } ?: return done()
    // The page is marked read before loading, so a repeated or failing page is never picked again.
    read.add(page)
    val answered = Ref.BooleanRef()
    // answered makes sure a page advances only once, even if the load finishes twice or an error
    // follows the finish.
    val next = { if (!answered.element) { answered.element = true; readCatalogPages(pager, pages, read, all, grown, done) } }
    pager.webViewClient = object : WebViewClient() {
        override fun onPageFinished(v: WebView?, u: String?) {
            pager.postDelayed({
                val host = AdBlocker.hostOf(page)
                pager.evaluateJavascript(NovelRules.buildCatalogJs(host, SiteMemory.catalogSelectors(this@readCatalogPages, host))) { raw ->
                    if (answered.element) return@evaluateJavascript
                    val cat = try { JSONObject(decodeJsString(raw) ?: "{}") } catch (_: Exception) { JSONObject() }
                    // Chapters are deduplicated by url against everything gathered so far,
                    // including earlier pages.
                    val added = catalogChapters(cat).filter { c -> all.none { sameUrl(it.second, c.second) } }
                    if (added.isNotEmpty()) { all.addAll(added); grown() }
                    next()
                }
            }, 450)
        }
        // A load error skips straight to the next unread page.
        override fun onReceivedError(v: WebView?, code: Int, desc: String?, url: String?) { next() }
    }
    pager.loadUrl(page)
}

/** 建隐藏的抓取 WebView，从第 0 章开始抓 */
private fun BrowserActivity.beginSave(all: List<Pair<String, String>>, name: String, pageUrl: String) {
    val fetcher = hiddenWebView(null).apply { tag = FETCHER_TAG }
    Toast.makeText(this, "开始保存《$name》，共 ${all.size} 章…", Toast.LENGTH_SHORT).show()
    BrowserActivity.fetchOne(all, fetcher, Ref.ObjectRef<String>().apply { element = name }, JSONArray(), this, Ref.IntRef(), pageUrl, 0)
}

private fun releaseFetcher(chapterFetcher: WebView) {
    // The retry entry is dropped, and the view is detached before it is destroyed.
    retryFlags.remove(chapterFetcher)
    (chapterFetcher.parent as? ViewGroup)?.removeView(chapterFetcher)
    chapterFetcher.destroy()
}

/** 从页面标题取书名：《》或【】里的优先，否则取第一段并去掉「最新章节」之类的后缀 */
internal fun bookTitleOf(raw: String): String {
    // For example, "《斗破》最新章节" gives "斗破". Only 1 to 24 characters inside the brackets count.
    Regex("[《【]([^》】]{1,24})[》】]").find(raw)?.let { return it.groupValues[1] }
    // For example, "某书最新章节_某站" splits at "_" to "某书最新章节", and the suffix rule then leaves "某书".
    val t = raw.split(Regex("[_|｜]|\\s[-–—]\\s"))[0]
        .replace(Regex("(最新章节|章节列表|章节目录|全文阅读|在线阅读|无弹窗|目录).*"), "").trim()
    return t.ifBlank { "未命名" }
}
