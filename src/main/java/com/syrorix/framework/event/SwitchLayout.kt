package com.syrorix.framework.event

/**
 * 映像レイアウトを切替
 */
class SwitchLayout
