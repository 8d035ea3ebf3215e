/*
 * Builds a local video quality event from configuration. It starts from the company video quality
 * and overrides its size with the selected resolution when that resolution is valid.
 */
package com.syrorix.framework.event

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.model.VideoQuality

data class ChangeLocalVideoQuality(
    val quality: VideoQuality
) {

    companion object {

        fun createWithConfig(config: FaceHubConfig): ChangeLocalVideoQuality {
            val videoQuality = config.companyConfig.videoQuality.clone()
            val resolution = config.companyConfig.resolutions[config.resolution]

            if (resolution.isValid) {
                videoQuality.width = resolution.width
                videoQuality.height = resolution.height
                videoQuality.fps = config.companyConfig.videoQuality.fps
                // A stored fps of 0 becomes 30, and an invalid resolution skips this whole block.
                if (videoQuality.fps == 0) {
                    videoQuality.fps = 30
                }
            }

            return ChangeLocalVideoQuality(videoQuality)
        }
    }
}
