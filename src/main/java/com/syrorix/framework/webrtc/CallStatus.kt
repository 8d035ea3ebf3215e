package com.syrorix.framework.webrtc

/**
 * message is the status caption; it is empty for states that show no text.
 */
enum class CallStatus(val message: String) {
    /** 通話なし */
    NoCall(""),
    /** 相手待ち */
    WaitingForPeer(""),
    /** 呼出中 */
    StartSignaling("呼出中…"),
    /** 応答中 */
    Connecting("応答中…"),
    /** 通信中 */
    InCall("")
}
