/*
 * Holds requested permissions with their grant codes; only the codes decide isAllAllowed.
 */
package com.syrorix.framework.event

import android.content.pm.PackageManager

class RequestPermissionsResult(
    val permissions: Array<String>,
    private val grantResults: IntArray
) {

    /**
     * An empty grantResults array gives true, since all() holds when there is nothing to check.
     */
    fun isAllAllowed() = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
