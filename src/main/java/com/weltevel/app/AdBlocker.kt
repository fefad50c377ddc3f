/*
 * Holds one process-wide ad-filter state and answers "block or allow" questions for URLs,
 * navigations, images and pages. init must run first: it fills the domain, pattern and element
 * lists by parsing the asset rule file through parseRule, falling back to a built-in list if that
 * fails. It also fills the cloud and online domain sets and copies the whitelist, blacklist and
 * image blocks from SharedPreferences. Every check looks at the blacklist before the enabled
 * switch and the whitelist. The add and remove methods change the in-memory sets and then write
 * them back with apply(). buildPopupKillJs and buildDomCleanJs return page scripts, and the second
 * embeds the element rules that apply to the host.
 */
package com.weltevel.app

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import java.net.URL
import java.util.regex.Pattern

/**
 * 原生离线广告过滤器
 * AdBlock 风格规则（||域名^、##元素、@@例外、/正则/），精简内核 + 规则库。
 */
object AdBlocker {

    private const val TAG = "AdBlocker"

    // 规则容器：域名规则、URL 模式规则、元素隐藏规则
    private val domainRules = mutableListOf<DomainRule>()
    /**
     * Holds both /regex/ rules, kept in their original case, and plain substring or * wildcard
     * rules, stored lowercased; shouldBlock tests them against the whole lowercased URL.
     */
    private val patternRules = mutableListOf<PatternRule>()
    /**
     * Filled from "##" rules. Only buildDomCleanJs reads it, so these rules never affect
     * network-level blocking.
     */
    private val elementRules = mutableListOf<ElementRule>()

    // 白名单（含子域）：命中则放行
    private val whitelist = mutableSetOf<String>()
    // 黑名单：用户手动加入的广告站
    //   命中（含任意子域名）→ 导航/资源级全拦截，优先于白名单与总开关
    private val blacklist = mutableSetOf<String>()
    // 图片屏蔽：按归一化 URL 屏蔽单张图片
    //   非白名单站下命中即拦
    private val blockedImages = mutableSetOf<String>()
    /**
     * Entries are lowercase hosts; a host entry also covers all of its subdomains (see
     * isBlockedImageHost).
     */
    private val blockedImgHosts = mutableSetOf<String>()  // 屏蔽整个图片主机
    // 精选云域名库：assets/ad_rules_cloud.txt
    //   与 assets/ad_rules.txt 一样走「静默兜底」——加载失败不影响原有规则
    private val cloudDomains = HashSet<String>()
    // 在线域名规则：由 OnlineRules 缓存载入或通过 addOnlineDomains 加入
    //   与 assets/ad_rules_cloud.txt 隔离
    private val onlineDomains = HashSet<String>()
    // 总开关：关闭后除黑名单/图片屏蔽外不做拦截
    @Volatile var enabled = true
    // 总拦截计数 + 各层分维度命中计数
    @Volatile var totalBlocked = 0
        /**
         * Outside code can read the total, but only addBlocked and reset change it, which keeps it
         * equal to the sum of the three counters below.
         */
        private set
    /**
     * These three per-layer counters change only through addBlocked and reset, and stats() reads
     * them.
     */
    private var domainBlocked = 0   // 层1 域名库命中
    private var navBlocked = 0      // 导航级全拦
    private var domBlocked = 0      // 层2 DOM 元素命中
    /**
     * Adds the parsed asset rules to the current sizes of the cloud and online sets, e.g. 120
     * parsed rules + 300 cloud + 0 online = 420. Online domains added later raise the count
     * without touching ruleCount.
     */
    fun ruleCount(): Int = ruleCount + cloudDomains.size + onlineDomains.size
    /**
     * The Triple holds, in order, the domain-layer, navigation and DOM counts.
     */
    fun stats(): Triple<Int, Int, Int> = Triple(domainBlocked, navBlocked, domBlocked)
    enum class BlockType { DOMAIN, NAV, DOM }
    /**
     * Adds n both to the total and to the counter chosen by type. For example, addBlocked(3,
     * BlockType.DOM) raises totalBlocked and domBlocked by 3 each, and a call with no arguments
     * counts one DOMAIN hit.
     */
    fun addBlocked(n: Int = 1, type: BlockType = BlockType.DOMAIN) {
        totalBlocked += n
        when (type) {
            BlockType.DOMAIN -> domainBlocked += n
            BlockType.NAV -> navBlocked += n
            BlockType.DOM -> domBlocked += n
        }
    }
    fun reset() { totalBlocked = 0; domainBlocked = 0; navBlocked = 0; domBlocked = 0 }
    /**
     * Set only after parsing, by loadBuiltinRules or loadFallbackRules, so it stays 0 until init
     * has run.
     */
    private var ruleCount = 0
    /**
     * One preferences file, opened through Users.prefs, holds all four persisted string sets named
     * below.
     */
    private const val PREFS = "adblocker_prefs"
    private const val KEY_WHITELIST = "whitelist"
    private const val KEY_BLACKLIST = "blacklist"
    private const val KEY_BLOCKED_IMAGES = "blocked_images"
    private const val KEY_BLOCKED_IMG_HOSTS = "blocked_img_hosts"

    /**
     * Returns early once domainRules has entries, so later calls do not parse or add rules twice.
     * Loading order matters: the rule lists are filled first, then the cloud set and the three
     * persisted user sets.
     */
    fun init(context: Context) {
        if (domainRules.isNotEmpty()) return
        loadBuiltinRules(context)
        loadCloudDomains(context)  // 精选云域名库（静默兜底）
        loadWhitelist(context)
        loadBlacklist(context)
        loadImageBlocks(context)
        // 在线域名规则：启用时载入本地缓存
        if (OnlineRules.isEnabled(context)) {
            // When online rules are disabled, the cached online domains are not loaded, and
            // onlineDomains keeps whatever addOnlineDomains has put in it.
            OnlineRules.loadCacheInto(context, onlineDomains)
        }
        Log.d(TAG, "规则加载完成: 域名${domainRules.size} 云域名${cloudDomains.size} 在线${onlineDomains.size} 模式${patternRules.size} 元素${elementRules.size} 黑名单${blacklist.size} 图片屏蔽${blockedImages.size}/${blockedImgHosts.size}")
    }

