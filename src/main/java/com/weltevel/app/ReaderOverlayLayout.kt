/*
 * Watches touches on the reader container before normal dispatch. Touches that land within the
 * reader view's vertical bounds feed the scale and gesture detectors and record the press position
 * and time on the activity, and the lift is then checked against them.
 */
package com.weltevel.app

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/** 阅读器容器：轻点阅读区中间三分之一时切换界面显隐，事件仍照常分发给子视图 */
    class ReaderOverlayLayout(private val activity: BrowserActivity, private val dp: (Int) -> Int) : FrameLayout(activity) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            val rd = activity.readerView; val gd = activity.readerGesture; val sc = activity.readerScale
            val sheetOpen = (activity.rdCatalogSheet?.visibility == View.VISIBLE) ||
                (activity.rdSettingSheet?.visibility == View.VISIBLE) || (activity.rdMarkSheet?.visibility == View.VISIBLE)
            // Nothing is watched while the catalog, setting or mark sheet is visible, so those
            // sheets receive plain touches. The vertical bounds check compares ev.y in this
            // layout's coordinates with the reader's top and bottom.
            if (activity.readerShown && !sheetOpen && rd != null && gd != null && rd.visibility == View.VISIBLE && ev.y >= rd.top && ev.y <= rd.bottom) {
                sc?.onTouchEvent(ev); gd.onTouchEvent(ev)
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { activity.pressX = ev.x; activity.pressY = ev.y; activity.pressTime = System.currentTimeMillis() }
                    MotionEvent.ACTION_UP -> {
                        // A tap counts only if the lift comes within 450 ms of the press and the
                        // finger moved less than 12 dp on each axis. For example, on a 900 px wide
                        // reader, a lift at x from 300 to 600 toggles the chrome.
                        val quick = System.currentTimeMillis() - activity.pressTime < 450
                        val still = Math.abs(ev.x - activity.pressX) < dp(12) && Math.abs(ev.y - activity.pressY) < dp(12)
                        val w = rd.width
                        if (quick && still && w > 0 && ev.x >= w / 3f && ev.x <= w * 2f / 3f) activity.toggleReaderChrome()
                    }
                }
            }
            // The result of the superclass dispatch is always returned, so children still get
            // every event after the detectors have seen it.
            return super.dispatchTouchEvent(ev)
        }
    }
