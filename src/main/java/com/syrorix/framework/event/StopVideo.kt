package com.syrorix.framework.event

/**
 * WebRTC を中断する
 */
class StopVideo