    /**
     * 精选云域名库
     * assets/ad_rules_cloud.txt：adblock 域名规则（||domain^），去头尾后逐行入库
     * 运行时 shouldBlock 按「精确域名 + 逐级父域」与 cloudDomains 做命中（子域也拦）
     * 加载失败仅打印，不影响原有 assets/ad_rules.txt 规则
     */
    private fun loadCloudDomains(context: Context) {
        // Any exception ends loading, but lines read before the failure stay in cloudDomains; the
        // other rule stores are unaffected.
        try {
            context.assets.open("ad_rules_cloud.txt").bufferedReader().use { br ->
                br.forEachLine { raw ->
                    var line = raw.trim()
                    // Skips blank lines and lines starting with "!" or "#", which the file treats
                    // as comments.
                    if (line.isEmpty() || line.startsWith("!") || line.startsWith("#")) return@forEachLine
                    // adblock 域名规则格式：||example.com^ → 提取 example.com
                    if (line.startsWith("||")) line = line.substring(2)
                    if (line.endsWith("^")) line = line.dropLast(1)
                    if (line.isNotEmpty()) cloudDomains.add(line.lowercase())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "精选云域名库加载失败（不影响原有规则）", e)
        }
    }

    /**
     * 云域名命中：精确域名或父域命中即拦（不含点的名字不参与匹配）
     * 例：host=cdn.greasyfork.org → 逐级匹配 cdn.greasyfork.org → greasyfork.org
     *   （匹配到 greasyfork.org 命中，即子域也拦）
     */
    private fun isCloudBlocked(host: String): Boolean {
        // Returns false at once when the host is empty or both domain sets are empty, which avoids
        // the label-by-label loop.
        if (host.isEmpty() || (cloudDomains.isEmpty() && onlineDomains.isEmpty())) return false
        var h = host
        while (true) {
            // Stopping at a name with no dot means a bare top-level label is never looked up. For
            // example, "a.b.example.com" checks a.b.example.com, then b.example.com, then
            // example.com, and stops at "com" with false.
            if (!h.contains(".")) return false
            if (cloudDomains.contains(h) || onlineDomains.contains(h)) return true
            // Drops the leftmost label each pass; the loop ends because the string shrinks until
            // no dot remains.
            h = h.substring(h.indexOf('.') + 1)
        }
    }

    /** 追加在线域名 */
    fun addOnlineDomains(domains: Set<String>) {
        // Domains are stored exactly as given. isCloudBlocked compares them with a lowercased
        // host, so callers must pass lowercase names without markers.
        onlineDomains.addAll(domains)
    }
    fun clearOnlineDomains() { onlineDomains.clear() }
    fun onlineDomainCount(): Int = onlineDomains.size
    /**
     * 读取 assets/ 下注入用 JS 脚本（静默兜底、带缓存）
     * 读取失败返回空串，空结果不缓存
     */
    private val assetCache = mutableMapOf<String, String>()
    /**
     * A cache hit returns at once. A miss reads the whole asset as text, and a read failure yields
     * "". Empty results are not cached, so a later call tries the asset again.
     */
    fun assetJs(context: Context, name: String): String {
        assetCache[name]?.let { return it }
        val s = try {
            context.assets.open(name).bufferedReader().use { it.readText() }
        } catch (_: Exception) { "" }
        if (s.isNotEmpty()) assetCache[name] = s
        return s
    }

    private fun loadBuiltinRules(context: Context) {
        try {
            // use closes the reader on both success and exception.
            context.assets.open("ad_rules.txt").bufferedReader().use { br ->
                var line: String?
                br.readLine() // 跳过首行
                // Reads until readLine returns null; the first line was already consumed above.
                while (br.readLine().also { line = it } != null) {
                    val l = line!!.trim()
                    // Skips "!" comment lines and "[" header lines before any parsing.
                    if (l.isEmpty() || l.startsWith("!") || l.startsWith("[")) continue
                    parseRule(l)
                }
            }
            // Counts only the rules parsed from the asset. This line is skipped on failure, where
            // loadFallbackRules sets the count instead.
            ruleCount = domainRules.size + patternRules.size + elementRules.size
        } catch (e: Exception) {
            // Rules parsed before the exception stay in the lists, and the fallback rules are
            // added after them.
            Log.e(TAG, "加载规则失败，使用兜底规则", e)
            loadFallbackRules()
        }
    }

    /**
     * Checks run in a fixed order, and the first match returns: an "@@" prefix, then "##" anywhere
     * in the line, then "||", then "/…/", then a plain pattern. Because "##" is checked before
     * "||", a line containing both becomes an element rule, and element rules do not keep the
     * exception flag.
     */
    private fun parseRule(rawLine: String) {
        var line = rawLine
        var exception = false
        if (line.startsWith("@@")) {
            exception = true
            line = line.substring(2)
        }
        // 元素隐藏：##
        val idx = line.indexOf("##")
        if (idx >= 0) {
            // The text before "##" limits the rule to one domain, e.g. "example.com##.ad" gives
            // domain "example.com" and selector ".ad", while "##.ad" gives a null (global) domain.
            val domain = if (idx > 0) line.substring(0, idx) else null
            val selector = line.substring(idx + 2)
            if (selector.isNotEmpty()) elementRules.add(ElementRule(domain, selector))
            return
        }
        // Turns "||ads.example.com^" into the domain "ads.example.com". With "@@" in front, the
        // same rule becomes an exception that lets the domain through.
        if (line.startsWith("||")) {
            var p = line.substring(2)
            if (p.endsWith("^")) p = p.dropLast(1)
            if (p.isNotEmpty()) domainRules.add(DomainRule(p.lowercase(), exception))
            return
        }
        // The length check keeps "//" from becoming an empty regex; "/a/" gives the pattern "a".
        // The pattern keeps its case because regexMatch compiles it case-insensitively.
        if (line.startsWith("/") && line.length > 2 && line.endsWith("/")) {
            val pat = line.substring(1, line.length - 1)
            patternRules.add(PatternRule(pat, exception, true))
            return
        }
        // Plain patterns are lowercased because shouldBlock compares them with a lowercased URL.
        if (line.isNotEmpty()) {
            val pat = line.lowercase()
            // A * in a plain rule is a wildcard, matched by wildcardMatch in shouldBlock.
            patternRules.add(PatternRule(pat, exception, false))
        }
    }

    /**
     * Parsed with parseRule exactly as if the lines came from the asset file, so they produce
     * domain and element rules.
     */
    private fun loadFallbackRules() {
        val fallback = listOf(
            "||doubleclick.net^", "||googlesyndication.com^", "||googleadservices.com^",
            "||google-analytics.com^", "||admob.com^", "||gdt.qq.com^",
            "||ad.qq.com^", "||hm.baidu.com^", "||cpro.baidu.com^",
            "||cnzz.com^", "||umeng.com^", "||pangle.io^", "||mobvista.com^",
            "##.ad-banner", "##.advertisement"
        )
        for (r in fallback) parseRule(r)
        ruleCount = domainRules.size + patternRules.size + elementRules.size
    }

    // 白名单
    private fun loadWhitelist(context: Context) {
        // Values go in as they were persisted; addWhitelist had already normalized them.
        val set = Users.prefs(context, PREFS).getStringSet(KEY_WHITELIST, emptySet()) ?: emptySet()
        whitelist.addAll(set)
    }

    /** 清空并重新载入白名单、黑名单与图片屏蔽缓存 */
    fun reloadWhitelistCache(context: Context) {
        // Clears all four user sets before reloading, so entries deleted from preferences
        // disappear. The parsed rules and the cloud and online sets are left alone.
        whitelist.clear()
        blacklist.clear()
        blockedImages.clear()
        blockedImgHosts.clear()
        loadWhitelist(context)
        loadBlacklist(context)
        loadImageBlocks(context)
    }

    // 图片屏蔽：加载/判断/写入
    private fun loadImageBlocks(context: Context) {
        val p = Users.prefs(context, PREFS)
        // Stored URLs are normalized again on load, so they compare equal to what
        // normalizeImageUrl returns for any lookup.
        p.getStringSet(KEY_BLOCKED_IMAGES, emptySet())?.let { blockedImages.addAll(it.map { u -> normalizeImageUrl(u) }) }
        p.getStringSet(KEY_BLOCKED_IMG_HOSTS, emptySet())?.let { blockedImgHosts.addAll(it.map { h -> h.lowercase() }) }
    }

    /**
     * 规范图片 URL（屏蔽写入 + 拦截匹配共用同一份归一化）：
     *   去掉查询串 ? 与锚点 # 后半部分，并转小写。
     * 这样「同一张图挂不同 ?t= 时间戳」仍能命中屏蔽列表。
     */
    fun normalizeImageUrl(raw: String): String {
        return try {
            var s = raw.trim().lowercase()
            // Cuts at whichever of "?" or "#" comes first, so a fragment placed before a query is
            // removed too.
            val cut = s.indexOfAny(charArrayOf('?', '#'))
            if (cut >= 0) s = s.substring(0, cut)
            s
        } catch (e: Exception) { raw.trim().lowercase() }
    }

    /** 图片 URL 是否被屏蔽（按归一化后 URL 判定，时间戳不影响） */
    fun isBlockedImageUrl(url: String): Boolean {
        if (url.isBlank()) return false
        val nu = normalizeImageUrl(url)
        // Exact equality on normalized strings, so two URLs that differ only in their query match
        // the same entry.
        return blockedImages.any { b -> b == nu }
    }

    /** 图片主机是否被整站屏蔽（含子域） */
    fun isBlockedImageHost(host: String): Boolean {
        if (host.isEmpty()) return false
        // Matching on a dot boundary means "example.com" covers "img.example.com" but not
        // "badexample.com".
        return blockedImgHosts.any { h -> host == h || host.endsWith(".$h") }
    }

    /** 图片是否命中屏蔽（URL 或主机任一命中 → 拦） */
    fun isBlockedImage(url: String): Boolean {
        // The URL is lowercased once for both checks; if hostOf cannot parse it, it returns "",
        // and the host check returns false.
        val l = url.lowercase()
        if (isBlockedImageUrl(l)) return true
        return isBlockedImageHost(hostOf(l))
    }

    /**
     * Rejects input that is blank after normalization. Each change writes both image sets to
     * preferences.
     */
    fun addBlockedImageUrl(context: Context, rawUrl: String) {
        val u = normalizeImageUrl(rawUrl)
        if (u.isBlank()) return
        blockedImages.add(u); persistImageBlocks(context)
    }
    fun removeBlockedImageUrl(context: Context, rawUrl: String) {
        // Uses the same normalization as add, so passing the URL with a different query string
        // still removes the stored entry.
        blockedImages.remove(normalizeImageUrl(rawUrl)); persistImageBlocks(context)
    }
    fun addBlockedImageHost(context: Context, rawHost: String) {
        val h = normalizeHost(rawHost); if (h.isBlank()) return
        blockedImgHosts.add(h); persistImageBlocks(context)
    }
    fun removeBlockedImageHost(context: Context, rawHost: String) {
        blockedImgHosts.remove(normalizeHost(rawHost)); persistImageBlocks(context)
    }
    /**
     * Returns copies, so callers cannot change the live sets.
     */
    fun blockedImageUrls(): Set<String> = blockedImages.toSet()
    fun blockedImageHosts(): Set<String> = blockedImgHosts.toSet()
    private fun persistImageBlocks(context: Context) {
        // apply() writes asynchronously, and the current contents of both sets are written
        // together on every change.
        Users.prefs(context, PREFS).edit()
            .putStringSet(KEY_BLOCKED_IMAGES, blockedImages)
            .putStringSet(KEY_BLOCKED_IMG_HOSTS, blockedImgHosts)
            .apply()
    }

    /**
     * Matches the exact host or any subdomain of a listed entry. There is no empty-host check
     * here, so callers check that themselves.
     */
    fun isWhitelisted(host: String): Boolean =
        whitelist.any { w -> host == w || host.endsWith(".$w") }

    /**
     * Input such as a pasted URL is reduced to a bare host, and an empty result is ignored.
     */
    fun addWhitelist(context: Context, host: String) {
        val h = normalizeHost(host)
        if (h.isEmpty()) return
        whitelist.add(h)
        persistWhitelist(context)
    }

    fun removeWhitelist(context: Context, host: String) {
        // Unlike add, this does not normalize its argument, so the caller must pass the stored
        // lowercase host.
        whitelist.remove(host)
        persistWhitelist(context)
    }

    fun whitelist(): Set<String> = whitelist.toSet()

    /**
     * Writes the whole whitelist set, replacing the value held in preferences.
     */
    private fun persistWhitelist(context: Context) {
        Users.prefs(context, PREFS).edit().putStringSet(KEY_WHITELIST, whitelist).apply()
    }

    // 黑名单：命中即最高优先级拦截（含子域名），用户可手动 增/删/查
    fun isBlacklisted(host: String): Boolean =
        host.isNotEmpty() && blacklist.any { b -> host == b || host.endsWith(".$b") }

    /**
     * 拉黑：加入黑名单 + **自动从白名单移除**
     */
    fun addBlacklist(context: Context, rawHost: String) {
        // Removes the exact host from the whitelist before blacklisting it. A whitelisted parent
        // domain is kept, but the blacklist is checked first in every check method, so the host is
        // still blocked.
        val h = normalizeHost(rawHost)
        if (h.isEmpty()) return
        whitelist.remove(h); persistWhitelist(context)   // 反向自动解白
        blacklist.add(h); persistBlacklist(context)
    }

    /**
     * Normalizes its argument, so a pasted URL removes the matching host.
     */
    fun removeBlacklist(context: Context, rawHost: String) {
        blacklist.remove(normalizeHost(rawHost))
        persistBlacklist(context)
    }

    fun blacklist(): Set<String> = blacklist.toSet()

    /**
     * Entries are lowercased on load so they match the lowercased hosts passed in by the check
     * methods.
     */
    private fun loadBlacklist(context: Context) {
        val set = Users.prefs(context, PREFS).getStringSet(KEY_BLACKLIST, emptySet()) ?: emptySet()
        blacklist.addAll(set.map { it.lowercase() })
    }

    private fun persistBlacklist(context: Context) {
        Users.prefs(context, PREFS).edit().putStringSet(KEY_BLACKLIST, blacklist).apply()
    }

    // 提取域名
    /**
     * 规范化主机名（归一化输入/存库统一）：
     *   去首尾空白 + 小写；剥离协议头(xxx://)/路径/查询/锚点/端口。
     * 解析异常时返回空串。
     */
    fun normalizeHost(raw: String): String {
        return try {
            var s = raw.trim().lowercase()
            // 去 URL 协议头（用户粘贴完整 URL 时）
            if (s.contains("://")) s = s.substring(s.indexOf("://") + 3)
            // 去路径/查询/锚点/端口（首个 / ? # : 之后全删）
            s = s.substringBefore("/").substringBefore("?").substringBefore("#").substringBefore(":")
            s
        } catch (e: Exception) { "" }
    }

    /**
     * java.net.URL throws for malformed input and for schemes it has no handler for, such as
     * about: or data:. The catch turns these into "", which callers treat as "no host".
     */
    fun hostOf(url: String): String {
        return try { URL(url).host.lowercase() } catch (e: Exception) { "" }
    }

    // 判断是否拦截
    fun shouldBlock(request: WebResourceRequest): Boolean {
        // A request without a URL is never blocked.
        val url = request.url?.toString() ?: return false
        return shouldBlock(url)
    }

    /**
     * 判断 URL 是否拦截（核心方法）：
     *   1. 黑名单命中 → 拦（不受总开关影响）
     *   2. 图片屏蔽命中且不在白名单站 → 拦（不受总开关影响）
     *   3. 总开关关 → 放行
     *   4. 白名单 → 放行
     *   5. 精选云/在线域名库 → 拦
     *   6. 域名库拦、例外放行
     *   7. 文本/模式库拦、例外放行
     */
    fun shouldBlock(url: String): Boolean {
        // Lowercasing once here lets plain patterns, which are stored lowercased, match with a
        // simple contains check.
        val lower = url.lowercase()
        val host = hostOf(lower)

        // 黑名单 → 最高优先级拦截
        if (isBlacklisted(host)) return true

        // 图片屏蔽：在 enabled 总闸之前生效；白名单站下不拦
        if ((host.isEmpty() || !isWhitelisted(host)) && isBlockedImage(lower)) return true

        // 总开关「关」= 其余规则全部取消
        if (!enabled) return false
        // 白名单放行
        if (host.isNotEmpty() && isWhitelisted(host)) return false
        // 精选云域名库：静默兜底，命中即拦（含子域，位于白名单之后）
        if (isCloudBlocked(host)) return true

        // Any matching non-exception rule sets this flag, but any matching exception returns false
        // at once. For example, with "||ads.example.com^" and "@@||example.com^", the host
        // "ads.example.com" matches both, and the exception wins wherever it sits in the list.
        var matched = false

        // 域名库：只比对「主机名」（不比对整 URL），避免查询参数/跳转目标误伤
        for (rule in domainRules) {
            // Compares only the host on a dot boundary, so a blocked domain that appears in a
            // query parameter does not trigger.
            if (host == rule.domain || host.endsWith(".${rule.domain}")) {
                if (rule.exception) return false   // 例外放行
                matched = true
            }
        }

        // 模式库：正则 / 通配 / 子串匹配整条 URL
        for (rule in patternRules) {
            // A regex that fails to compile counts as no match, so one bad rule cannot throw out
            // of shouldBlock.
            val match = if (rule.regex) {
                try { regexMatch(rule.pattern, lower) } catch (e: Exception) { false }
            } else {
                // A "*" makes the plain rule a wildcard; otherwise it is an unanchored substring
                // test.
                if (rule.pattern.contains("*")) wildcardMatch(rule.pattern, lower)
                else lower.contains(rule.pattern)
            }
            if (match) {
                if (rule.exception) return false
                matched = true
            }
        }
        // True only if at least one rule matched and no matching exception rule was found.
        return matched
    }

    /**
     * Compiles the pattern on every call. find() looks for a match anywhere in the input, so
     * patterns are unanchored unless they contain ^ or $.
     */
    private fun regexMatch(pattern: String, input: String): Boolean {
        val p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE)
        return p.matcher(input).find()
    }

