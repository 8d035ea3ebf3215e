package com.syrorix.framework.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager as SystemAudioManager

/**
 * Routes the call's audio while a call runs: voice-call mode, the speaker unless a headset is
 * plugged in. close restores what init found, once, and only after init: a call's end and the
 * next call's start may close from other threads.
 */
class AudioManager(private val context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as SystemAudioManager
    private var savedMode = SystemAudioManager.MODE_NORMAL
    private var savedSpeakerphone = false
    private var registered = false

    private val headsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            audio.isSpeakerphoneOn = intent.getIntExtra("state", 0) == 0
        }
    }

    @Synchronized
    fun init() {
        savedMode = audio.mode
        savedSpeakerphone = audio.isSpeakerphoneOn
        audio.mode = SystemAudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = !audio.isWiredHeadsetOn
        context.registerReceiver(headsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        registered = true
    }

    @Synchronized
    fun close() {
        if (!registered) return
        registered = false
        context.unregisterReceiver(headsetReceiver)
        audio.mode = savedMode
        audio.isSpeakerphoneOn = savedSpeakerphone
    }
}
