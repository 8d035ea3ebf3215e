/*
 * Runs an agent's call with the map feature (gm=1) in this test, with a user as a second party
 * scripted by a step string. It checks that map moves, searches, marker presses, street-view
 * changes and a handle switch reach the user. The Geocoder shadow answers searches, and its
 * offline flag lets the test make one search fail. Bus subscribers record the local call status
 * and every map Center and street-view Position event, which the test compares with what the user
 * party reports. The steps run in order: location fix, searches, marker press and drag, street
 * view, then handing control over.
 */
package com.syrorix.framework;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.GoogleMapEvent;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.view.GoogleMapView;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agent's map and street view (gm=1) kept in step with the user, in its own process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GoogleMapTest.TokyoGeocoder.class)
public class GoogleMapTest {
    /**
     * The one place the shadow geocoder resolves, and the target the map camera should reach after
     * a successful search.
     */
    private static final LatLng TOKYO = new LatLng(35.681236, 139.767125);
    private final Player player = new Player();
    private final List<Object> positions = new ArrayList<>();
    private final List<LatLng> centers = new ArrayList<>();
    private CallStatus status = CallStatus.NoCall;

    /** The device's geocoder (a network service) knows one place, and fails while offline. */
    @Implements(Geocoder.class)
    public static class TokyoGeocoder {
        /**
         * Volatile so that a change made on the test thread is seen by whatever thread calls the
         * geocoder.
         */
        static volatile boolean offline;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            if (offline) throw new IOException("offline");
            Address address = new Address(Locale.JAPAN);
            address.setLatitude(TOKYO.latitude);
            address.setLongitude(TOKYO.longitude);
            // Only the exact name Tokyo Station finds the address; any other name gives an empty
            // list.
            return name.equals("Tokyo Station") ? Collections.singletonList(address) : Collections.emptyList();
        }
    }

    @Subscribe
    public void on(UpdateCallStatus e) {
        // Only this side's status is tracked; other indexes belong to remote parties.
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    @Subscribe
    public void on(GoogleMapEvent.Map.Center e) {
        centers.add(e.getLatlng());
    }

    @Subscribe
    public void on(GoogleMapEvent.StreetView.Position e) {
        positions.add(e);
    }

    @Test
    public void mapAndStreetViewFollowTheHandle() throws Exception {
        Player.allowPermissions();
        FaceHubBus.register(this);
        player.show(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .setData(Uri.parse("facehub://call?name=s11-agent&cid=0&isAgent=1&ac=1&gm=1")));
        // The user's script waits for the call, opens its map, waits for the agent's Tokyo load
        // and drags once on its own map. After the agent hands over the handle it drags again.
        String steps = "await InCall; click map; saw map " + new GoogleMapEvent.Map.Load(TOKYO)
                + "; touch mapView 160 300 160 200; saw map SwitchHandle(to=true); touch mapView 160 300 160 200";
        try (Parties user = new Parties("s11-user", "facehub://call?name=s11-user&peer=s11-agent&cid=0&gm=1", steps)) {
            // Both sides must reach InCall; the long limit leaves time for the second party to
            // start up.
            assertTrue(Wait.until(120000, () -> status == CallStatus.InCall && user.saw("status InCall")));
            GoogleMapView map = (GoogleMapView) find(GoogleMapView.class);
            player.play("click map");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(34.7);
            fix.setLongitude(135.5);
            // A GPS fix through the shadowed LocationManager, which the map is expected to centre
            // on.
            shadowOf(player.current.getSystemService(LocationManager.class)).simulateLocation(fix);
            assertTrue(Wait.until(5000, () -> map.getMap().getCameraPosition().target.equals(new LatLng(34.7, 135.5))));

            // A name the geocoder does not know leaves the camera where it was.
            player.play("type searchText Nowhere; click search; wait 1");
            assertEquals(new LatLng(34.7, 135.5), map.getMap().getCameraPosition().target);
            // While the geocoder throws, the same search must also leave the camera unmoved; the
            // flag is cleared before the check so that the retry below can succeed.
            TokyoGeocoder.offline = true;
            player.play("type searchText Tokyo Station; click search; wait 1");
            TokyoGeocoder.offline = false;
            assertEquals(new LatLng(34.7, 135.5), map.getMap().getCameraPosition().target);
            // Searching again with Tokyo Station still in the field now moves the camera and sends
            // the load to the user.
            player.play("click search");
            assertTrue(Wait.until(5000, () -> TOKYO.equals(map.getMap().getCameraPosition().target)));
            assertTrue(Wait.until(10000, () -> user.saw("map " + new GoogleMapEvent.Map.Load(TOKYO))));

            player.play("press mapView 160 100");
            // The press posted a Position event on the bus; its string form is what the user must
            // report.
            Object marker = positions.get(positions.size() - 1);
            assertTrue(Wait.until(10000, () -> user.saw("map " + marker)));
            // Moving from y 100 to y 10 puts the marker above Tokyo's latitude of 35.68, so the
            // user reports one starting 35.71.
            player.play("press mapView 160 100 160 10"); // drags the marker 90 px north
            assertTrue(Wait.until(10000, () -> user.saw("map Position(latlng=lat/lng: (35.71")));
            StreetViewPanorama[] street = new StreetViewPanorama[1];
            ((StreetViewPanoramaView) map.findViewById(R.id.streetView)).getStreetViewPanoramaAsync(p -> street[0] = p);
            // Switching to street view hides the map view, and the touch pans the panorama, which
            // reaches the user as a Pov.
            player.play("click changeStreetView; touch streetView 300 200 200 200");
            assertTrue(map.findViewById(R.id.streetView).isShown() && !map.findViewById(R.id.mapView).isShown());
            assertTrue(Wait.until(10000, () -> user.saw("map Panorama(id=" + street[0].getLocation().panoId + ")")
                    && user.saw("map Pov(")));

            assertTrue(centers.isEmpty()); // the user's drag did not reach its map: the overlay took it
            // Back on the map, the switch hands the handle to the user: its label here reads OFF
            // and the user reports SwitchHandle(to=true).
            player.play("click changeMap; click handleSwitch");
            assertEquals("OFF", ((TextView) map.findViewById(R.id.handleSwitchText)).getText().toString());
            assertTrue(Wait.until(10000, () -> user.saw("map SwitchHandle(to=true)")));
            // Once the user holds the handle, its second drag comes back as Center events, and the
            // first of these must match where this map's camera now is.
            assertTrue(Wait.until(20000, () -> !centers.isEmpty()));
            assertEquals(centers.get(0), map.getMap().getCameraPosition().target);
        }
    }

    private Object find(Class<?> type) {
        // Searches only the direct children of the root view and returns the first one of the
        // given type.
        ViewGroup root = player.current.findViewById(R.id.root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return root.getChildAt(i);
        }
        throw new AssertionError(type);
    }
}