    /**
     * Quotes each literal piece and joins the pieces with ".*". For example, "ad*banner" becomes
     * \Qad\E.*\Qbanner\E, which matches ".../ad/x/banner..." anywhere in the URL.
     */
    private fun wildcardMatch(pattern: String, input: String): Boolean {
        val regex = pattern.split("*").joinToString(".*") { Pattern.quote(it) }
        return regexMatch(regex, input)
    }

    /**
     * 落地弹窗广告域名 / 域名特征兜底（仅 http(s) URL），命中策略（满足任一）：
     *   ① 已知弹窗广告域名（含子域）
     *   ② 三段式 .com 域名：前两段均为 4~8 位字母数字，
     *      且路径为 /<纯数字>.html 或含 idx.html
     */
    private val LANDING_AD_HOSTS = listOf("alazv.com", "4xnhffu.com", "yuyu13.com")
    /**
     * Limits the first host label to 4–8 lowercase letters or digits.
     */
    private val LANDING_SUB_RE = Regex("^[a-z0-9]{4,8}$")
    // 二级域名同样限定 4~8 位字母数字
    private val LANDING_SECOND_RE = Regex("^[a-z0-9]{4,8}$")
    /**
     * Example for the three-label rule: host "abcd1.wxyz2.com" with path "/42.html" returns true,
     * the same host with "/about.html" returns false, and a host with four labels never matches
     * this rule.
     */
    private fun isLandingAdUrl(u: String, host: String, path: String): Boolean {
        // 只对 http(s) URL 兜底
        if (!u.startsWith("http://") && !u.startsWith("https://")) return false
        // ① 已硬编码域名
        if (host.isNotEmpty() && LANDING_AD_HOSTS.any { host == it || host.endsWith(".$it") }) return true
        // ② 三段式特征
        val parts = host.split(".")
        // Requires exactly three labels ending in "com", with both leading labels passing the 4–8
        // character test.
        if (parts.size == 3 && parts[2] == "com"
            && LANDING_SUB_RE.matches(parts[0])
            && LANDING_SECOND_RE.matches(parts[1])) {
            // 路径落地格式：/<数字>.html 或含 idx.html
            if (path.matches(Regex("^/\\d+\\.html$")) || path.contains("idx.html")) return true
        }
        // Neither the listed hosts nor the three-label pattern matched.
        return false
    }

