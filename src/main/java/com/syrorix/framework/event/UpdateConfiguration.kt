/*
 * Carries a FaceHubConfig as a configuration update event.
 */
package com.syrorix.framework.event

import com.syrorix.framework.FaceHubConfig

class UpdateConfiguration(val config: FaceHubConfig){
}
