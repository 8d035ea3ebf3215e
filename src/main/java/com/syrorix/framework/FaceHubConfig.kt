/*
 * Serializable holder of call options that can be built from a name and peer pair, from a URI's
 * query parameters, or from a ticket string. Each builder packs its inputs into a JSONObject and
 * hands it, together with a freshly constructed config, to ConfigInflater, which returns the
 * result. Two enums translate compact codes: CallType from a 1-based number and LimitType from a
 * single letter.
 */
package com.syrorix.framework

import android.net.Uri

import com.syrorix.framework.config.CompanyConfig
import com.syrorix.framework.config.ConfigInflater

import java.io.Serializable

import org.json.JSONObject

class FaceHubConfig : Serializable {

    enum class CallType {
        One2One,
        RoomUser,
        RoomAgent;

        fun isRoom(): Boolean = this == RoomUser || this == RoomAgent

        companion object {
            /**
             * Codes are the ordinal plus one, so 1 gives One2One, 2 gives RoomUser and 3 gives
             * RoomAgent. Zero, 4 or any other number falls back to One2One.
             */
            fun convert(v: Int): CallType {
                return when (v) {
                    One2One.ordinal + 1 -> CallType.One2One;
                    RoomUser.ordinal + 1 -> CallType.RoomUser;
                    RoomAgent.ordinal + 1 -> CallType.RoomAgent;
                    else -> CallType.One2One;
                }
            }
        }
    }

    enum class LimitType {
        None,
        Connection,
        Session,
        Month;

        /**
         * Returns the lowercased enum name, so Session becomes "session". This is not the
         * one-letter code that convert reads.
         */
        fun value(): String {
            return name.toLowerCase();
        }

        companion object {
            fun convert(v: String): LimitType {
                // Matching is exact and case-sensitive, so "C" or an empty string yields None.
                return when (v) {
                    "c" -> Connection;
                    "s" -> Session;
                    "m" -> Month;
                    else -> None;
                }
            }
        }
    }

    var isValid = true;
    var name: String = "";
    var peer: String = "";
    var ticket: String = "";
    var axol: String = "";
    /**
     * cid defaults to the string "0", whereas the other string fields default to empty.
     */
    var cid:String ="0";
    var slot:String ="";
    var type:String = "";
    var roomName:String = "";
    var isAgent: Boolean = false;
    var callType:CallType = CallType.One2One;
    var isOverlay: Boolean = false;
    var fromurl: String = "";
    var isScreenSharing: Boolean = false;
    var isScreenSharingDirectAccess: Boolean = false;

    var soundOnly: Boolean = false;

    var isRecording: Boolean = false;
    var isMergedRecording: Boolean = false;

    var isDirectAccess: Boolean = false;
    var isFitRemoteVideo: Boolean = true;

    var enableGoogleMap: Boolean = false;
    var isScreenCapture: Boolean = false;
    var limitType : LimitType = LimitType.None;

    var limitCounts: Long = 0;

    var autoConnect: Boolean = false;
    var isDiscovery: Boolean = false
    var isDiscoveryAll: Boolean = false;

    var resolution: String = "";

    var companyConfig: CompanyConfig = CompanyConfig();

    var socketId: String = "";

    var originalParameters: String = "{}";

    fun isEnableCapture(): Boolean {
        return isAgent && isScreenCapture;
    }

    /**
     * Either discovery flag on its own turns discovery mode on.
     */
    fun isDiscoveryMode(): Boolean {
        return isDiscovery || isDiscoveryAll;
    }

    var localVideoEnabled: Boolean = true
    var localAudioEnabled: Boolean = true


    companion object {

        @JvmStatic
        fun build(name: String, peer: String): FaceHubConfig {
            val json = JSONObject().apply {
                put("name", name);
                put("peer", peer);
            }

            return buildFrom(json);
        }

        @JvmStatic
        fun buildFrom(uri : Uri): FaceHubConfig {
            // Every query key is copied with getQueryParameter, which returns only the first value
            // of a repeated key.
            val keys = uri.queryParameterNames.toMutableSet();
            val json = JSONObject().apply {
                keys.forEach { key ->
                    put(key, uri.getQueryParameter(key));
                }
            }

            return buildFrom(json);
        }

        @JvmStatic
        fun buildFrom(ticket: String): FaceHubConfig {
            val json = JSONObject().apply {
                put("ticket", ticket);
            }

            return buildFrom(json);
        }

        private fun buildFrom(o: JSONObject): FaceHubConfig {
            // Every builder starts from a newly constructed config, so no field values carry over
            // from an earlier build.
            return merge(FaceHubConfig(), o);
        }



        private fun merge(config: FaceHubConfig, o: JSONObject): FaceHubConfig {
            return ConfigInflater(config).inflate(o);
        }
    }
}
