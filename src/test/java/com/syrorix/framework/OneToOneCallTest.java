/*
 * Runs one-to-one calls between this process, which opens the example activity through a Player,
 * and agent parties that Parties starts as separate processes. A bus subscriber records this
 * side's local call status. The tests poll that status together with the party's printed lines to
 * see when both sides reach a state. open registers on the bus only while the status is still
 * NoCall, then sets it to waiting before showing the activity, so it must come after the party
 * reports waiting. The spinner test uses the remote view alone, with no party.
 */
package com.syrorix.framework;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.view.component.RemoteVideoView;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Screen;
import myco.jp.smilecall.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A one-to-one call between SDK users, each in its own process; a rejected call, a busy peer. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneCallTest {
    /**
     * NoCall marks that this subscriber is not yet on the bus; once open moves the status off it,
     * later opens in the same test do not register again.
     */
    private CallStatus status = CallStatus.NoCall;

    @Subscribe
    public void on(UpdateCallStatus e) {
        // Only local-side events count, so the status follows this process's own call and not the
        // peer's.
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    private Player open(String uri) throws Exception {
        // Drops the dialogs Robolectric recorded earlier, so a second open in one test starts
        // without the first one's dialogs.
        ShadowDialog.reset();
        Player.allowPermissions();
        Player player = new Player();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        if (status == CallStatus.NoCall) FaceHubBus.register(this);
        // Set before show, so any status event raised while showing lands afterward and is kept.
        status = CallStatus.WaitingForPeer;
        player.show(intent.setData(Uri.parse(uri)));
        return player;
    }

    @Test
    public void callerAndCalleeReachTheCall() throws Exception {
        try (Parties agent = new Parties("s3-agent", "facehub://call?name=s3-agent&cid=0&isAgent=1&ac=1", "")) {
            // The long limit covers starting a fresh JVM with Robolectric before the agent prints
            // its waiting line.
            assertTrue(Wait.until(180000, () -> agent.saw("status WaitingForPeer")));
            Player user = open("facehub://call?name=s3-user&peer=s3-agent&cid=0");
            // Both sides must agree: this process through the bus, the agent through its printed
            // "status InCall" line.
            assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && agent.saw("status InCall")));
            user.close();
        }
    }

    /** The remote view's spinner through both set-up statuses: nothing turns it once the call is in. */
    @Test
    public void remoteSpinnerStopsOnceTheCallIsIn() {
        RemoteVideoView remote = new RemoteVideoView(RuntimeEnvironment.getApplication());
        View spinner = remote.findViewById(R.id.spinner);
        remote.on(new UpdateCallStatus(CallStatus.StartSignaling, 0));
        remote.on(new UpdateCallStatus(CallStatus.Connecting, 0));
        remote.on(new UpdateCallStatus(CallStatus.InCall, 0));
        // Runs the queued main-looper work so the status changes have taken effect before the
        // angle is sampled.
        ShadowLooper.idleMainLooper();
        float turned = spinner.getRotation();
        // Moves the clock 500 ms on; a running rotation would change the angle, so equal angles
        // show the spinner is still.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(turned, spinner.getRotation(), 0f);
    }

    @Test
    public void rejectedCallAndBusyPeerShowTheirMessages() throws Exception {
        // The agent's steps wait for its incoming-call view and then press reject, which ends the
        // user's open in the rejection dialog.
        try (Parties agent = new Parties("s3r-agent", "facehub://call?name=s3r-agent&cid=0&isAgent=1", "await accept;click reject")) {
            assertTrue(Wait.until(180000, () -> agent.saw("status WaitingForPeer")));
            Player user = open("facehub://call?name=s3r-user&peer=s3r-agent&cid=0");
            assertTrue(Screen.dialogShows(60000, "The call was rejected."));
            user.close();
        }
        // Busy case: a first caller takes the agent into a call, and a third caller must then get
        // the message naming the agent.
        try (Parties agent = new Parties("s3b-agent", "facehub://call?name=s3b-agent&cid=0&isAgent=1&ac=1", "");
             Parties first = new Parties("s3b-first", "facehub://call?name=s3b-first&peer=s3b-agent&cid=0", "")) {
            // The agent's InCall line shows the first caller has connected, so the next open finds
            // the agent busy.
            assertTrue(Wait.until(180000, () -> agent.saw("status InCall")));
            open("facehub://call?name=s3b-user&peer=s3b-agent&cid=0");
            assertTrue(Screen.dialogShows(60000, "s3b-agent is in another call."));
        }
    }
}
