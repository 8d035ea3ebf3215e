/*
 * Lists screens. The helpers count the two whiteboard map views as both whiteboard and map
 * screens, and Camera and Chat as neither.
 */
package com.syrorix.framework.event

enum class ChangeScreen {
    Camera,
    Chat,
    WhiteBoard,
    WhiteBoardMapView,
    WhiteBoardStreetView,
    GoogleMap;

    companion object {

        fun isWhiteBoard(c: ChangeScreen): Boolean =
            c == WhiteBoard ||
            c == WhiteBoardMapView ||
            c == WhiteBoardStreetView

        fun isGoogleMap(c: ChangeScreen): Boolean =
            c == GoogleMap ||
            c == WhiteBoardMapView ||
            c == WhiteBoardStreetView
    }
}
