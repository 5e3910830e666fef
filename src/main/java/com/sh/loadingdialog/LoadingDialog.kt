/*
 * A progress dialog built in code that the user cannot cancel; its message can be changed while it
 * stays on screen.
 */
package com.sh.loadingdialog

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A small dialog with a spinner and a line of text. */
class LoadingDialog(context: Context, text: String) : Dialog(context) {
    private val textView = TextView(context).apply { this.text = text }

    init {
        // Back presses and outside taps cannot dismiss it; only a dismiss from code closes it.
        setCancelable(false)
        setContentView(LinearLayout(context).apply {
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(textView)
        })
    }

    fun show(text: String) {
        textView.text = text
        // Calling this again while the dialog is showing only swaps the text, so repeated progress
        // updates never stack dialogs.
        if (!isShowing) show()
    }
}
