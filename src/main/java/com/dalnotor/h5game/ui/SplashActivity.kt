/*
 * Shows a splash image, makes sure phone state and storage permissions are granted, then opens
 * WebActivity after 2.5 seconds. requestPermission either schedules that delayed start or asks the
 * system. onRequestPermissionsResult narrows perms to the denied ones, then re-asks through a
 * rationale dialog or sends the user to the app settings page. onActivityResult checks perms again
 * after settings and either proceeds or shows the settings dialog again. Declining any of these
 * dialogs finishes the activity.
 */
package com.dalnotor.h5game.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.mibelix.commanlib.ConfigUtils
import com.dalnotor.h5game.util.convertPermissionLanguageToChinese
import com.dalnotor.h5game.util.hideSystemNavigationBar
import com.dalnotor.h5gameupdate.R

class SplashActivity : BaseActivity() {
    val TAG = "QbSdk"
    private var settingAlertDialog: AlertDialog? = null
    /**
     * Permissions still to obtain: it starts with both and is narrowed to the denied ones after
     * each result, so later checks and requests cover only those.
     */
    var perms = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    companion object {
        //为了闪屏页不会重复打开多次
        @JvmField
        var splashActivity: SplashActivity? = null
        const val REQUEST_PHONE_STORAGE_CODE = 2333
        const val REQUEST_SETTING_CODE = 1100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (ConfigUtils.isTencent(this)) {
            // When ConfigUtils.isTencent is true, an instance other than the registered one
            // finishes at once, before the permission flow runs.
            if (splashActivity != null && splashActivity != this) {
                finish()
                return
            }else {
                splashActivity = this
            }
        }
        hideSystemNavigationBar(window)
        requestPermission()

        //竖屏和横屏的闪屏图片不同
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            findViewById<ImageView>(R.id.iv_splash).setImageResource(com.mibelix.tianluan.R.mipmap.splash_bg_land)
        }else {
            findViewById<ImageView>(R.id.iv_splash).setImageResource(com.mibelix.tianluan.R.mipmap.splash_bg_portrait)
        }
    }

    private fun requestPermission() {
        // all() is true only when every entry in perms is granted, and also for an empty array.
        if (perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            delayOpenGame()
        } else {
            //申请前面声明的要申请的权限
            ActivityCompat.requestPermissions(this, perms, REQUEST_PHONE_STORAGE_CODE)
        }
    }

    private fun delayOpenGame() {
        // The isFinishing check skips goNext if the activity was closed during the 2.5 s wait.
        Handler().postDelayed( {
            if (!this.isFinishing) {
                goNext()
            }
        }, 2500)
    }

    private fun goNext() {
        startActivity(Intent(this, WebActivity::class.java))
        overridePendingTransition(0, 0)
        // Finishing removes the splash from the back stack, so back from the game does not return
        // here.
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PHONE_STORAGE_CODE -> {
                //1. 如果用户在系统弹框中点了拒绝，则回调参数grantResults数组里的结果是PERMISSION_DENIED，同时shouldShowRequestPermissionRationale(permission)方法返回true。
                //2.如果用户在系统弹框中点了拒绝并且勾选了不在提醒，则回调参数grantResults数组里的结果是PERMISSION_DENIED，同时shouldShowRequestPermissionRationale(permission)方法返回false。
                //3.如果用户之前拒绝过权限申请或者是被系统直接Deny了权限申请，则回调参数grantResults数组里的结果是PERMISSION_DENIED，同时shouldShowRequestPermissionRationale(permission)方法返回false；
                //拥有权限--PERMISSION_GRANTED     不拥有权限--PERMISSION_DENIED
                //如果是多个权限的话，只要有一个权限没有同意则所有都认为没同意
                //如果同意则进入下一流程（游戏）;
                val permissionMap = permissions.zip(grantResults.toTypedArray()).toMap(HashMap())
                    .filter { it.value != PackageManager.PERMISSION_GRANTED }
                // An empty result array, as delivered when the request is interrupted, also
                // reaches this branch and starts the game.
                if (permissionMap.isEmpty()) {
                    delayOpenGame()
                    return
                }
                //用户可能同意了部分权限，得找出用户拒绝了哪些权限(比如用户拒绝了4个权限中的1个)，才能在下次弹权限时弹出对应权限的说明弹窗
                perms = permissionMap.keys.toTypedArray()
                // The loop returns after its first entry, so only one denied permission picks the
                // dialog, and HashMap order decides which one.
                for ((type) in permissionMap) {
                    //没有同意权限，根据是否点了"不再提醒"分情况处理
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, type)) {
                        //可以再次弹框
                        Log.d("permission", "$type rationale true")
                        AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("提示")
                            .setMessage("为了能够正常的进入游戏，请您允许" + getString(com.mibelix.toutiao.R.string.app_name) + "获取必要权限")
                            .setPositiveButton(android.R.string.yes) { dialog, _ ->
                                requestPermission()
                                dialog.dismiss()
                            }.setNegativeButton(android.R.string.no) { _, _ -> finish() }
                            .show()
                    } else {
                        //到应用设置页去手动授予权限吧
                        Log.d("permission", "$type rationale false")
                        // The settings dialog names every denied permission, not just this one.
                        showGotoSettingDialog(this, convertPermissionLanguageToChinese(this, permissionMap.keys.toList()))
                    }
                    return
                }
            }
        }
    }

    private fun toSelfSetting() {
        //打开系统设置页面
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        // The result arrives in onActivityResult under REQUEST_SETTING_CODE; resultCode is only
        // logged there, and permissions are checked again instead.
        startActivityForResult(intent, REQUEST_SETTING_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SETTING_CODE) {
            //判断权限的方法：
            //Android的权限有两类，Normal跟Dangerous。Normal权限app只需要在manifest中声明即可，Dangerous权限app需要在使用前申请权限。
            //ContextCompat.checkSelfPermission() 检查app是否已经被赋予权限
            val permissionMap = perms.map {
                if (ContextCompat.checkSelfPermission(this, it) !=
                    PackageManager.PERMISSION_GRANTED) {
                    return@map it to PackageManager.PERMISSION_DENIED
                } else {
                    return@map it to PackageManager.PERMISSION_GRANTED
                }
            }.toMap(HashMap()).filter { it.value == PackageManager.PERMISSION_DENIED }
            if (permissionMap.isEmpty()) {
                //关闭之前显示的弹窗
                settingAlertDialog?.dismiss()
                // Goes straight to the game, without the 2.5 s delay used on the normal path.
                goNext()
            } else {
                // Still missing permissions bring the same dialog back, so the user cycles through
                // settings until all are granted or they pick no.
                showGotoSettingDialog(this, convertPermissionLanguageToChinese(this, permissionMap.keys.toList()))
            }
            Log.e(TAG, "onActivityResult $resultCode")
        }
    }

    private fun showGotoSettingDialog(context: Context, permissionNames: String) {
        // The dialog can't be cancelled, so the only ways out are opening settings or finishing
        // the activity.
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle("提示")
            .setMessage("为了能够正常的进入游戏，请您在设置中打开${permissionNames}权限")
            .setPositiveButton(android.R.string.yes) { _, _ -> toSelfSetting() }
            .setNegativeButton(android.R.string.no) { _, _ -> finish() }
            .show()
    }
}
