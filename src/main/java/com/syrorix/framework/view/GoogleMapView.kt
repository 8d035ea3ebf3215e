/*
 * Shows a Google map and a Street View panorama in one frame and shares their state through
 * GoogleMapService and the FaceHubBus event bus. Local gestures are reported through the service
 * field: camera idle, marker long-press or drag, panorama and camera changes, and searches. That
 * field holds the bound service only while the handle switch is on. Incoming bus events such as
 * Map.Load, Center, Zoom, Panorama and StreetView.Position move the views without reporting back.
 * Agent and user mode differ only in whether the handle switch is shown, and in user mode an
 * overlay blocks the map until the handle is on. The host must forward onResume, onPause,
 * onDestroy, onSaveInstanceState and onLowMemory to the map views.
 */
package com.syrorix.framework.view

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.R
import com.syrorix.framework.event.CenteringWhiteBoard
import com.syrorix.framework.event.ChangeScreen
import com.syrorix.framework.event.GoogleMapEvent
import com.syrorix.framework.event.MoveWhiteBoard
import com.syrorix.framework.event.ReceiveClear
import com.syrorix.framework.event.ReceiveDrawPath
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.ext.gone
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import com.syrorix.framework.ext.shown
import com.syrorix.framework.ext.slideOut
import com.syrorix.framework.model.WhiteBoardType
import com.syrorix.framework.service.GoogleMapService
import com.syrorix.framework.util.Utils
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.webrtc.CallStatus
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.StreetViewPanoramaCamera
import com.squareup.otto.Subscribe

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context must be a FragmentActivity, because init casts it to inflate the layout.
 */
class GoogleMapView(context: Context?) : FrameLayout(context) {
    /**
     * Stays null until getMapAsync delivers the map. The Center and Zoom handlers dereference it
     * with !!, so they need the map to be ready.
     */
    var map: GoogleMap? = null
    /**
     * At most one marker exists at a time, because setMarker always removes the old one first.
     */
    private var marker: Marker? = null
    private var street: StreetViewPanorama? = null
    /**
     * Makes initCurrentPosition take effect once per instance, even if the GPS request later
     * stopped without a fix.
     */
    private var initializedCurrentPosition = false
    /**
     * Set by enableUserMode; lets a user-mode view show the search bar in map view.
     */
    private var enableSearch = false
    private val locationManager: LocationManager?
    var service: GoogleMapService? = null
    /**
     * Set by bind whatever the mode. It is used for calls that must happen regardless of the
     * handle: bind, loadMap and changeHandle.
     */
    private var _service: GoogleMapService? = null
    /**
     * Last ChangeScreen seen. It decides whether incoming street-view drawings raise the draw
     * notification.
     */
    var current = ChangeScreen.Camera

    init {
        locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        (context as FragmentActivity).layoutInflater.inflate(R.layout.google_map, this)

        // An empty listener makes the root clickable, so touches stop here instead of reaching
        // views behind this frame.
        findViewById<FrameLayout>(R.id.googleMapRoot).setOnClickListener {}

        findViewById<MapView>(R.id.mapView).getMapAsync {
            map = it
            initMapView()
        }
        findViewById<StreetViewPanoramaView>(R.id.streetView).getStreetViewPanoramaAsync {
            street = it
            initStreetView()
        }
        // Creation is forwarded here with no saved state; the host still has to forward the other
        // lifecycle calls.
        MapsInitializer.initialize(context)
        onCreate(null)

        findViewById<IconButtonView>(R.id.changeMap).setOnClickListener { changeMapView() }
        findViewById<IconButtonView>(R.id.changeStreetView).setOnClickListener { changeStreetView() }
        findViewById<IconButtonView>(R.id.search).setOnClickListener {
            findViewById<EditText>(R.id.searchText).text.toString().also { query -> searchQuery(query) }
        }
        // Returning true marks the IME search action as handled; other actions fall through to the
        // default behaviour.
        findViewById<EditText>(R.id.searchText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                findViewById<EditText>(R.id.searchText).text.toString().also { query -> searchQuery(query) }
                true
            } else {
                false
            }
        }

        findViewById<IconButtonView>(R.id.close).setOnClickListener {
            // The slide-out callback is empty; posting Camera switches the app's screen back.
            slideOut {
            }
            FaceHubBus.post(ChangeScreen.Camera)
        }

