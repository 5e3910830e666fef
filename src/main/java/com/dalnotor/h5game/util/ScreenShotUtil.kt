/*
 * Captures a dialog's window into a bitmap, writes it as a PNG into the shared Pictures folder,
 * and then asks the media scanner to index the file so that gallery apps list it.
 */
package com.dalnotor.h5game.util

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

object ScreenShotUtil {
    /** A picture of what the dialog shows. */
    fun captureScreen(dialog: Dialog): Bitmap {
        // The decor view must already be laid out; before that its width or height is 0, and
        // createBitmap throws.
        val view = dialog.window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** Saves the picture as a PNG in the public Pictures folder and tells the media scanner. */
    fun saveImageToGallery(activity: Activity, bitmap: Bitmap) {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // The millisecond timestamp gives each save its own file name.
        val file = File(dir, "account_${System.currentTimeMillis()}.png")
        // use closes the stream even when compress throws. PNG is lossless, so the quality value
        // of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The null callback means the scan runs without being waited on.
        MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), arrayOf("image/png"), null)
    }
}
