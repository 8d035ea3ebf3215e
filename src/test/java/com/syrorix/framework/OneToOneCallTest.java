package com.syrorix.framework;

import android.content.Intent;
import android.net.Uri;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Job S3: a one-to-one call between two SDK users, each in its own process. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneCallTest {
    private CallStatus status = CallStatus.NoCall;

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    private Player open(String uri) throws Exception {
        Player.allowPermissions();
        Player player = new Player();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        FaceHubBus.register(this);
        player.show(intent.setData(Uri.parse(uri)));
        return player;
    }

    @Test
    public void callerAndCalleeReachTheCall() throws Exception {
        try (Parties agent = new Parties("s3-agent", "facehub://call?name=s3-agent&cid=0&isAgent=1&ac=1", "")) {
            assertTrue(Wait.until(60000, () -> agent.saw("status WaitingForPeer")));
            open("facehub://call?name=s3-user&peer=s3-agent&cid=0");
            assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && agent.saw("status InCall")));
        }
    }
}
