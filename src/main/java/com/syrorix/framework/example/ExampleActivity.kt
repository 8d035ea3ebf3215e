package com.syrorix.framework.example

import android.os.Bundle
import com.syrorix.framework.FaceHub
import com.syrorix.framework.FaceHubActivity
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting

/**
 * The README's example host: shows the call screen for the URI it is started with, for example
 * facehub://call?name=agent-101&cid=101&isAgent=1&ac=1.
 */
class ExampleActivity : FaceHubActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val setting = FaceHubSetting().apply {
            serviceServer.secure = true
            showRotateLockButton = true
            showToggleGridButton = true
        }
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FaceHub.createFragment(FaceHubConfig.buildFrom(intent.data!!), setting))
            .commit()
    }
}
