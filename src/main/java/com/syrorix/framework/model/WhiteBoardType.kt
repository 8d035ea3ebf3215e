/*
 * Names the whiteboard kinds with their string ids and maps an id back to its kind.
 */
package com.syrorix.framework.model

enum class WhiteBoardType(val id: String) {

    DEFAULT("default"),
    GOOGLE_MAP("google-map"),
    STREET_VIEW("street-view"),

    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, and any unknown id yields DEFAULT.
         */
        fun from(id: String): WhiteBoardType {
            return when (id) {
                DEFAULT.id -> DEFAULT
                GOOGLE_MAP.id -> GOOGLE_MAP
                STREET_VIEW.id -> STREET_VIEW
                else -> DEFAULT
            }
        }
    }
}
