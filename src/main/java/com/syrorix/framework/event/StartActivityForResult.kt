/*
 * Holds an intent and a request code so that a fragment activity can launch it later for a result.
 */
package com.syrorix.framework.event

import android.content.Intent
import android.support.v4.app.FragmentActivity

data class StartActivityForResult(val intent: Intent, val requestCode: Int) {

    fun start(activity: FragmentActivity) {
        activity.startActivityForResult(intent, requestCode)
    }
}
