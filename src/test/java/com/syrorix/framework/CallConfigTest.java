/*
 * Robolectric tests that open ExampleActivity with facehub URIs, read the config held by its
 * CallFragment, and watch FaceHubBus for ShowError messages and the local call status. open closes
 * the previous screen and resets the recorded status and errors, so each case's waits see only its
 * own events; leave closes the last screen and unregisters. The loader cases poll the config,
 * because the loaders fill it after the screen shows. Two tests exercise a piece directly:
 * CompanyConfigLoader against a local HTTP server, and FaceHubSetting's image setters.
 */
package com.syrorix.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.syrorix.framework.config.loader.CompanyConfigLoader;
import com.syrorix.framework.event.ShowError;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.fragment.CallFragment;
import com.syrorix.framework.webrtc.CallStatus;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The config from the URI, a ticket or an axol value, and the errors of its loaders. */
@RunWith(RobolectricTestRunner.class)
public class CallConfigTest {
    /**
     * The full message carried on the bus for an invalid config, compared by equality against the
     * collected errors.
     */
    private static final String INVALID_URL = "URLが正しくないようです。URLを確認して再度お試しください。";
    private final Player player = new Player();
    /**
     * Bus events can arrive on background threads while the test thread polls, so the list is
     * copy-on-write.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Only the local party's status is kept; on(UpdateCallStatus) ignores the other indexes.
     */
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
        // Registered before each test, so events raised while the screen opens reach the handlers.
        FaceHubBus.register(this);
    }

    /** A test lets each screen load its config and reach its call, where one starts, before it closes it. */
    @After
    public void leave() {
        player.close();
        FaceHubBus.unregister(this);
    }

    private Activity open(String uri) throws Exception {
        // Closes any earlier screen and clears the records first, so a status or error seen
        // afterwards belongs to this URI.
        player.close();
        status = CallStatus.NoCall;
        errors.clear();
        Player.allowPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        return player.show(intent.setData(Uri.parse(uri)));
    }

    private FaceHubConfig configOf(Activity activity) {
        // The cast holds while the activity's first fragment is the CallFragment that
        // ExampleActivity adds.
        return ((CallFragment) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0)).config;
    }

    @Test
    public void ticketAndAxolFillTheConfig() throws Exception {
        // The loaders fill this same object later, so its fields are polled rather than read once.
        FaceHubConfig ticket = configOf(open("facehub://call?ticket=tk-user-101&vv=fill"));
        assertTrue(Wait.until(15000, () -> ticket.getName().equals("ticket-user")));
        assertEquals("agent-101", ticket.getPeer());
        assertEquals("101", ticket.getCid());
        // Reaching WaitingForPeer shows the call started after the ticket filled the config.
        assertTrue(Wait.until(15000, () -> status == CallStatus.WaitingForPeer));
        // the URI's own parameters stay beside the ticket's options
        assertFalse(ticket.isFitRemoteVideo());

        // The second open closes the ticket screen first, and status goes back to NoCall before
        // this wait.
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
        // Dismissed before the next case opens its own screen.
        ShadowDialog.getLatestDialog().dismiss();

        open("facehub://call?axol=no-such-axol");
        assertTrue(Screen.dialogShows(15000, "無効なパラメータです。"));
        assertTrue(Wait.until(15000, () -> errors.contains(INVALID_URL)));
        ShadowDialog.getLatestDialog().dismiss();

        // A cid of 99999 gets past the config and ends in the call-failure dialog.
        open("facehub://call?name=s1-user&cid=99999");
        assertTrue(Screen.dialogShows(15000, "Failed calling."));
        ShadowDialog.getLatestDialog().dismiss();

        // An empty peer value is rejected as an invalid URL.
        open("facehub://call?name=s1-user&peer=");
        assertTrue(Screen.dialogShows(15000, "URLが正しくないようです。"));
        ShadowDialog.getLatestDialog().dismiss();

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the last case stops at the network check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open("facehub://call?name=s1-user");
        assertTrue(Screen.dialogShows(15000, "Network is not available."));
    }

    @Test
    public void leavingWhileTheConfigLoadsStartsNothing() throws Exception {
        // the loader waits for a free background thread till the user has left
        CountDownLatch left = new CountDownLatch(1);
        // Dispatchers.Default has as many threads as processors, and at least two; this queues one
        // latch-blocked task per thread, so on 4 cores, 4 tasks hold the whole pool.
        for (int i = 0; i < Math.max(2, Runtime.getRuntime().availableProcessors()); i++) {
            Dispatchers.getDefault().dispatch(EmptyCoroutineContext.INSTANCE, () -> {
                try {
                    left.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        FaceHubConfig config;
        try {
            config = configOf(open("facehub://call?name=s1-leaver&cid=101"));
            // Closed while the pool is still blocked; the finally opens the latch even if open
            // throws, so the pool never stays stuck.
            player.close();
        } finally {
            left.countDown();
        }
        // The load still completes after the user has left, setting captureNotice in the company
        // config.
        assertTrue(Wait.until(15000, () -> config.getCompanyConfig().getCompany().getCaptureNotice()));
        // A condition that never holds just waits the full second, giving a late call start time
        // to show up.
        Wait.until(1000, () -> false);
        assertEquals(CallStatus.NoCall, status);
    }

    @Test
    public void companyConfigWithoutPalettesLoadsTheRest() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path under /company/ with a Company object that has no palettes.
        server.createContext("/company/", exchange -> {
            byte[] body = "{\"Company\": {\"captureNotice\": true}}".getBytes();
            // The length is the byte count of the body, which is what the header needs.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            FaceHubSetting setting = new FaceHubSetting();
            setting.getServiceServer().setHost("127.0.0.1:" + server.getAddress().getPort());
            FaceHubConfig config = FaceHubConfig.build("s1-user", "");
            // Called on the test thread, so the assertion right after it sees the loaded result.
            new CompanyConfigLoader().load(config, setting);
            assertTrue(config.getCompanyConfig().getCompany().getCaptureNotice());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aNewPosterOrSpinnerImageIsTheOneRead() {
        FaceHubSetting setting = new FaceHubSetting();
        setting.setPosterImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        setting.setSpinnerImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertEquals(10, setting.getPosterImage().getWidth());
        assertEquals(10, setting.getSpinnerImage().getWidth());
        // New widths of 20 and 30, after 10, show that each getter returns the latest image set
        // and not the first.
        setting.setPosterImage(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        setting.setSpinnerImage(Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888));
        assertEquals(20, setting.getPosterImage().getWidth());
        assertEquals(30, setting.getSpinnerImage().getWidth());
    }
}
