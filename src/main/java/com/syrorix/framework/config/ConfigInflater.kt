/*
 * Turns a flat JSON parameter object into settings on the shared FaceHubConfig: inflate merges the
 * new parameters over those stored in config.originalParameters, turns every non-null value into a
 * string, then sets each config field from its short key or falls back to a default. Keys such as
 * ticket, axol, fromurl, lt, lc and reso are only written when present, so values from an earlier
 * call survive. Order matters: isAgent is set before room picks the call type, and the discovery
 * flags and name are set before a random name is filled in. The same config instance is changed
 * and returned, and isValid is worked out again on every call.
 */
package com.syrorix.framework.config

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.ext.merge
import com.syrorix.framework.ext.optStringToBoolean
import com.syrorix.framework.ext.optStringToInt
import com.syrorix.framework.ext.optStringToLong
import com.syrorix.framework.util.Utils
import java.util.Random
import org.json.JSONObject

class ConfigInflater(val config: FaceHubConfig) {
    fun inflate(obj: JSONObject): FaceHubConfig {
        // Raw parameters accumulate across calls: the new object is merged over what was stored
        // before, and the fields are parsed from the merged parameters.
        val src = JSONObject(config.originalParameters)
        src.merge(obj)
        config.originalParameters = src.toString()

        // Keys whose value is JSON null are left out, so has() is false for them and their
        // defaults apply; every other value is stored as its string form, e.g. true becomes
        // "true".
        val data = JSONObject()
        for(key in src.keys()) {
            if(!src.isNull(key)) {
                val v = src[key].toString()
                data.put(key, v)
            }
        }

        if(data.has("ticket")) {
            config.ticket = data.optString("ticket")
        }

        if(data.has("axol")) {
            config.axol = data.optString("axol")
        }

        if(data.has("cid")) {
            config.cid = data.getString("cid")
        } else {
            config.cid = "0"
        }

        // When name or peer is missing, only a warning is logged and the field keeps whatever
        // value it had before.
        if(data.has("name")) {
            config.name = data.optString("name")
        } else {
            Utils.warn("FaceHub Error: configuration key (name) is not found")
        }

        if(data.has("peer")) {
            config.peer = data.optString("peer")
        } else {
            Utils.warn("FaceHub Error: configuration key (peer) is not found")
        }

        if(data.has("video")) {
            config.localVideoEnabled = data.optStringToBoolean("video")
        } else {
            config.localVideoEnabled = true
        }

        if(data.has("slot")) {
            config.slot = data.optString("slot")
        } else {
            config.slot = ""
        }

        if(data.has("isAgent")) {
            config.isAgent = data.optStringToBoolean("isAgent")
        } else {
            config.isAgent = false
        }

        if(data.has("type")) {
            config.type = data.optString("type")
        } else {
            config.type = ""
        }

        if (data.has("rec")) {
            config.isRecording = data.optStringToBoolean("rec")
        } else {
            config.isRecording = false
        }

        if (data.has("mrec")) {
            config.isMergedRecording = data.optStringToBoolean("mrec")
        } else {
            config.isMergedRecording = false
        }

        if(data.has("call")) {
            config.callType = FaceHubConfig.CallType.convert(data.optStringToInt("call"))
        } else {
            config.callType = FaceHubConfig.CallType.One2One
        }

        // Both discovery flags are cleared first, so "1" sets only isDiscovery, "2" sets only
        // isDiscoveryAll, and any other number leaves both false.
        if(data.has("discovery")) {
            config.isDiscovery = false
            config.isDiscoveryAll = false
            when(data.optStringToInt("discovery")) {
                1 -> {
                    config.isDiscovery = true
                }
                2 -> {
                    config.isDiscoveryAll = true
                }
                else -> {
                }
            }
        } else {
            config.isDiscovery = false
            config.isDiscoveryAll = false
        }

        if(data.has("ol")) {
            config.isOverlay = data.optStringToBoolean("ol")
        } else {
            config.isOverlay = false
        }

        if(data.has("direct")) {
            config.isDirectAccess = data.optStringToBoolean("direct")
        } else {
            config.isDirectAccess = false
        }

        if(data.has("ssdirect")) {
            config.isScreenSharingDirectAccess = data.optStringToBoolean("ssdirect")
        } else {
            config.isScreenSharingDirectAccess = false
        }

        if(data.has("fromurl")) {
            config.fromurl = data.optString("fromurl")
        }

        // Only the exact string "fit" gives true; a missing key also gives true, but any other
        // value gives false.
        if(data.has("vv")) {
            config.isFitRemoteVideo = (data.optString("vv") == "fit")
        } else {
            config.isFitRemoteVideo = true
        }

        if(data.has("ac")) {
            config.autoConnect = data.optStringToBoolean("ac")
        } else {
            config.autoConnect = false
        }

        if(data.has("gm")) {
            config.enableGoogleMap = data.optStringToBoolean("gm")
        } else {
            config.enableGoogleMap = false
        }

        if(data.has("so")) {
            config.soundOnly = data.optStringToBoolean("so")
        } else {
            config.soundOnly = false
        }

        // This overrides the call type taken from "call", and it depends on isAgent already being
        // parsed above; isScreenSharing is never reset when room is absent.
        if(data.has("room")) {
            val room = data.optString("room")
            config.roomName = room
            if(config.isAgent) {
                config.callType = FaceHubConfig.CallType.RoomAgent
            } else {
                config.callType = FaceHubConfig.CallType.RoomUser
            }
            config.isScreenSharing = true
        }

        // This runs after the discovery flags and name are set, so a blank or empty name is
        // replaced by a 30-letter random string.
        if(config.isDiscoveryMode() && config.name.isBlank()) {
            config.name = randString(30)
        }

        if(data.has("lt")) {
            config.limitType = FaceHubConfig.LimitType.convert(data.optString("lt"))
        }

        if(data.has("lc")) {
            config.limitCounts = data.optStringToLong("lc")
        }

        // The short codes h, l and m become high, low and middle; any other value is stored as it
        // is.
        if(data.has("reso")) {
            val reso = when(data.optString("reso")) {
                "h" -> "high"
                "l" -> "low"
                "m" -> "middle"
                else -> {
                    data.optString("reso")
                }
            }
            config.resolution = reso
        }

        config.localAudioEnabled = true

        // necessary parameter is incoming are valid?
        config.isValid = true
        // Every value in data is a string, so an empty string for any key, e.g. {"peer": ""},
        // marks the whole config as invalid even though that field was still assigned.
        for(key in data.keys()) {
            val value = data.opt(key)
            if(value == null || value == "") {
                this.config.isValid = false
            }
        }

        return config
    }

    /**
     * Generates random characters.
     * @param cnt length of characters
     */
    private fun randString(cnt: Int): String {
        var result = ""
        // Each of the cnt rounds appends one character, so cnt 30 gives 30 letters.
        for (i in 1..cnt) {
            result += randBetween(65, 90)
        }
        return result
    }
    private fun randBetween(start: Int, end: Int): Char {
        // nextInt(end - start + 1) returns 0 to end - start, so randBetween(65, 90) yields codes
        // 65 to 90, the ASCII capitals A to Z.
        return (start + Random().nextInt(end - start + 1)).toChar()
    }

}
