/*
 * Makes the back key in every subclass ask first; only the confirm button finishes the activity.
 */
package com.dalnotor.h5game.ui

import android.app.AlertDialog

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    override fun onBackPressed() {
        AlertDialog.Builder(this).setTitle("退出游戏").setMessage("你确定退出游戏吗？")
            .setPositiveButton("确定退出") { _, _ -> finish() }
            .setNeutralButton("暂不退出") { _, _ -> }
            .show()
    }
}