    /**
     * 广告脚本「硬拦」—— 不依赖规则库，直接命中：
     *   ① 含广告目录/脚本路径特征（/xxgg/ /zzzz/ /tjgg/ bookxx bookll 等）或跳转模板站
     *   ② 蜘蛛池对抗域名（已知域名或 tp./hp. 子域名对抗格式）
     *   ③ 蜘蛛池随机落地页路径 / 桥接小脚本
     *   ④ 弹窗广告落地子页
     * 页面本身（.html/.htm/.shtml）不判定。仅在引擎开启时生效。
     */
    private val HARD_AD_SCRIPT_MARKERS = listOf(
        "/xxgg/", "/1ce8/", "/zzzz/", "/xxggll", "/tjgg/",   // 广告目录
        "bookxx", "bookll", "b3d9lle", "cac1ll", "94e0ll", "wzlll",  // 广告脚本路径特征
        "aizhantj", "mmkkiivv", "topmachinebiz", "114xs.cc"          // 跳转模板站
    )
    // 蜘蛛池已知对抗域名（含子域命中）
    private val SPIDER_POOL_HOSTS = listOf(
        "tableware66.com", "refrigerator16.com", "electrician25.com", "inequation23.com",
        "incenter12.com", "heptagon54.com", "cosecant36.com", "barycentre98.com",
        "undersurface08.com", "solution97.com", "parallelepiped48.com", "multiplicator98.com",
        "intercede77.com", "histogram33.com", "extraction14.com", "divisible26.com",
        "complement88.com", "variance36.com", "trapezoid76.com", "tetrahedron55.com",
        "subtrahend70.com", "statistics46.com", "microwave97.com", "toaster22.com",
        "whistle88.com", "secretaire97.com", "fitment47.com", "fireplace32.com",
        "bookshelf07.com", "barstool59.com", "cupboard40.com"
    )
    // 「4~12 位字母 + 1~2 位数字」标签：仅用于 tp./hp. 子域名对抗格式的中间段
    private val SPIDER_POOL_HOST_RE = Regex("^[a-z]{4,12}[0-9]{1,2}$")
    // 子域名对抗：tp.xxx / hp.xxx
    private val SPIDER_SUBDOMAIN_RE = Regex("^(tp|hp)\\.[a-z0-9-]+\\.[a-z]+$")
    /**
     * Each entry is tested as a substring of the whole lowercased URL, not just the path.
     */
    private val SPIDER_LANDING_PATHS = listOf(
        "/6550jesdwwdppp/", "_wdww/", "wdww/",                    // 随机落地页路径
        "1aawdnbnbb.css", "193ngres84.jss", "ngres", ".jss",      // 蜘蛛池样式/脚本特征
        "jesdwwd"                                                  // 落地页随机串
    )
    // 蜘蛛池桥接小脚本：形如 /ab5/61aad21ll7c1.js（hex目录/hex串ll串.js）
    private val SPIDER_BRIDGE_JS_RE = Regex("""/[0-9a-f]{3,6}/[0-9a-f]{2,}ll[0-9a-f]{2,}\.js""")
    /**
     * Returns false while the engine is off. URLs ending in .html, .htm or .shtml, or containing
     * ".html?", are treated as pages and never judged as scripts. After that, the first matching
     * check returns true: path markers, known hosts, the tp./hp. host form, landing-path
     * fragments, the bridge-script regex, then isLandingAdUrl.
     */
    fun isHardAdScript(url: String): Boolean {
        if (!enabled) return false
        val l = url.lowercase()
        // 页面本身不按脚本判定
        if (l.endsWith(".html") || l.endsWith(".htm") || l.endsWith(".shtml") || l.contains(".html?")) return false
        // 内置硬拦
        if (HARD_AD_SCRIPT_MARKERS.any { l.contains(it) }) return true
        // 蜘蛛池对抗域名（精确 + 子域名对抗）
        val host = hostOf(l)
        // Host checks run only when the URL could be parsed.
        if (host.isNotEmpty()) {
            if (SPIDER_POOL_HOSTS.any { host == it || host.endsWith(".$it") }) return true
            // tp.xxx / hp.xxx 子域名对抗
            if (SPIDER_SUBDOMAIN_RE.matches(host) && host.split(".").size == 3) {
                val label = host.split(".")[1]
                if (SPIDER_POOL_HOST_RE.matches(label)) return true
            }
        }
        // 蜘蛛池随机落地页路径特征
        if (SPIDER_LANDING_PATHS.any { l.contains(it) }) return true
        // 蜘蛛池桥接小脚本 /hex/hexll.js
        if (SPIDER_BRIDGE_JS_RE.containsMatchIn(l)) return true
        // 弹窗广告落地子页（已知域名或三段式域名 + 数字/idx.html 路径）
        val path = try { java.net.URL(l).path.lowercase() } catch (e: Exception) { "" }
        // For the landing rule, the path is read from the lowercased URL; an unparsable URL gives
        // an empty path, so only the known-host branch can match.
        if (isLandingAdUrl(l, host, path)) return true
        return false
    }

