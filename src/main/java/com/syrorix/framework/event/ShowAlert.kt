/*
 * Holds an alert message, whether it is shown as a snackbar, and the snackbar length.
 */
package com.syrorix.framework.event

data class ShowAlert(
    val message: String,
    val snackbar: Boolean = false
) {

    companion object {
        // -1 is Snackbar.LENGTH_SHORT
        fun snackbar(message: String, length: Int = -1): ShowAlert {
            val result = ShowAlert(message, true)
            result.snackbarLength = length
            return result
        }
    }

    /**
     * Stays 0 unless set by snackbar(); being outside the constructor, it is ignored by equals and
     * copy.
     */
    var snackbarLength: Int = 0
}
