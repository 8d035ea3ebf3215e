package com.syrorix.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.ShowError;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.fragment.CallFragment;
import com.syrorix.framework.webrtc.CallStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Screen;
import myco.jp.smilecall.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job S1: the config from the URI, a ticket or an axol value, and the errors of its loaders. */
@RunWith(RobolectricTestRunner.class)
public class CallConfigTest {
    private static final String INVALID_URL = "URLが正しくないようです。URLを確認して再度お試しください。";
    private final Player player = new Player();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private CallStatus status = CallStatus.NoCall;

    @Subscribe
    public void on(ShowError e) {
        errors.add(e.getMessage());
    }

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    @Before
    public void listen() {
        FaceHubBus.register(this);
    }

    /** A test lets each screen load its config and reach its call, where one starts, before it closes it. */
    @After
    public void leave() {
        player.close();
        FaceHubBus.unregister(this);
    }

    private Activity open(String uri) throws Exception {
        player.close();
        status = CallStatus.NoCall;
        errors.clear();
        Player.allowPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        return player.show(intent.setData(Uri.parse(uri)));
    }

    private FaceHubConfig configOf(Activity activity) {
        return ((CallFragment) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0)).config;
    }

    @Test
    public void ticketAndAxolFillTheConfig() throws Exception {
        FaceHubConfig ticket = configOf(open("facehub://call?ticket=tk-user-101"));
        assertTrue(Wait.until(15000, () -> ticket.getName().equals("ticket-user")));
        assertEquals("agent-101", ticket.getPeer());
        assertEquals("101", ticket.getCid());
        assertTrue(Wait.until(15000, () -> status == CallStatus.WaitingForPeer));

        FaceHubConfig axol = configOf(open("facehub://call?axol=AXOL-c0ffee01"));
        assertTrue(Wait.until(15000, () -> axol.getName().equals("axol-map-user")));
        assertTrue(axol.getEnableGoogleMap());
        assertTrue(Wait.until(15000, () -> status == CallStatus.WaitingForPeer));
    }

    @Test
    public void loaderErrorsShowTheirMessages() throws Exception {
        open("facehub://call?ticket=no-such-ticket");
        assertTrue(Screen.dialogShows(15000, "無効なチケットです。"));
        // the load goes on without the ticket, and the call it starts stops at the invalid config
        assertTrue(Wait.until(15000, () -> errors.contains(INVALID_URL)));
        ShadowDialog.getLatestDialog().dismiss();

        open("facehub://call?axol=no-such-axol");
        assertTrue(Screen.dialogShows(15000, "無効なパラメータです。"));
        assertTrue(Wait.until(15000, () -> errors.contains(INVALID_URL)));
        ShadowDialog.getLatestDialog().dismiss();

        open("facehub://call?name=s1-user&cid=99999");
        assertTrue(Screen.dialogShows(15000, "Failed calling."));
        ShadowDialog.getLatestDialog().dismiss();

        open("facehub://call?name=s1-user&peer=");
        assertTrue(Screen.dialogShows(15000, "URLが正しくないようです。"));
        ShadowDialog.getLatestDialog().dismiss();

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open("facehub://call?name=s1-user");
        assertTrue(Screen.dialogShows(15000, "Network is not available."));
    }
}