        findViewById<IconButtonView>(R.id.draw).setOnClickListener {
            if (findViewById<MapView>(R.id.mapView).shown) {
                FaceHubBus.post(ChangeScreen.WhiteBoardMapView)
            } else {
                FaceHubBus.post(ChangeScreen.WhiteBoardStreetView)
            }
        }

        // By the time the click listener runs, the Switch has already toggled, so isChecked is the
        // new state. Turning it on calls changeHandle(false) and posts SwitchHandle(true), and the
        // SwitchHandle handler then sets service.
        findViewById<Switch>(R.id.handleSwitch).setOnClickListener {
            _service?.apply {
                changeHandle(!findViewById<Switch>(R.id.handleSwitch).isChecked)
            }
            findViewById<Switch>(R.id.handleSwitch).isChecked.also { isChecked ->
                FaceHubBus.post(GoogleMapEvent.Map.SwitchHandle(isChecked))
            }
        }

        // Starts in map view by running changeMapView through the button.
        findViewById<IconButtonView>(R.id.changeMap).performClick()

        findViewById<TextView>(R.id.drawNotification).let {
            it.hide()
        }

        centeringStreetView()

        // The overlay swallows taps; while it is visible, the map and panorama beneath cannot be
        // touched.
        findViewById<RelativeLayout>(R.id.mapViewOverlay).setOnClickListener { }
    }

    private fun centeringStreetView() {

        val point = Utils.screenSize(context)
        // The panorama is sized from the longer screen side at a 4:3 ratio, using integer
        // division. For a 1080x1920 screen, height is 1920 and width is 1920 / 3 * 4 = 2560.
        val height = point.let { if (it.x > it.y) it.x else it.y }
        val width = height / 3 * 4
        val param = LayoutParams(width, height)

        findViewById<StreetViewPanoramaView>(R.id.streetView).let {
            it.layoutParams = param
        }

        // A negative margin centres the wider panorama. On a 1080-wide screen with width = 2560 this
        // is (1080 - 2560) / 2 = -740.
        val offsetX = (point.x - width) / 2
        // The negative top margin pulls the panorama up by the header height, so it also sits
        // behind the header.
        val offsetY = -context.resources.getDimension(R.dimen.heahder_height).toInt()
        param.leftMargin = offsetX
        param.topMargin = offsetY
        findViewById<StreetViewPanoramaView>(R.id.streetView).let {
            it.layoutParams = param
        }
    }

    private fun searchQuery(query: String) {
        // The keyboard is hidden only when the field is attached to a window, since hiding needs
        // its window token.
        if (findViewById<EditText>(R.id.searchText).windowToken != null) {
            val imm: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                findViewById<EditText>(R.id.searchText).windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }

        val gc = Geocoder(context)
        // The lookup goes over the network, so it runs off the main thread. It asks for at most
        // one result. An unknown place, or a failed lookup (offline), gives no address, and
        // nothing changes.
        GlobalScope.launch(Dispatchers.IO) {
            val list = try { gc.getFromLocationName(query, 1) } catch (e: IOException) { null }

            val address = list?.firstOrNull()
            // On the main thread, the found point is posted as Map.Load and marked. setMarker,
            // left with send true, also reports the point through service and posts
            // StreetView.Position. _service is then told to load the map there.
            if (address != null) withContext(Dispatchers.Main) {
                val latlng = LatLng(address.latitude, address.longitude)
                FaceHubBus.post(GoogleMapEvent.Map.Load(latlng))
                setMarker(latlng)
                _service?.loadMap(latlng)
            }
        }
    }

    /**
     * Each lifecycle method below forwards the same call to both map views.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        findViewById<StreetViewPanoramaView>(R.id.streetView).onCreate(savedInstanceState)
    }

    fun onResume() {
        findViewById<MapView>(R.id.mapView).onResume()
        findViewById<StreetViewPanoramaView>(R.id.streetView).onResume()
    }

    fun onPause() {
        findViewById<MapView>(R.id.mapView).onPause()
        findViewById<StreetViewPanoramaView>(R.id.streetView).onPause()
    }

    fun onDestroy() {
        findViewById<MapView>(R.id.mapView).onDestroy()
        findViewById<StreetViewPanoramaView>(R.id.streetView).onDestroy()
        // Also stops GPS requests, so the listener is not left registered after the views are
        // destroyed.
        stopLocationUpdates()
    }

    fun onSaveInstanceState(outState: Bundle?) {
        findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
        findViewById<StreetViewPanoramaView>(R.id.streetView).onSaveInstanceState(outState)
    }

    fun onLowMemory() {
        findViewById<MapView>(R.id.mapView).onLowMemory();
        findViewById<StreetViewPanoramaView>(R.id.streetView).onLowMemory()
    }

    private fun initMapView() {
        map?.let {
            it.mapType = GoogleMap.MAP_TYPE_NORMAL
            it.isIndoorEnabled = false
            it.isBuildingsEnabled = false

            it.uiSettings.let { u ->
                u.isCompassEnabled = false
                u.isIndoorLevelPickerEnabled = false
                u.isMapToolbarEnabled = false
            }

            // When the camera stops moving, the centre and zoom are reported, but only while
            // service is set.
            it.setOnCameraIdleListener {
                map?.cameraPosition?.also { position ->
                    service?.changeCenter(position.target)
                    service?.changeZoom(position.zoom)
                }
            }
            // A long press places a marker and reports it, as a local action.
            map?.setOnMapLongClickListener { point ->
                setMarker(LatLng(point.latitude, point.longitude))
            }
            map?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
                override fun onMarkerDragStart(m: Marker?) {
                }

                override fun onMarkerDrag(m: Marker?) {
                }

                // Only the end of a drag reports the new position; the intermediate moves are
                // ignored.
                override fun onMarkerDragEnd(m: Marker?) {
                    m?.let {
                        service?.changePos(m.position)
                    }
                }
            })
        }
        // Runs once the map is ready. It drops any marker and resets current to Camera.
        clearMarker()
        current = ChangeScreen.Camera
    }

    /**
     * Only the first call starts a GPS request; later calls return at once.
     */
    fun initCurrentPosition() {
        if (initializedCurrentPosition) {
            return
        }
        initializedCurrentPosition = true
        requestCurrentPosition()
    }

    /**
     * The first fix centres the map through the Map.Load handler, which already stops updates. A
     * disabled or unavailable provider also stops them, and because of initializedCurrentPosition
     * the request is not retried.
     */
    val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location?) {
            loc?.let {
                on(GoogleMapEvent.Map.Load(LatLng(it.latitude, it.longitude)))
                stopLocationUpdates()
            }
        }
        override fun onProviderDisabled(provider: String?) {
            stopLocationUpdates()
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            when (status) {
                LocationProvider.OUT_OF_SERVICE -> {
                    stopLocationUpdates()
                }
                LocationProvider.TEMPORARILY_UNAVAILABLE -> {
                    stopLocationUpdates()
                }
            }
        }
    }

    private fun requestCurrentPosition() {
        // GPS provider, with no minimum time and a 200 m minimum distance. Location permission
        // must be granted, or Android throws a SecurityException.
        locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 200f, listener)
    }

    fun stopLocationUpdates() {
        locationManager!!.removeUpdates(listener)
    }

    private fun clearMarker() {
        marker?.remove()
        marker = null
    }

    /**
     * send is true for local actions such as a long press or a search. Handlers applying incoming
     * events pass false, so a received position is not sent straight back out.
     */
    private fun setMarker(latlng: LatLng, send: Boolean = true) {
        clearMarker()
        marker = map?.addMarker(MarkerOptions().position(latlng).draggable(true))
        if (send) {
            service?.changePos(latlng)
            FaceHubBus.post(GoogleMapEvent.StreetView.Position(latlng))
        }
    }

    private fun initStreetView() {
        street?.let {
            it.isZoomGesturesEnabled = false

            // Each panorama change reports the new pano id and its neighbouring links. The link
            // field is left empty, and the bearing and pano id are copied.
            it.setOnStreetViewPanoramaChangeListener { location ->
                location?.panoId?.let { id ->
                    service?.changePano(id)
                    val links = mutableListOf<GoogleMapEvent.StreetView.Links.Link>()
                    location.links.forEach { link ->
                        links.add(
                            GoogleMapEvent.StreetView.Links.Link(
                                "",
                                link.bearing,
                                link.panoId
                            )
                        )
                    }
                    service?.changeLinks(links)
                }
            }
            // The zoom is sent plus one, and the Pov handler subtracts one again. A local zoom of
            // 0 goes out as 1 and is applied on arrival as 0.
            it.setOnStreetViewPanoramaCameraChangeListener { camera ->
                service?.changePov(camera.bearing, camera.tilt, camera.zoom.plus(1))
            }
        }
    }

    /**
     * bind checks isAgentMode when called, so enableAgentMode must run first for service to be set
     * at once. Otherwise service waits for a SwitchHandle(true) event.
     */
    fun bind(service: GoogleMapService?) {
        _service = service
        // The agent starts with the handle: its switch is on.
        if (isAgentMode()) this.service = service
    }

    fun release() {
    }

    @Subscribe
    fun on(e: UpdateCallStatus) {
        // Only InCall binds the service; every other status is ignored.
        when (e.callStatus) {
            CallStatus.InCall -> {
                _service?.bind()
            }

            else -> {}
        }
    }

    /**
     * Ends any pending GPS request, then moves the camera to the point at zoom 13 and marks it
     * without reporting. The handler call at the end moves the panorama directly, not through the
     * bus.
     */
    @Subscribe
    fun on(e: GoogleMapEvent.Map.Load) {
        stopLocationUpdates()
        val update = CameraUpdateFactory.newCameraPosition(
            CameraPosition.fromLatLngZoom(
                e.latlng,
                13f
            )
        )
        map?.moveCamera(update)
        setMarker(e.latlng, false)

        on(GoogleMapEvent.StreetView.Position(e.latlng))
    }

    @Subscribe
    fun on(e: GoogleMapEvent.Map.Center) {
        val latlng = e.latlng
        val update = CameraUpdateFactory.newCameraPosition(
            CameraPosition.fromLatLngZoom(
                latlng,
                map!!.cameraPosition.zoom
            )
        )
        map?.moveCamera(update)
    }

    @Subscribe
    fun on(e: GoogleMapEvent.Map.Zoom) {
        val update = CameraUpdateFactory.newCameraPosition(
            CameraPosition.fromLatLngZoom(
                map!!.cameraPosition.target,
                e.zoom
            )
        )
        map?.moveCamera(update)
    }

    @Subscribe
    fun on(e: GoogleMapEvent.Map.SwitchHandle) {
        findViewById<Switch>(R.id.handleSwitch).isChecked = e.to
        findViewById<TextView>(R.id.handleSwitchText).text = if (e.to) "ON" else "OFF"
        service = if (e.to) {
            _service
        } else {
            null
        }
        // In user mode, holding the handle removes the tap-blocking overlay, and losing it brings
        // the overlay back.
        if (!isAgentMode()) {
            if (e.to) {
                findViewById<RelativeLayout>(R.id.mapViewOverlay).gone()
            } else {
                findViewById<RelativeLayout>(R.id.mapViewOverlay).show()
            }
        }
        // A visible panorama is hidden and shown again from a main-dispatcher coroutine, which
        // runs after this handler returns.
        findViewById<StreetViewPanoramaView>(R.id.streetView).let { v ->
            if (v.shown) {
                v.hide()
                GlobalScope.launch(Dispatchers.Main) {
                    findViewById<StreetViewPanoramaView>(R.id.streetView).show()
                }
            }
        }
    }

    @Subscribe
    fun on(e: GoogleMapEvent.StreetView.Links) {
    }

    @Subscribe
    fun on(e: GoogleMapEvent.StreetView.Panorama) {
        street?.setPosition(e.id)
        street?.location?.position?.also {
            setMarker(it, false)
        }
    }

    @Subscribe
    fun on(e: GoogleMapEvent.StreetView.Position) {
        street?.setPosition(e.latlng)

        setMarker(e.latlng, false)
    }

    @Subscribe
    fun on(e: GoogleMapEvent.StreetView.Pov) {
        street?.let {
            val camera = StreetViewPanoramaCamera.builder()
                .zoom(e.zoom - 1)
                .bearing(e.heading)
                .tilt(e.pitch)
                .build()
            it.animateTo(camera, 0)
        }
    }

    @Subscribe
    fun on(e: ChangeScreen) {
        current = e
        if (current == ChangeScreen.WhiteBoardStreetView) {
            findViewById<TextView>(R.id.drawNotification).let {
                it.hide()
            }
        }
    }

    @Subscribe
    fun on(e: ReceiveDrawPath) {
        if (current != ChangeScreen.WhiteBoardStreetView) {
            if (e.board == WhiteBoardType.STREET_VIEW) {
                findViewById<TextView>(R.id.drawNotification).let {
                    it.show()
                    it.text = "N"
                }
            }
        }
    }

    @Subscribe
    fun on(e: ReceiveClear) {
        if (current != ChangeScreen.WhiteBoardStreetView) {
            if (e.board == WhiteBoardType.STREET_VIEW) {
                findViewById<TextView>(R.id.drawNotification).let {
                    it.show()
                    it.text = "N"
                }
            }
        }
    }

    @Subscribe
    fun on(e: MoveWhiteBoard) {
        val point = Utils.screenSize(context)
        val w = point.x - findViewById<StreetViewPanoramaView>(R.id.streetView).layoutParams.width
        val param =
            findViewById<StreetViewPanoramaView>(R.id.streetView).layoutParams as LayoutParams
        findViewById<StreetViewPanoramaView>(R.id.streetView).let { v ->
            param.leftMargin = param.leftMargin + e.x
            if (param.leftMargin > 0) {
                param.leftMargin = 0
            }
            if (param.leftMargin < w) {
                param.leftMargin = w
            }
            v.layoutParams = param
        }
    }

    @Subscribe
    fun on(e: CenteringWhiteBoard) {
        centeringStreetView()
    }

    fun enableAgentMode() {
        // Setting isChecked in code does not fire the click listener, so no SwitchHandle event is
        // posted here.
        findViewById<Switch>(R.id.handleSwitch).let {
            it.show()
            it.isChecked = true
        }
        findViewById<LinearLayout>(R.id.searchWrapper).let {
            it.show()
        }
        findViewById<RelativeLayout>(R.id.mapViewOverlay).let {
            it.gone()
        }
    }

    /**
     * With the switch gone, isAgentMode is false, and the overlay blocks the map until a
     * SwitchHandle(true) event arrives.
     */
    fun enableUserMode(enableSearch: Boolean) {
        findViewById<Switch>(R.id.handleSwitch).let {
            it.gone()
        }
        findViewById<LinearLayout>(R.id.searchWrapper).let {
            it.hide()
        }
        findViewById<RelativeLayout>(R.id.mapViewOverlay).let {
            it.show()
        }
        this.enableSearch = enableSearch
        changeMapView()
    }

    /**
     * Agent mode has no flag of its own; it is read from whether the handle switch is shown.
     */
    private fun isAgentMode(): Boolean {
        return findViewById<Switch>(R.id.handleSwitch).shown
    }

    /**
     * The street-view button is hidden and then shown, so it ends up shown. The search bar appears
     * only for an agent or when search is enabled. The draw button appears only in street view.
     */
    private fun changeMapView() {
        findViewById<MapView>(R.id.mapView).show()
        findViewById<StreetViewPanoramaView>(R.id.streetView).hide()
        findViewById<IconButtonView>(R.id.changeStreetView).hide()
        if (isAgentMode() || enableSearch) {
            findViewById<LinearLayout>(R.id.searchWrapper).show()
        }
        findViewById<IconButtonView>(R.id.changeStreetView).show()
        findViewById<IconButtonView>(R.id.changeMap).hide()
        findViewById<FrameLayout>(R.id.drawButtonWrapper).hide()
    }

    /**
     * This is the mirror of changeMapView: it shows the panorama, the map button and the draw
     * button, and hides the map, the search bar and the street-view button.
     */
    private fun changeStreetView() {
        findViewById<MapView>(R.id.mapView).hide()
        findViewById<StreetViewPanoramaView>(R.id.streetView).show()
        findViewById<IconButtonView>(R.id.changeStreetView).show()
        if (isAgentMode() || enableSearch) {
            findViewById<LinearLayout>(R.id.searchWrapper).hide()
        }
        findViewById<IconButtonView>(R.id.changeStreetView).hide()
        findViewById<IconButtonView>(R.id.changeMap).show()
        findViewById<FrameLayout>(R.id.drawButtonWrapper).show()
    }

}
