/*
 * Holds an activity result's request code, result code and nullable Intent, plus fixed
 * request-code constants.
 */
package com.syrorix.framework.event

import android.app.Activity
import android.content.Intent

data class ReceiveActivityResult(
    val requestCode: Int,
    val resultCode: Int,
    val data: Intent?
) {

    /**
     * Only RESULT_OK gives true; a canceled or any other code gives false.
     */
    fun ok() = resultCode == Activity.RESULT_OK

    object ID {
        const val PICK_CONTENT_CHAT = 1
        const val PICK_CONTENT_WHITEBOARD = 2

        const val CAPTURE_PERMISSION = 3
    }
}