    /** 弹窗广告关键词库：URL 含任一词即判为不良广告资源 */
    private val ADULT_AD_WORDS = listOf(
        // 博彩/赌博
        "porn", "xxx", "casino", "bet365", "lottery", "slot", "gambling", "博彩", "赌博", "赌场",
        // 娱乐城措辞
        "送彩金", "注册送", "开户送", "澳门", "老虎机", "百家乐", "时时彩", "彩票",
        // 情色
        "成人", "色情", "福利姬", "约炮", "裸聊", "情趣", "美女荷官", "加微信", "私拍", "成人电影",
        "催情", "迷药"
    )

    /**
     * 弹窗广告已知域名 / 域名片段
     *   主机精确或子域命中；isAdultAdResource 中整条 URL 含此串也命中。
     */
    private val POPUP_AD_HOSTS = listOf(
        "aizhantj.com",
        "topmachinebiz.com",
        "mmkkiivv.com", "114xs.cc",
        "aizhan.com", "tjjs.",
        "cdn.adpush", "adpush.",
        "jzdmt.com", "mmmmao.com"
    )

    /**
     * 已知不良站落地页 URL 路径标记（/xxgg/bookxx / /1ce8/ 等）
     */
    private val POPUP_AD_PATHS = listOf(
        "/xxgg/bookxx", "/1ce8/", "/zzzz/", "/xxgg/",
        "bookxxll", "b3d9lle", "cac1ll", "94e0ll", "wzlll"
    )

