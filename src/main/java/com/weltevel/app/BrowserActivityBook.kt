package com.weltevel.app

import android.webkit.WebView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

// Compile-only placeholder of the Build commit; helper "book" replaces it.
fun BrowserActivity.Companion.fetchOne(all: List<Pair<String, String>>, chapterFetcher: WebView, bookName: Ref.ObjectRef<String>,
                                       full: JSONArray, activity: BrowserActivity, fetched: Ref.IntRef, pageUrl: String, idx: Int): Unit = TODO()

fun BrowserActivity.Companion.loadChapter(chapterFetcher: WebView, url: String, pageUrl: String, idx: Int, all: List<Pair<String, String>>,
                                          bookName: Ref.ObjectRef<String>, full: JSONArray, activity: BrowserActivity, fetched: Ref.IntRef): Unit = TODO()

fun BrowserActivity.Companion.pushIntoReader(all: List<Pair<String, String>>, bookName: Ref.ObjectRef<String>, full: JSONArray,
                                             activity: BrowserActivity, fetched: Ref.IntRef, partial: Boolean): Unit = TODO()

fun BrowserActivity.startSaveBook(): Unit = TODO()
