/*
 * Two UI helpers. One sets full-screen immersive flags on a window; the other gives readable
 * permission names for the rationale dialogs, with fixed Chinese labels for the two permissions
 * the splash asks for.
 */
package com.dalnotor.h5game.util

import android.Manifest
import android.content.Context
import android.view.View
import android.view.Window

/** Hides the status and navigation bars; a swipe shows them for a moment. */
@Suppress("DEPRECATION")
fun hideSystemNavigationBar(window: Window) {
    // The LAYOUT_ flags lay the content out as if the bars were gone, so when a swipe brings the
    // bars back the page is not resized. IMMERSIVE_STICKY makes the bars hide again on their own.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

/** The permissions' names as the settings screen shows them in Chinese, joined by 、. */
fun convertPermissionLanguageToChinese(context: Context, permissions: List<String>): String =
    permissions.joinToString("、") {
        // READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE together give 电话、存储. Any other permission
        // uses the system label, and getPermissionInfo throws NameNotFoundException for a name the
        // system doesn't know.
        when (it) {
            Manifest.permission.READ_PHONE_STATE -> "电话"
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> "存储"
            else -> context.packageManager.getPermissionInfo(it, 0).loadLabel(context.packageManager).toString()
        }
    }
