/*
 * Registers a PhoneStateListener for signal strength and reports each update to observe as a level
 * from 0 to 4. On API 23 and newer the platform's own level is used. Older devices map GSM ASU, or
 * the weaker of the CDMA dBm and Ec/Io bands. subscribe stores its listener so that unsubscribe
 * can pass the same object back to the TelephonyManager.
 */
package com.syrorix.framework.traffic

import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager

class SignalWatcher(val context: Context) {

    private val telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    var listener: PhoneStateListener? = null

    fun subscribe(observe: (Int) -> Unit) {
        listener = object : PhoneStateListener() {

            override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                super.onSignalStrengthsChanged(signalStrength)

                // Null updates are dropped without calling observe.
                if (signalStrength != null) {
                    if (signalStrength.isGsm) {
                        // That is GSM
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        observe(signalStrength.level)
                        // Returning here skips the manual mapping below, which is used only before
                        // API 23.
                        return
                    }

                    if (signalStrength.isGsm) {
                        observe(getGsmLevel(signalStrength))
                    } else {
                        observe(getCdmaLevel(signalStrength))
                    }
                }
            }

            // Maps GSM ASU to 0 to 4. For example, ASU 7 is at least 5 but below 8, giving level
            // 2; 99 (unknown) gives 0.
            fun getGsmLevel(signalStrength: SignalStrength): Int {
                val asu = signalStrength.gsmSignalStrength
                return when {
                    asu <= 2 || asu == 99 -> 0
                    asu >= 12 -> 4
                    asu >= 8 -> 3
                    asu >= 5 -> 2
                    else -> 1
                }
            }

            // Bands dBm and Ec/Io separately and keeps the lower: for example, -80 dBm gives 3 and
            // Ec/Io -140 gives 1, so the result is 1.
            fun getCdmaLevel(signalStrength: SignalStrength): Int {
                val cdmaDbm = signalStrength.cdmaDbm
                val cdmaEcio = signalStrength.cdmaEcio
                var levelDbm: Int
                var levelEcio: Int

                when {
                    cdmaDbm >= -75 -> levelDbm = 4
                    cdmaDbm >= -85 -> levelDbm = 3
                    cdmaDbm >= -95 -> levelDbm = 2
                    cdmaDbm >= -100 -> levelDbm = 1
                    else -> levelDbm = 0
                }
                // Ec/Io are in dB*10
                when {
                    cdmaEcio >= -90 -> levelEcio = 4
                    cdmaEcio >= -110 -> levelEcio = 3
                    cdmaEcio >= -130 -> levelEcio = 2
                    cdmaEcio >= -150 -> levelEcio = 1
                    else -> levelEcio = 0
                }
                return if (levelDbm < levelEcio) levelDbm else levelEcio
            }
        }

        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
    }

    fun unsubscribe() {
        // Only the listener stored by the latest subscribe call is passed here.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE)
    }
}
