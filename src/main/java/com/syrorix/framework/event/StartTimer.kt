package com.syrorix.framework.event

import com.syrorix.framework.FaceHubBus

import java.util.Timer
import java.util.TimerTask

/**
 * 任意のタイミングで通話タイムアウトを報告する
 */
data class StartTimer(val time:Long){
    fun createTimer(): TimerTask {
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                FaceHubBus.post(ShowDialog("ビデオ通話開始から${time2String()}経過しました。まもなく通話終了時刻となります。")
                        .withPositiveButton("OK") {})
                timer.cancel()
            }

            override fun cancel(): Boolean {
                timer.cancel()
                return super.cancel()
            }
        }
        // Runs once, time milliseconds from now, on the Timer's own thread, which ends after it.
        // Cancelling the returned task stops the dialog if it has not fired yet, and the thread.
        timer.schedule(task, time)
        return task
    }

    /**
     * Zero parts are skipped. For example, 3725000 ms gives 1時間2分5秒, and anything under 1000 ms
     * gives an empty string.
     */
    private fun time2String() : String{
        val time = time / 1000
        val second = time % 60
        val minute = time / 60 % 60
        val hour = time / 60 / 60

        var st = ""
        if(hour != 0L){
            st += "${hour}時間"
        }
        if(minute != 0L){
            st += "${minute}分"
        }
        if(second != 0L){
            st += "${second}秒"
        }
        return st
    }
}
