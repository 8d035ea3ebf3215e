/*
 * Exposes build version values, creates a CallFragment carrying the given config and setting, and
 * republishes activity results on FaceHubBus as ReceiveActivityResult events.
 */
package com.syrorix.framework

import android.content.Intent
import android.support.v4.app.Fragment

import com.syrorix.framework.event.ReceiveActivityResult
import com.syrorix.framework.fragment.CallFragment

object FaceHub {

    @JvmStatic
    fun versionName(): String {
        return BuildConfig.VERSION_NAME;
    }

    @JvmStatic
    fun sdkVersion(): Int {
        return BuildConfig.VERSION_CODE;
    }

    @JvmStatic
    fun createFragment(config:FaceHubConfig, setting: FaceHubSetting = FaceHubSetting()): Fragment {
        val fragment = CallFragment();
        fragment.config = config
        fragment.setting = setting
        return fragment
    }

    @JvmStatic
    fun init() {
    }

    @JvmStatic
    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        FaceHubBus.post(ReceiveActivityResult(requestCode, resultCode, data));
    }
}
