package com.weltevel.app

import android.webkit.WebView
import kotlin.jvm.internal.Ref

class SniffArticleNovelCallback(
    private val activity: BrowserActivity,
    private val url: String,
    private val strategyIndex: Ref.IntRef,
    private val strategies: List<String>,
    private val host: String,
    private val wv: WebView,
    private val best: Ref.ObjectRef<String>,
) : (String?) -> Unit {
        /**
         * A null result means this strategy found nothing. Control then passes on, with the shared
         * strategyIndex and best result, to sniffArticleRunNext.
         */
        override fun invoke(raw: String?) {
            if (raw != null) sniffArticleDeliver(activity, url, raw)
            else sniffArticleRunNext(strategyIndex, strategies, activity, host, wv, best, url)
        }
    }
