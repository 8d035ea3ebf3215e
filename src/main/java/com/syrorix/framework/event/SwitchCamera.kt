package com.syrorix.framework.event

/**
 * カメラを切り替える
 */
class SwitchCamera
