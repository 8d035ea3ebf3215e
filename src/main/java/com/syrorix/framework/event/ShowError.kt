package com.syrorix.framework.event

/**
 * エラーを表示する
 * @param message メッセージ
 * @param callback コールバック
 */
data class ShowError(val message: String, val callback: (() -> Unit)? = null)
