/*
 * Keeps the content-sniffing strategy settings in a preference file obtained through Users.prefs,
 * so each user keeps a separate mode, readability switch and last report. Mode ids are checked
 * against MODES when read and when written. snapshot puts the current mode, the last report and
 * the full mode list into one JSON string.
 */
package com.weltevel.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * 嗅探策略配置：多种模式可选，可切换，并输出报告。
 */
object SniffConfig {
    private const val PREF = "sniff_config"
    private const val KEY_MODE = "mode"
    private const val KEY_LAST = "last_report"
    private const val KEY_READABILITY = "readability_first"
    const val MODE_AUTO = "auto"
    const val MODE_SELECTOR = "selector"
    const val MODE_DENSITY = "density"
    const val MODE_STRICT = "strict"

    /**
     * The id is the value stored under KEY_MODE and matched against the MODE_* constants; name and
     * desc are only display text carried into snapshot.
     */
    data class Mode(val id: String, val name: String, val desc: String)

    val MODES = listOf(
        Mode("auto", "智能轮换（推荐）", "所有策略依次尝试，取正文质量最高者；自动适配不同站点"),
        Mode("selector", "站点规则优先", "只用已知站点的正文选择器，命中快、对改版敏感"),
        Mode("density", "通用正文密度", "不依赖站点规则，靠文本密度打分，通杀采集站"),
        Mode("strict", "严格密度模式", "提高正文判定阈值，导航页/目录页更不容易误抓")
    )

    /** 当前模式；存储的值不是已知模式时回落为 auto */
    fun current(ctx: Context): String {
        val m = Users.prefs(ctx, PREF).getString(KEY_MODE, "auto") ?: "auto"
        /**
         * A stored id that is not among the MODES entries, such as "foo", is reported as "auto"
         * without being overwritten.
         */
        return if (MODES.any { it.id == m }) m else "auto"
    }

    /** 可读性优先开关，默认开启 */
    fun readabilityFirst(ctx: Context): Boolean =
        Users.prefs(ctx, PREF).getBoolean(KEY_READABILITY, true)

    fun setReadabilityFirst(ctx: Context, v: Boolean) =
        Users.prefs(ctx, PREF).edit().putBoolean(KEY_READABILITY, v).apply()

    fun set(ctx: Context, mode: String) {
        // An unknown id is ignored without any error, so the previously stored mode stays in
        // effect.
        if (MODES.any { it.id == mode }) {
            Users.prefs(ctx, PREF).edit().putString(KEY_MODE, mode).apply()
        }
    }

    /** 记录最近一次嗅探报告 */
    fun saveReport(ctx: Context, report: String) {
        Users.prefs(ctx, PREF).edit().putString(KEY_LAST, report).apply()
    }

    fun lastReport(ctx: Context): String = Users.prefs(ctx, PREF).getString(KEY_LAST, "") ?: ""

    /** 快照：当前模式 + 最近报告 + 模式列表 */
    fun snapshot(ctx: Context): String {
        val arr = JSONArray()
        MODES.forEach { m ->
            arr.put(JSONObject().apply {
                put("id", m.id); put("name", m.name); put("desc", m.desc)
            })
        }
        // The result has the shape {"mode":..., "last":..., "modes":[...]}, and "modes" lists the
        // four MODES entries in declaration order.
        return JSONObject().apply {
            put("mode", current(ctx))
            put("last", lastReport(ctx))
            put("modes", arr)
        }.toString()
    }
}
