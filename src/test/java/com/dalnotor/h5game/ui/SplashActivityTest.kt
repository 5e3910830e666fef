/*
 * Tests of the splash screen. With both permissions granted, it shows the portrait image and opens
 * the game 2.5 s later. A denial with a rationale asks again for only the denied permission. A
 * denial for good sends the user to the app's settings and checks again on return. Back asks for
 * confirmation. Results are fed in by calling onRequestPermissionsResult directly, while the
 * shadow application's grants decide what later checks see, so each test keeps the two in
 * agreement.
 */
package com.dalnotor.h5game.ui

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalnotor.h5game.AppTestBase
import com.dalnotor.h5gameupdate.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The splash, the permission flows and the confirm-exit dialog. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTestBase() {
    private val phone = Manifest.permission.READ_PHONE_STATE
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup runs the activity through resume, and that is when the splash requests its
     * permissions.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * The rationale and settings dialogs are AndroidX AlertDialogs; the exit dialog is a platform
     * one and is read through ShadowAlertDialog instead.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Drains the started intents until one targets WebActivity, ending at the first null. Each
     * call uses up the intents it reads, so a later call only sees newer starts.
     */
    private fun SplashActivity.gameStarted() =
        generateSequence { shadowOf(this).nextStartedActivity }.any { it.component?.className == WebActivity::class.java.name }

    /** Taps a dialog button; the dialog runs its listener through the main looper. */
    private fun Dialog.tap(which: Int) {
        (if (this is AlertDialog) getButton(which) else (this as android.app.AlertDialog).getButton(which)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantedShowsSplashThenOpensGame() {
        // Both permissions are granted before setup, so no request or dialog comes up.
        shadowOf(app).grantPermissions(phone, storage)
        val splash = splash()
        val image = splash.findViewById<ImageView>(R.id.iv_splash).drawable
        assertEquals(com.mibelix.tianluan.R.mipmap.splash_bg_portrait, shadowOf(image).createdFromResId)
        // 2.4 s is not enough but 0.1 s more is: the game opens exactly at the 2.5 s mark.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS)
        assertFalse(splash.isFinishing)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(splash.gameStarted())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deniedWithRationaleAsksAgainForTheDeniedOrCloses() {
        val splash = splash()
        // Both permissions are requested together, phone first.
        assertArrayEquals(arrayOf(phone, storage), shadowOf(splash).lastRequestedPermission.requestedPermissions)
        // Only phone shows a rationale, so the dialog that follows is the ask-again one.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(phone, true)
        // Phone is denied and storage is granted.
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_PHONE_STORAGE_CODE, arrayOf(phone, storage), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals("为了能够正常的进入游戏，请您允许H5游戏获取必要权限", latestDialog().message())
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        // Asking again names only phone, the one still denied.
        assertArrayEquals(arrayOf(phone), shadowOf(splash).lastRequestedPermission.requestedPermissions)
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_PHONE_STORAGE_CODE, arrayOf(phone), intArrayOf(PERMISSION_DENIED))
        // After a second denial, the negative button closes the splash.
        latestDialog().tap(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun rationaleYesOpensGameWhenTheDeniedOneWasGrantedMeanwhile() {
        val splash = splash()
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(phone, true)
        // Storage is granted before the result arrives and phone while the dialog is up. The
        // positive button then finds nothing missing and goes on to the game after the usual
        // delay, without asking again.
        shadowOf(app).grantPermissions(storage)
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_PHONE_STORAGE_CODE, arrayOf(phone, storage), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        shadowOf(app).grantPermissions(phone)
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        // 2.5 s, the same splash delay as before.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertTrue(splash.gameStarted())
    }

    @Test
    fun deniedForGoodGoesToSettingsAndChecksAgainOnReturn() {
        val splash = splash()
        // No rationale was set, so denying both counts as denied for good, and the settings dialog
        // names both permissions.
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_PHONE_STORAGE_CODE, arrayOf(phone, storage), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        val message = latestDialog().message()
        assertTrue(message, message.startsWith("为了能够正常的进入游戏，请您在设置中打开") && "电话" in message && "存储" in message)
        latestDialog().tap(DialogInterface.BUTTON_POSITIVE)
        // Settings is opened for a result, so the activity hears when the user comes back.
        val settings = generateSequence { shadowOf(splash).nextStartedActivityForResult }
            .first { it.intent.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        // This opens the app's own details page.
        assertEquals("package:com.dalnotor.h5gameupdate", settings.intent.dataString)

        shadowOf(app).grantPermissions(phone)
        // Coming back with storage still missing shows the settings dialog again, now naming
        // storage only.
        shadowOf(splash).receiveResult(settings.intent, 0, null)
        assertEquals("为了能够正常的进入游戏，请您在设置中打开存储权限", latestDialog().message())
        assertFalse(splash.gameStarted())

        shadowOf(app).grantPermissions(storage)
        // Once both are granted, the return goes straight to the game, with no splash delay and no
        // looper idling needed.
        shadowOf(splash).receiveResult(settings.intent, 0, null)
        assertTrue(splash.gameStarted())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backAsksBeforeLeaving() {
        val splash = splash()
        splash.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("你确定退出游戏吗？", shadowOf(dialog).message)
        // The neutral button keeps the activity open.
        dialog.tap(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(splash.isFinishing)
        splash.onBackPressed()
        // The positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().tap(DialogInterface.BUTTON_POSITIVE)
        assertTrue(splash.isFinishing)
    }
}