    /**
     * 涉黄涉赌等不良广告资源识别（资源级），依次判定：
     *   ⓪ 黑名单 → 拦；总开关关 → 放行
     *   ① isHardAdScript（蜘蛛池/跳转硬拦）命中 → 拦
     *   白名单 → 放行
     *   ② URL 含 ADULT_AD_WORDS 关键词 → 拦
     *   ③ 命中 POPUP_AD_HOSTS → 拦
     *   ④ URL 含 POPUP_AD_PATHS 标记 → 拦
     *   ⑤ 落地子页（isLandingAdUrl）命中 → 拦
     */
    fun isAdultAdResource(url: String): Boolean {
        // The order matters: the blacklist first, then the enabled switch, then hard script
        // markers, and only then the whitelist. A whitelisted site therefore still has hard-marker
        // resources blocked.
        val l = url.lowercase()
        val host = hostOf(l)
        // ⓪ 黑名单优先（用户手加的严重站直接拦）
        if (isBlacklisted(host)) return true
        // 总开关关 → 全部取消
        if (!enabled) return false
        // ① 蜘蛛池/跳转硬拦（高优）
        if (isHardAdScript(l)) return true
        // 白名单豁免——放 ①之后，蜘蛛池/跳转仍先拦
        if (host.isNotEmpty() && isWhitelisted(host)) return false
        // ② 关键词库命中 → 拦
        if (ADULT_AD_WORDS.any { k -> l.contains(k) }) return true
        // ③ 弹窗广告域名命中 → 拦
        if (POPUP_AD_HOSTS.any { h -> host == h || host.endsWith(".$h") || l.contains(h) }) return true
        // ④ URL 中含不良站落地子页标记 → 拦
        if (POPUP_AD_PATHS.any { p -> l.contains(p) }) return true
        // ⑤ 弹窗广告落地子页（已知域名或三段式域名 + 数字/idx.html 路径）
        val pathOnly = try { java.net.URL(l).path.lowercase() } catch (e: Exception) { "" }
        // Unlike inside isHardAdScript, page URLs are not excluded here, so a "/123.html" landing
        // path on a matching three-label host is caught.
        if (isLandingAdUrl(l, host, pathOnly)) return true
        return false
    }

    /** 页面级落地页判定：只看 URL（主机/路径）是否命中广告库，不扫正文 */
    fun isAdultLandingPage(url: String): Boolean {
        // Only http and https URLs are judged, and any other scheme returns false.
        val l = url.lowercase()
        // 只对 http(s) URL 判，其他协议不判
        if (!l.startsWith("http://") && !l.startsWith("https://")) return false
        val pathOnly = try { java.net.URL(l).path.lowercase() } catch (e: Exception) { "" }
        val host = hostOf(l)
        // Returns before the blacklist check, so a URL with no parsable host is never blocked as a
        // page.
        if (host.isEmpty()) return false  // 解析不出主机不误拦
        // 黑名单优先
        if (isBlacklisted(host)) return true
        // 总开关关 → 全部取消
        if (!enabled) return false
        // 白名单豁免
        if (isWhitelisted(host)) return false
        // 1. URL / 路径关键词命中 → 拦
        if (ADULT_AD_WORDS.any { k -> l.contains(k) || pathOnly.contains(k) }) return true
        // 2. 蜘蛛池对抗域名（精确 + 子域名对抗）
        if (SPIDER_POOL_HOSTS.any { host == it || host.endsWith(".$it") }) return true
        // The same tp./hp. check as in isHardAdScript: the host must have three labels and a
        // middle label of 4–12 letters plus 1–2 digits.
        if (SPIDER_SUBDOMAIN_RE.matches(host) && host.split(".").size == 3 &&
            SPIDER_POOL_HOST_RE.matches(host.split(".")[1])) return true
        // 3. 弹窗广告域名（主机精确或子域）→ 拦
        if (POPUP_AD_HOSTS.any { host == it || host.endsWith(".$it") }) return true
        // 4. URL 路径含已知不良站落地页标记 → 拦
        if (POPUP_AD_PATHS.any { p -> l.contains(p) }) return true
        // 5. 弹窗广告落地子页（idx.html / 纯数字 .html 等）
        if (isLandingAdUrl(l, host, pathOnly)) return true
        // No URL keyword, host list, path marker or landing form matched.
        return false
    }

    /**
     * Checks run in order: the blacklist, then the whitelist, then fixed affiliate-link
     * substrings, then shouldBlock. Because the enabled check lives only inside shouldBlock,
     * blacklisted hosts and affiliate links are blocked even when the switch is off.
     */
    fun shouldBlockNavigation(url: String): Boolean {
        val l = url.lowercase()
        val host = hostOf(l)
        // 黑名单优先：严重广告站一律导航级全拦
        if (isBlacklisted(host)) return true
        // 白名单（手动加的）豁免拦截
        if (host.isNotEmpty() && isWhitelisted(host)) return false
        // 联盟推广 / CPS 跳转链接直接拦
        for (k in listOf("jd.com/union", "/cps/", "union.baidu.com", "cpro.baidu.com")) {
            // Plain substring tests on the lowercased URL, so a match anywhere, including in a
            // query, blocks the navigation.
            if (l.contains(k)) return true
        }
        // shouldBlock lowercases again, which does not change an already lowercased URL.
        return shouldBlock(l)
    }


    // ===== 层0 注入：清洁网站判定 + JS 生成 =====
    // 常用大站（搜索引擎/视频/社区等）与白名单站视作"清洁"，跳过所有注入
    private val SAFE_SITES = listOf(
        "baidu.com", "google.com", "google.cn", "bing.com", "sogou.com", "so.com", "sm.cn",
        "zhihu.com", "bilibili.com", "weibo.com", "qq.com", "taobao.com", "tmall.com",
        "jd.com", "douyin.com", "xiaohongshu.com", "163.com", "sina.com.cn", "360.cn",
        "csdn.net", "github.com", "gitee.com", "wikipedia.org", "mozilla.org"
    )

    /**
     * A host counts as clean if it is whitelisted or equals, or is a subdomain of, an entry in
     * SAFE_SITES. An empty host is not clean, so pages with unknown hosts still get the scripts.
     */
    fun isCleanSite(host: String): Boolean {
        if (host.isEmpty()) return false
        if (isWhitelisted(host)) return true
        return SAFE_SITES.any { s -> host == s || host.endsWith(".$s") }
    }

