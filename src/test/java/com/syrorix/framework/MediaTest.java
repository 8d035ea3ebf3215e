package com.syrorix.framework;

import android.content.Intent;
import android.net.Uri;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.ConnectToRemoteVideoTrack;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

/** Jobs S12, S13, S15: screen sharing, snapshot and play in a one-to-one call, the peer in its own process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private CallStatus status = CallStatus.NoCall;
    private final List<String> remote = new CopyOnWriteArrayList<>();
    private final Player me = new Player();

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    @Subscribe
    public void on(ConnectToRemoteVideoTrack e) {
        Party.remoteVideo(me.current, remote::add);
    }

    private void call(Parties peer, String uri) throws Exception {
        assertTrue(Wait.until(120000, () -> peer.saw("status WaitingForPeer")));
        Player.allowPermissions();
        FaceHubBus.register(this);
        me.show(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).setData(Uri.parse(uri)));
        assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && peer.saw("status InCall")));
    }

    @Test
    public void sharesTheScreenBothWays() throws Exception {
        String steps = "await InCall; saw remote video 1280x720; saw remote video 640x480; click screenShare; allow; wait 8;"
                + " click screenShare";
        try (Parties agent = new Parties("s12-agent", "facehub://call?name=s12-agent&cid=0&isAgent=1&ac=1", steps)) {
            call(agent, "facehub://call?name=s12-user&peer=s12-agent&cid=0&ssdirect=1");
            me.play("click screenShare; allow");
            assertTrue(Wait.until(30000, () -> agent.saw("remote video 1280x720")));
            me.play("click screenShare");
            // back on the camera, the agent shares in turn; to this user (ssdirect=1) it comes the direct way
            assertTrue(Wait.until(60000, () -> remote.contains("1280x720") && remote.get(remote.size() - 1).equals("640x480")));
        }
    }
}
