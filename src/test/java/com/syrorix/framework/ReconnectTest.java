/*
 * Checks that a network switch during a call brings this process and an agent party back into a
 * call with each other, and that a slow network triggers a warning. Bus subscribers keep the local
 * call status and the latest alert message. call() waits for the agent to be waiting, opens the
 * example activity calling it, and returns once both sides are InCall. The first test fakes a
 * change of active network through Robolectric's connectivity shadow. The second test checks the
 * slow-network rule directly, then feeds received-byte totals through ShadowTrafficStats during a
 * call.
 */
package com.syrorix.framework;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.ShowAlert;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.traffic.SlowNetworkRule;
import com.syrorix.framework.traffic.TrafficTracker;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Wait;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A network change in a call reconnects to the same peer; a slow network is warned of. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    /**
     * Only LOCAL events update this, so it stays at NoCall until this process's own call starts.
     */
    private CallStatus status = CallStatus.NoCall;
    /**
     * Empty until a ShowAlert arrives; the reconnect test compares it with the expected text.
     */
    private String alert = "";

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    @Subscribe
    public void on(ShowAlert e) {
        // Only the latest message is kept, so a later alert overwrites an earlier one before the
        // wait reads it.
        alert = e.getMessage();
    }

    private Player call(String name, String peer, Parties agent) throws Exception {
        // The user calls the agent by name, so the agent has to be waiting first.
        assertTrue(Wait.until(180000, () -> agent.saw("status WaitingForPeer")));
        Player.allowPermissions();
        FaceHubBus.register(this);
        Player user = new Player();
        user.show(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .setData(Uri.parse("facehub://call?name=" + name + "&peer=" + peer + "&cid=0")));
        assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && agent.saw("status InCall")));
        return user;
    }

    @Test
    public void aNetworkChangeCallsTheSamePeerAgain() throws Exception {
        try (Parties agent = new Parties("s16-agent", "facehub://call?name=s16-agent&cid=0&isAgent=1&ac=1", "")) {
            Player user = call("s16-user", "s16-agent", agent);
            ConnectivityManager connectivity = (ConnectivityManager) user.current.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Takes the type other than the current one so the active network really changes:
            // Wi-Fi becomes mobile, any other type becomes Wi-Fi.
            int type = connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                    ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            // The agent only starts its call again, the user connects anew: on a real network the agent waits
            // first. Both run on this machine, so the user's screen (its main looper) is held till then.
            long end = System.currentTimeMillis() + 30000;
            // A second WaitingForPeer line means the agent has restarted its call; after 30 s the
            // loop gives up without failing, and the asserts below decide.
            while (agent.count("status WaitingForPeer") < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }

            // The alert comes from the ShowAlert subscriber above and must match this exact text.
            assertTrue(Wait.until(30000, () -> alert.equals("再接続中です")));
            // A count of two means the agent reached InCall twice, once for the first call and
            // once after the reconnect.
            assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && agent.count("status InCall") == 2));
            // Asks the server's debug endpoint which sockets were deleted; the body is also the
            // assertion message, so a failure shows what the server returned.
            String deleted = new OkHttpClient().newCall(new Request.Builder()
                    .url("https://smilecall.example/debug/sockets-deleted").build()).execute().body().string();
            assertTrue(deleted, deleted.contains("\"kind\":\"s2s\""));
            user.close();
        }
    }

    @Test
    public void aSlowNetworkIsWarnedOf() throws Exception {
        // The rule: bytes received per second under 12,500 are slow; no measurement yet is not.
        TrafficTracker tracker = new TrafficTracker(() -> 20_000L);
        // Two updates give the tracker a latest measurement, which the rule must judge slow.
        tracker.update(1000);
        tracker.update(3000);
        assertTrue(new SlowNetworkRule(tracker.trackLatest()).isTrue());
        // 25,000 bytes a second is above the 12,500 bound, so not slow.
        assertFalse(new SlowNetworkRule(25_000).isTrue());
        // Zero stands for no measurement yet, which the rule treats as not slow.
        assertFalse(new SlowNetworkRule(0).isTrue());

        try (Parties agent = new Parties("s16s-agent", "facehub://call?name=s16s-agent&cid=0&isAgent=1&ac=1", "")) {
            Player user = call("s16s-user", "s16s-agent", agent);
            long start = System.currentTimeMillis();
            // 5,000 bytes a second come in; the call measures every 10 s, from its second measurement on
            assertTrue(Wait.until(40000, () -> {
                // Total = 1 + elapsed ms × 5, that is 5,000 bytes a second: after 10 s it is
                // 50,001, and 5,000 a second is under 12,500, so the call should warn.
                ShadowTrafficStats.setTotalRxBytes(1 + (int) (System.currentTimeMillis() - start) * 5);
                // The latest toast's text is null until a toast shows, so the equals is written on
                // the constant.
                return "通信状態がよくありません。".equals(ShadowToast.getTextOfLatestToast());
            }));
            user.close();
        }
    }
}
