/*
 * Base activity that relays activity and permission results onto FaceHubBus, stays registered on
 * the bus only between onResume and onPause, and calls Sound.dispose on every pause.
 */
package com.syrorix.framework

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.support.v7.app.AppCompatActivity

import com.syrorix.framework.event.RequestPermissionsResult
import com.syrorix.framework.util.Sound

open class FaceHubActivity : AppCompatActivity() {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Delivery waits 500 ms on the main thread. Android calls onActivityResult before
        // onResume, so an immediate post would reach no subscriber that registers in onResume.
        Handler().postDelayed({
            FaceHub.handleOnActivityResult(requestCode, resultCode, data);
        }, 500)

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        FaceHubBus.post(RequestPermissionsResult(permissions, grantResults))
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        FaceHubBus.register(this);
    }

    override fun onPause() {
        FaceHubBus.unregister(this)

        Sound.dispose()

        super.onPause()
    }
}