    /**
     * 弹窗拦截 JS：
     *   1. 覆盖 window.open / showModalDialog，弹窗 API 直接返回空对象
     *   2. 扫描删除：大面积 fixed/sticky 遮罩 / 外域或空白 iframe / 带 onclick 外跳的浮层
     *   3. MutationObserver（防抖）+ 有限次定时重扫，清洁新冒出的弹窗节点
     */
    fun buildPopupKillJs(host: String): String {
        // 总开关"关"时，连弹窗查杀也不注入
        if (!enabled) return "window.__lbPopupKilled=0;"
        // Clean sites, and every page while the switch is off, get a script that only sets the
        // counter to 0.
        if (isCleanSite(host)) return "window.__lbPopupKilled=0;"
        // The __lbPopupKillInit flag makes a second injection into the same page return at once.
        // Matched elements are hidden with display:none and marked data-lbkill rather than
        // removed, and kill never touches containers with form controls or nav-like ids and
        // classes. Example of the "big" test on a 400×800 viewport: a 220×360 fixed box with
        // z-index at least 10 passes, since 220 ≥ 0.55×400 and 360 ≥ 0.45×800. The observer waits
        // 80 ms when the changed parent is an INS or IFRAME, otherwise 400 ms, and timed sweeps
        // stop after 10 s.
        return """(function(){
  if(window.__lbPopupKillInit) return; window.__lbPopupKillInit=1;
  var killed=0;
  /* ① 废掉弹窗 API：站点用 window.open / showModalDialog 弹色情页 */
  try{ window.open=function(){ return {focus:function(){},opener:null,close:function(){},document:{write:function(){}}}; }; }catch(e){}
  try{ window.showModalDialog=function(){ return ''; }; }catch(e){}
  /* v1.8.7：不再 hook document.write/writeln —— 该注入在 onPageFinished 才执行，
     晚于 head 解析期的分片注入，本就拦不到；且全局 hook 会干扰正常站脚本（v1.8.4 闪退根因）。
     蜘蛛池 document.write 分片广告由【网络层 isHardAdScript 断源】解决，不依赖此 JS。 */
  function isThird(u){ try{ return new URL(u,location.href).host!==location.host; }catch(e){ return false; } }
  /* ③ 强删全屏/大面积 fixed 遮罩与外域 iframe —— 专治「碰哪都弹」的点击劫持 */
  function isBodyRich(e){ try{ var t=e.innerText||e.textContent||''; return (t.match(/[\u4e00-\u9fa5]/g)||[]).length>140; }catch(x){ return false; } }
  /* v1.8.2 通用保护：含输入框/表单/搜索框的容器一律不删（百度等在没加白名单时也不误伤） */
  function hasForm(e){ return !!(e.querySelector && e.querySelector('input,textarea,select,form,button,[contenteditable=\"true\"]')); }
  function isNavish(e){ var idc=String((e.id||'')+' '+(typeof e.className==='string'?e.className:'')).toLowerCase(); return /header|topbar|top-bar|navbar|nav|search|menu|toolbar/.test(idc); }
  function kill(e){
    if(!e||e.getAttribute('data-lbkill')) return;
    if(hasForm(e)||isNavish(e)) return;   // 绝不删正常 UI 容器
    try{ e.setAttribute('data-lbkill','1'); e.style.setProperty('display','none','important'); e.style.setProperty('pointer-events','none','important'); killed++; }catch(x){}
  }
  function sweep(){
    var vw=window.innerWidth||screen.width, vh=window.innerHeight||screen.height;
    /* 外域 / about:blank iframe 一律删（广告落地页常用） */
    document.querySelectorAll('iframe,frame').forEach(function(f){
      var src=f.getAttribute('src')||'';
      if(!src||/^(about:blank|javascript:)/i.test(src)||isThird(src)) kill(f);
    });
    /* fixed/sticky 覆盖层：面积够大 + 不是长正文 + (透明或无正文或外链图) → 判为劫持遮罩 */
    var all=document.querySelectorAll('body *');
    for(var i=0;i<all.length;i++){
      var e=all[i]; if(!e||e.getAttribute('data-lbkill')||isBodyRich(e)) continue;
      var cs; try{ cs=getComputedStyle(e); }catch(x){ continue; }
      if(cs.position!=='fixed'&&cs.position!=='sticky') continue;
      var z=parseInt(cs.zIndex||'0',10); if(!isNaN(z)&&z<10) continue;
      var r=e.getBoundingClientRect();
      var big=(r.width>=vw*0.55&&r.height>=vh*0.45)||(r.width>=320&&r.height>=240);
      if(!big) continue;
      var bg=(cs.backgroundColor||''); var transparent=/rgba\([^)]*,\s*0?\.?\d*\)|transparent/i.test(bg);
      var hasLink=e.querySelector?e.querySelector('a[href],iframe,img'):null;
      var idc=String((e.id||'')+' '+(typeof e.className==='string'?e.className:'')).toLowerCase();
      if(transparent||hasLink||/ad|gg|popup|float|mask|overlay|cover|layer|tan|chou|modal/i.test(idc)) kill(e);
    }
    /* 带 onclick 且指向外域的浮层 a/area：删 */
    document.querySelectorAll('a[onclick],area[onclick],div[onclick]').forEach(function(e){
      if(e.getAttribute('data-lbkill')) return;
      var h=e.getAttribute('href')||''; var oc=e.getAttribute('onclick')||'';
      if((h&&isThird(h))||/window\.open|location\.href\s*=|showModalDialog/i.test(oc)){
        var r=e.getBoundingClientRect(); var cs=getComputedStyle(e);
        if((cs.position==='fixed'||cs.position==='sticky')||r.width>=240) kill(e);
      }
    });
    window.__lbPopupKilled=killed;
  }
  sweep();
  /* v1.8.7：MutationObserver 带防抖，且只对 INS/IFRAME 新增立即响应，避免动态站高频插节点时全量 sweep 卡死闪退 */
  var _moT=0;
  try{ new MutationObserver(function(ms){
    var urgent=false;
    for(var i=0;i<ms.length;i++){ var n=ms[i].target; if(n&&n.nodeType===1&&(n.tagName==='INS'||n.tagName==='IFRAME')){ urgent=true; break; } }
    clearTimeout(_moT); _moT=setTimeout(sweep, urgent?80:400);
  }).observe(document.documentElement||document.body,{childList:true,subtree:true}); }catch(e){}
  /* 定时弹窗多在 3s/5s 后注入：有限次数补刀（10 秒后停止），不再无限 setInterval 常驻消耗 */
  [600,1500,3000,5000,8000,10000].forEach(function(ms){ setTimeout(sweep,ms); });
})();"""
    }

