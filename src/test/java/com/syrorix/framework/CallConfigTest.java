package com.syrorix.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.fragment.CallFragment;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Screen;
import myco.jp.smilecall.Wait;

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
    private final Player player = new Player();

    private Activity open(String uri) throws Exception {
        player.close();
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

        FaceHubConfig axol = configOf(open("facehub://call?axol=AXOL-c0ffee01"));
        assertTrue(Wait.until(15000, () -> axol.getName().equals("axol-map-user")));
        assertTrue(axol.getEnableGoogleMap());
    }

    @Test
    public void loaderErrorsShowTheirMessages() throws Exception {
        open("facehub://call?ticket=no-such-ticket");
        assertTrue(Screen.dialogShows(15000, "無効なチケットです。"));
        ShadowDialog.getLatestDialog().dismiss();

        open("facehub://call?axol=no-such-axol");
        assertTrue(Screen.dialogShows(15000, "無効なパラメータです。"));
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
