/*
 * Builds a non-cancelable Android alert for a message. The positive and negative buttons are
 * optional and are set by chained calls before show.
 */
package com.syrorix.framework.event

import android.app.AlertDialog
import android.content.Context

/**
 * アラートを表示する
 */
data class ShowDialog(
        val message: String
) {

    /**
     * A button is added only when its text is non-null, so a button that was never set is left out
     * of the dialog.
     */
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var positiveCallback: () -> Unit = {}
    private var negativeCallback: () -> Unit = {}

    fun withPositiveButton(text: String, callback: () -> Unit): ShowDialog {
        positiveText = text
        positiveCallback = callback
        return this
    }

    fun withNegativeButton(text: String, callback: () -> Unit): ShowDialog {
        negativeText = text
        negativeCallback = callback
        return this
    }

    /**
     * Each call builds and shows a new dialog. Because the dialog is not cancelable, a dialog with
     * no buttons cannot be dismissed by the user.
     */
    fun show(context: Context) {
        AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(message)
                .apply {
                    positiveText?.let { setPositiveButton(it) { _, _ -> positiveCallback() } }
                    negativeText?.let { setNegativeButton(it) { _, _ -> negativeCallback() } }
                }
                .create()
                .show()
    }
}
