/*
 * Keeps a Google Map and Street View in step with the peer over the socket. Incoming "google:map"
 * and "google:sv" payloads are dispatched on their "_type" string. Each becomes a GoogleMapEvent
 * subtype posted on FaceHubBus, and unrecognised types are dropped. The public change/load methods
 * wrap their values under "_value" and pass them to two private emitters, which add "_prefix",
 * "_id" and "_type". The same type strings and "_value" shapes are used in both directions, so
 * each outgoing call produces exactly what the receiving handler parses.
 */
package com.syrorix.framework.service

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.event.GoogleMapEvent
import com.syrorix.framework.socket.SocketIO
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

class GoogleMapService(val socket: SocketIO, val config: FaceHubConfig) {

    fun bind() {
        socket.on("google:map") { args -> processGoogleMap(args[0] as JSONObject) }
        socket.on("google:sv") { args -> processStreetView(args[0] as JSONObject) }
    }

    private fun processGoogleMap(data: JSONObject) {
        // A missing "_type" reads as "", which falls to else. Nothing is then posted.
        val event: Any? = when(data.optString("_type")) {
            "load" -> {
                // The shape of "_value" depends on the type: an object with lat and lng here, a
                // bare number for zoom_changed, a string for pano_changed and an array for
                // links_changed.
                val json = data.optJSONObject("_value")
                GoogleMapEvent.Map.Load(
                        LatLng(
                                json.optDouble("lat"),
                                json.optDouble("lng")
                        )
                )
            }
            "switch_handle" -> {
                val json = data.optJSONObject("_value")
                GoogleMapEvent.Map.SwitchHandle(json.optBoolean("to"))
            }
            "center_changed" -> {
                val json = data.optJSONObject("_value")
                GoogleMapEvent.Map.Center(LatLng(
                        json.optDouble("lat"),
                        json.optDouble("lng")
                ))
            }
            "zoom_changed" -> {
                // The zoom is the bare "_value" number, narrowed to Float. For example, 15.5
                // becomes 15.5f.
                val zoom = data.optDouble("_value")
                GoogleMapEvent.Map.Zoom(zoom.toFloat())
            }
            else -> null
        }

        // Only a recognised type produces a non-null event to post.
        event?.let { FaceHubBus.post(it) }
    }

    private fun processStreetView(data: JSONObject) {
        val event: Any? = when(data.optString("_type")) {
            "position_changed" -> {
                val json = data.optJSONObject("_value")
                val latlng = LatLng(
                        json.optDouble("lat"),
                        json.optDouble("lng"))

                GoogleMapEvent.StreetView.Position(latlng)
            }
            "pano_changed" -> {
                val panoId = data.optString("_value")
                GoogleMapEvent.StreetView.Panorama(panoId)
            }
            "pov_changed" -> {
                val json = data.optJSONObject("_value")

                GoogleMapEvent.StreetView.Pov(
                        heading = json.optDouble("heading").toFloat(),
                        pitch = json.optDouble("pitch").toFloat(),
                        zoom = json.optDouble("zoom").toFloat())
            }
            "links_changed" -> {
                val array = data.optJSONArray("_value")
                // Array elements are converted in index order with Link.fromJson. An empty array
                // yields a Links event with an empty list.
                val links = (0 until array.length())
                        .map { array.optJSONObject(it) }
                        .map { GoogleMapEvent.StreetView.Links.Link.fromJson(it) }

                GoogleMapEvent.StreetView.Links(links)
            }
            else -> null
        }

        event?.let { FaceHubBus.post(it) }
    }

    /**
     * Sends lat and lng in the nested object that the "load" branch of processGoogleMap reads.
     */
    fun loadMap(latlng: LatLng) {
        val json = JSONObject()
        val jsonValue = JSONObject().apply {
            put("lat", latlng.latitude)
            put("lng", latlng.longitude)
        }

        json.put("_value", jsonValue)
        emitGoogleMapEvent("load", json)
    }

    fun changeHandle(on: Boolean) {
        val json = JSONObject()

        val jsonValue = JSONObject().apply {
            put("to", on)
        }

        json.put("_value", jsonValue)
        emitGoogleMapEvent("switch_handle", json)
    }

    fun changeCenter(latlng: LatLng) {
        val json = JSONObject()

        val jsonValue = JSONObject().apply {
            put("lat", latlng.latitude)
            put("lng", latlng.longitude)
        }

        json.put("_value", jsonValue)
        emitGoogleMapEvent("center_changed", json)
    }

    fun changeZoom(zoom: Float) {
        val json = JSONObject()
        // Put directly as "_value", not nested, because the receiving side reads it with
        // data.optDouble("_value").
        json.put("_value", zoom)
        emitGoogleMapEvent("zoom_changed", json)
    }

    fun changePano(id: String) {
        val json = JSONObject()
        json.put("_value", id)
        emitStreetViewEvent("pano_changed", json)
    }

    fun changePov(heading: Float, pitch: Float, zoom: Float) {
        val json = JSONObject()
        val jsonValue = JSONObject().apply {
            put("heading", heading)
            put("pitch", pitch)
            put("zoom", zoom)
        }
        json.put("_value", jsonValue)
        emitStreetViewEvent("pov_changed", json)
    }

    fun changePos(latlng: LatLng) {
        val json = JSONObject()
        val jsonValue = JSONObject().apply {
            put("lat", latlng.latitude)
            put("lng", latlng.longitude)
        }

        json.put("_value", jsonValue)
        emitStreetViewEvent("position_changed", json)
    }


    fun changeLinks(links: List<GoogleMapEvent.StreetView.Links.Link>) {
        val array = JSONArray().apply {
            // Each link is serialised with toJson in list order, the inverse of the fromJson
            // mapping on receipt.
            links.forEach { link -> put(link.toJson()) }
        }

        val json = JSONObject()

        json.put("_value", array)
        emitStreetViewEvent("links_changed", json)
    }

    /**
     * Mutates the caller's JSON by adding the routing keys. For example, changeZoom(12f) emits, on
     * "google:map", a payload with "_value" 12.0, "_prefix" "google:", "_id" "map" and "_type"
     * "zoom_changed".
     */
    private fun emitGoogleMapEvent(type: String, json: JSONObject) {
        json.put("_prefix", "google:")
        json.put("_id", "map")
        json.put("_type", type)

        socket.emit("google:map", json)
    }

    /**
     * Same as emitGoogleMapEvent but with "_id" "sv", so the payload arrives at the peer's
     * "google:sv" handler.
     */
    private fun emitStreetViewEvent(type: String, json: JSONObject) {
        json.put("_prefix", "google:")
        json.put("_id", "sv")
        json.put("_type", type)

        socket.emit("google:sv", json)
    }
}