    /**
     * Builds a per-host cleanup script from three parts: the element rules that apply to the host,
     * a keyword scan, and a pass over large images. If no element rules apply, the script still
     * runs the keyword and image passes.
     */
    fun buildDomCleanJs(host: String): String {
        // 总开关"关"时，连 DOM 清理也不注入
        if (!enabled) return "window.__lbDomCleaned=0;"
        // Clean sites get a script that only sets __lbDomCleaned to 0.
        if (isCleanSite(host)) return "window.__lbDomCleaned=0;"

        // 该域名/全局的元素规则 → CSS 选择器，JS 里直接用 querySelectorAll
        val applicable = elementRules
            .filter { rule -> rule.domain == null || host == rule.domain || host.endsWith(".${rule.domain}") }
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, a[title="x"] becomes the JS literal "a[title=\"x\"]". With no
        // applicable rules the string is empty, and sels becomes an empty array.
        val selectorArr = applicable.joinToString(",") { "\"${it.selector.replace("\\", "\\\\").replace("\"", "\\\"")}\"" }

        // Selector hits are hidden only when visible. A keyword hit needs the word in attributes
        // or in text of at most 30 characters, a size of at least 40×30, and no content-like id or
        // class. It must also be fixed with fewer than 20 children, a media tag, or at least
        // 180×90 with a picture or link inside. __lbDomCleaned adds up across scans. With no init
        // flag, each injection attaches another observer, which rescans 300 ms after the last
        // mutation.
        return """
(function(){
  var KW=['博彩','赌博','赌场','送彩金','注册送','开户送','澳门','老虎机','百家乐','时时彩','彩票','棋牌','成人','色情','福利姬','约炮','一夜情','裸聊','情趣','激情','美女荷官','加微信','扫码领','私拍','成人电影','催情','迷药','高潮','嫩模','casino','porn','xxx','bet365','lottery','slot','日赚','同城交友'];
  function hasKW(s){ for(var i=0;i<KW.length;i++){ if(s.indexOf(KW[i])>=0) return true; } return false; }
  function txt(e){
    var s='';
    try{ s+=((e.getAttribute('alt')||'')+' '+(e.getAttribute('title')||'')+' '); }catch(x){}
    try{ s+=((e.href||'')+' '+(e.src||'')+' '+(e.id||'')+' '+String(e.className||'')+' '); }catch(x){}
    /* 只把短文本(<=30字)纳入敏感词；小说正文的长段落绝不参与匹配，避免误杀 */
    try{ var t=(e.innerText||e.textContent||''); if(t.length<=30) s+=t+' '; }catch(x){}
    return s.toLowerCase();
  }
  function isBodyText(e){
    try{ var t=(e.innerText||e.textContent||''); var cn=(t.match(/[\u4e00-\u9fa5]/g)||[]).length; if(cn>150) return true; }catch(x){}
    return false;
  }
  /* v1.8.2 通用保护：含输入框/表单/搜索框的容器、正常导航容器一律不删 */
  function hasForm(e){ return !!(e.querySelector && e.querySelector('input,textarea,select,form,button,[contenteditable=\"true\"]')); }
  function isNavish(e){ var idc=String((e.id||'')+' '+(typeof e.className==='string'?e.className:'')).toLowerCase(); return /header|topbar|top-bar|navbar|nav|search|menu|toolbar/.test(idc); }
  function kill(e){
    if(!e||e.getAttribute('data-lbad')) return 0;
    if(hasForm(e)||isNavish(e)) return 0;
    try{ e.setAttribute('data-lbad','1'); e.style.setProperty('display','none','important'); return 1; }catch(x){ return 0; }
  }
  function skip(e){
    var idc=String((e.id||'')+' '+(e.className||'')).toLowerCase();
    /* v1.8.6：正文容器特征优先豁免（read/content/chapter 含 'ad' 子串会被上面的 ad 规则误判），
       先确认是正文容器就直接跳过，避免整章正文被 display:none */
    if(/content|text|chapter|book|article|read|novel|main|body|paragraph|readarea/.test(idc)) return true;
    if(/ad|gg|guang|adv|banner|popup|float/i.test(idc)) return false;
    return false;
  }
  function scan(){
    var n=0, sels=[$selectorArr];
    sels.forEach(function(s){ try{ document.querySelectorAll(s).forEach(function(e){ var r=e.getBoundingClientRect(); if(r.width>0&&r.height>0) n+=kill(e); }); }catch(x){} });
    var all=document.querySelectorAll('a,img,iframe,div,section,aside,ins');
    for(var i=0;i<all.length;i++){
      var e=all[i]; if(!e||e.getAttribute('data-lbad')||skip(e)) continue;
      if(isBodyText(e)) continue;
      if(!hasKW(txt(e))) continue;
      var r=e.getBoundingClientRect(); if(r.width<40||r.height<30) continue;
      var cs; try{ cs=getComputedStyle(e); }catch(x){ continue; }
      var fixed=(cs.position==='fixed'||cs.position==='sticky');
      var tag=e.tagName, kids=e.children?e.children.length:0;
      var isMedia=(tag==='IMG'||tag==='IFRAME'||tag==='INS');
      var big=(r.width>=180&&r.height>=90);
      var hasPic = e.querySelector ? !!e.querySelector('img,iframe,a[href]') : false;
      if((fixed&&kids<20)||isMedia||(big&&kids<20&&hasPic)) n+=kill(e);
    }
    document.querySelectorAll('img,iframe').forEach(function(e){
      if(e.getAttribute('data-lbad')) return;
      var r=e.getBoundingClientRect(); if(r.width<120||r.height<100) return;
      var p=e.parentElement;
      /* v1.8.2：父容器是 fixed 且含 logo/输入框/导航 → 正常顶栏，不删 */
      if(p){ try{ var pc=getComputedStyle(p); if((pc.position==='fixed'||pc.position==='sticky')&&!hasForm(p)&&!isNavish(p)) n+=kill(p); }catch(x){} }
      var a=e.closest?e.closest('a'):null;
      if(a){ try{ if(new URL(a.href,location.href).host!==location.host&&r.height>150) n+=kill(a); }catch(x){} }
    });
    window.__lbDomCleaned=(window.__lbDomCleaned||0)+n;
  }
  scan();
  var t=0;
  try{ new MutationObserver(function(){ clearTimeout(t); t=setTimeout(scan,300); }).observe(document.documentElement||document.body,{childList:true,subtree:true}); }catch(x){}
  [700,1600,3200].forEach(function(ms){ setTimeout(scan,ms); });
})();
""".trimIndent()
    }

    // ===== 实体类 =====
    private data class DomainRule(val domain: String, val exception: Boolean)
    /**
     * regex is true for /…/ rules only; a plain rule containing * is a wildcard.
     */
    private data class PatternRule(val pattern: String, val exception: Boolean, val regex: Boolean)
    /**
     * A null domain makes the selector apply on every host that is not clean.
     */
    private data class ElementRule(val domain: String?, val selector: String)
}
