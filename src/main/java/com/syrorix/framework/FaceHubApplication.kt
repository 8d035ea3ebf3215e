/*
 * Application base class that calls FaceHub.init once the application is created.
 */
package com.syrorix.framework

import android.support.multidex.MultiDexApplication

open class FaceHubApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        FaceHub.init()
    }
}
