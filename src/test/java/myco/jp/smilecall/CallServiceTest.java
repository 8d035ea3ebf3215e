/*
 * Calls service 103 from CallActivity while an agent process listens on cid 103. The test waits
 * until both sides report InCall, then until the message list shows a socket id.
 */
package myco.jp.smilecall;

import android.content.Intent;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.FaceHubBus;
import com.syrorix.framework.Parties;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.pref.User;
import myco.jp.smilecall.ui.call.CallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** A logged-in device calls a service and is paired with an agent of that service. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private CallStatus status = CallStatus.NoCall;

    @Subscribe
    public void on(UpdateCallStatus e) {
        // Only LOCAL status updates are recorded.
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    @Test
    public void reachesTheCallWithAnAgentAndShowsTheSocketId() throws Exception {
        // The agent's cid=103 matches the serviceCd the device calls, so the two are paired.
        try (Parties agent = new Parties("a6-agent", "facehub://call?name=a6-agent&cid=103&isAgent=1&ac=1", "")) {
            assertTrue(Wait.until(180000, () -> agent.saw("status WaitingForPeer")));
            // Set directly because this test does not go through login.
            User.name = "device001";
            Player.allowPermissions();
            FaceHubBus.register(this);
            Player player = new Player();
            player.show(new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("serviceCd", "103"));
            assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && agent.saw("status InCall")));

            ListView messages = player.current.findViewById(com.syrorix.framework.R.id.messageList);
            // Polls the message list text for up to 5 seconds.
            assertTrue(Wait.until(5000, () -> Screen.texts(messages).contains("SocketID: ")));
        }
    }
}
