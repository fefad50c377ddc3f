/*
 * Starts MainActivity under Robolectric with an intent shaped by optional system properties. It
 * then lets the main looper run 200 ms and fires the home page's finished callback by hand.
 * Finally it prints the loaded URL, the class behind the WelteVel bridge, the last evaluated
 * script and any activity that was started.
 */
package com.weltevel.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start in its host, Robolectric (see README): builds MainActivity, optionally with
 * -Dstart.url=<link> (ACTION_VIEW), -Dstart.tab=<n> or -Dstart.tts=<text>, and prints what it did.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        val intent = Intent(ctx, MainActivity::class.java)
        // A start.url turns the launch into an ACTION_VIEW intent with that link as its data.
        System.getProperty("start.url")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        // start.tab must be an integer, or toInt throws and the run fails.
        System.getProperty("start.tab")?.let { intent.putExtra("tab", it.toInt()) }
        System.getProperty("start.tts")?.let { intent.putExtra("tts_text", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        val web = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView
        // Robolectric's WebView loads nothing, so calling onPageFinished with the last requested
        // URL is what runs the app's logic for a finished page.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)   // the home page finishes loading
        println("started: " + activity.componentName.className)
        println("page loaded: " + shadowOf(web).lastLoadedUrl)
        println("bridge WelteVel: " + shadowOf(web).getJavascriptInterface("WelteVel")?.javaClass?.name)
        println("last script: " + shadowOf(web).lastEvaluatedJavascript)
        // Extras are printed as a map from each key to its value.
        shadowOf(activity).nextStartedActivity?.let { println("started activity: " + it.component?.className + " " + it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) }) }
    }
}
