/*
 * Keeps the activity's content view sized to the area above the soft keyboard. A global layout
 * listener reads the visible window frame on every layout pass and rewrites the content child's
 * height only when that frame's bottom has moved. It is created only through assistActivity, and
 * that call must come after setContentView so that the content has a first child.
 */
package com.dalnotor.h5game.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * In full screen, adjustResize does not shrink the content for the soft keyboard: this sets the
 * content's height to the part of the window the keyboard leaves visible.
 */
class AndroidBug5497Workround private constructor(activity: Activity) {
    private val child: View = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var usableHeightPrevious = 0

    init {
        child.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = Rect().also { child.getWindowVisibleDisplayFrame(it) }.bottom
        // Returning early on an unchanged bottom stops the requestLayout below from setting off
        // this listener again and again.
        if (usableHeightNow == usableHeightPrevious) return
        val usableHeightSansKeyboard = child.rootView.height
        val keyboardHeight = usableHeightSansKeyboard - usableHeightNow
        // A gap larger than a quarter of the root height counts as a keyboard. With a 2000 px root
        // and a visible bottom of 1200, 800 > 500, so the content gets 1200 px; with a bottom of
        // 1900 it gets the full 2000 px.
        child.layoutParams.height = if (keyboardHeight > usableHeightSansKeyboard / 4) usableHeightNow else usableHeightSansKeyboard
        child.requestLayout()
        usableHeightPrevious = usableHeightNow
    }

    companion object {
        fun assistActivity(activity: Activity) {
            // The instance stays alive through the listener that init registers, so nothing here
            // needs to keep it.
            AndroidBug5497Workround(activity)
        }
    }
}
