/*
 * Groups map and Street View event payloads under one sealed hierarchy. Map holds zoom, load,
 * center and switch events, and StreetView holds camera angle, position, panorama id and link-list
 * events. Street View links convert to and from JSONObject with matching keys, so a link written
 * by toJson reads back through fromJson.
 */
package com.syrorix.framework.event

import com.google.android.gms.maps.model.LatLng
import org.json.JSONException
import org.json.JSONObject

/** Events related to GoogleMap changes */
sealed class GoogleMapEvent {
    sealed class Map {
        data class Zoom(val zoom: Float)
        data class Load(val latlng: LatLng)
        data class SwitchHandle(val to: Boolean)
        data class Center(val latlng: LatLng)
    }

    sealed class StreetView {
        data class Pov(val heading: Float, val pitch: Float, val zoom: Float)
        data class Position(val latlng: LatLng)
        data class Panorama(val id: String)
        data class Links(val links: List<Link>) {
            /**
             * heading and panoId are private, so outside code reaches them only through toJson or
             * the data-class equality and string forms.
             */
            data class Link(val description: String, private val heading: Float, private val panoId: String) {
                @Throws(JSONException::class)
                fun toJson(): JSONObject {
                    val obj = JSONObject()
                    obj.put("description", description)
                    obj.put("heading", heading)
                    obj.put("pano", panoId)
                    return obj
                }

                companion object {
                    /**
                     * Reads leniently with opt getters: a missing key does not throw, and a
                     * missing heading becomes NaN.
                     */
                    fun fromJson(json: JSONObject): Link {
                        val description = json.optString("description")
                        val heading = json.optDouble("heading").toFloat()
                        val panoId = json.optString("pano")
                        return Link(description, heading, panoId)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared zoom level, defined as a Float like the zoom fields above.
         */
        const val DEFAULT_ZOOM = 13.0f
    }
}
