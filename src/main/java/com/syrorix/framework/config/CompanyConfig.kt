package com.syrorix.framework.config

import com.syrorix.framework.model.VideoQuality
import java.io.Serializable
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Global company configuration.
 */
@Suppress("JoinDeclarationAndAssignment")
class CompanyConfig: Serializable {
    /**
     * Company configuration info.
     */
    val company: Company

    /**
     * Resolutions
     */
    val resolutions: Resolutions

    /**
     * Grid line configuration info.
     */
    val gridLines: GridLines

    /**
     * Video quality settings.
     */
    var videoQuality = VideoQuality.empty()

    /**
     * Video quality settings for application sharing service.
     */
    var desktopShareVideoQuality = VideoQuality.empty()

    /**
     * User palette(color and width)
     */
    // default
    // random
    var userPalette = Palette.random()

    /**
     * Agent palette(color and width)
     */
    var agentPalette = Palette.random()

    /**
     * The three vals are assigned here rather than at declaration, so every instance starts with
     * empty company, resolution and grid settings.
     */
    init {
        company = Company()

        resolutions = Resolutions()

        gridLines = GridLines()
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("videoQuality", videoQuality.toJson())
        json.put("desktopShareVideoQuality", desktopShareVideoQuality.toJson())
        json.put("userPalette", userPalette.toJson())
        json.put("agentPalette", agentPalette.toJson())
        json.put("company", company.toJson())
        json.put("resolutions", resolutions.toJson())
        json.put("gridLines", gridLines.toJson())
        return json
    }

    /**
     * configuration info of the company.
     */
    class Company: Serializable {
        var captureNotice = false

        /**
         * A null object leaves the current value in place. A present object without the key resets
         * captureNotice to false.
         */
        fun load(json: JSONObject?) {
            if(json != null) {
                captureNotice = json.optBoolean("captureNotice")
            }
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("captureNotice", captureNotice)
            return json
        }
    }

    /**
     * Resolutions are keyed by name. An unknown key yields a 0x0 resolution instead of null.
     */
    class Resolutions: Serializable {
        val map = HashMap<String, Resolution>()

        fun put(key: String, res: Resolution) {
            map[key] = res
        }

        operator fun get(key: String): Resolution {
            // A 0x0 resolution reports isValid as false, so callers can tell a missing entry
            // apart.
            return map[key] ?: Resolution.empty()
        }

        /**
         * A non-null object replaces the whole map; null keeps the existing entries. getJSONObject
         * throws if a value is not an object, and entries read before that point stay in the map.
         */
        fun load(json: JSONObject?) {
            if(json != null) {
                map.clear()
                for(key in json.keys()) {
                    val r = json.getJSONObject(key)
                    put(key, Resolution(r.optInt("width", 0), r.optInt("height", 0)))
                }
            }
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            for((key, value) in map) {
                json.put(key, value.toJson())
            }
            return json
        }
    }

    data class Resolution(val width: Int, val height: Int): Serializable {
        companion object {
            fun empty() = Resolution(0, 0)
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("width", width)
            json.put("height", height)
            return json
        }

        val isValid: Boolean
            get() = width > 0 && height > 0
    }

    /**
     * Grid line configuration info.
     */
    class GridLines : Serializable {
        val grids = ArrayList<GridLine>()

        /**
         * Replaces the list in source order. Entries missing column or row get 0.
         */
        fun load(json: JSONArray) {
            grids.clear()
            for(i in 0 until json.length()) {
                val r = json.getJSONObject(i)
                grids.add(
                    GridLine(r.optInt("column", 0), r.optInt("row", 0))
                )
            }
        }

        /**
         * Index 0 is the default. This throws if no grid lines have been loaded.
         */
        fun getDefault(): GridLine {
            return grids[0]
        }

        fun toJson(): JSONArray {
            val json = JSONArray()
            for(g in grids) {
                json.put(g.toJson())
            }
            return json
        }
    }

    data class GridLine(val column: Int, val row: Int): Serializable {
        // grid line configure data
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("column", column)
            json.put("row", row)
            return json
        }

        // the width of the grid of the landscape type
        fun landscapeWidthSplitCount(): Int = column

        // the height of the grid of the landscape type
        fun landscapeHeightSplitCount(): Int = row

        // the width of the grid of the portrait type
        fun portraitWidthSplitCount(): Int = row

        // the height of the grid of the portrait type
        fun portraitHeightSplitCount(): Int = column
    }

    /**
     * Palette used when drawing lines.
     */
    // the color of the preferred pen
    // width of preferred pen(px)
    data class Palette(val color: String, val width: Int): Serializable {
        companion object {
            /**
             * default pen width
             */
            private const val defaultWidth = 3

            /**
             * Generates a palette of arbitrary colors.
             * @return Palette instances
             */
            fun random(): Palette {
                val r = Random()
                // Each channel is a value from 0 to 254 printed as two lowercase hex digits, for
                // example "#0afe3c".
                val color = String.format(
                    "#%02x%02x%02x",
                    Math.abs(r.nextInt()) % 255,
                    Math.abs(r.nextInt()) % 255,
                    Math.abs(r.nextInt()) % 255
                )
                return Palette(color, defaultWidth)
            }
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("color", color)
            json.put("width", width)
            return json
        }
    }
}
