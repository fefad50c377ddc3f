package com.weltevel.app

/** 一条浏览历史记录。time 为毫秒时间戳 */
data class HistoryItem(val title: String, val url: String, val time: Long)
