/*
 * Runs room calls in which this process is the owner agent and users are Parties processes, plus
 * one layout check that needs no network. open stores its Player in the agent field and registers
 * this test on the bus. tearDown unregisters and closes that same player, so each test sets agent.
 * shownRoom finds the visible room view in the agent's window. From that view the tests reach the
 * tiles, the room service and its desktop sharing. later spaces out when users join, permission
 * answers the screen-capture request, and chat types commands into the chat box.
 */
package com.syrorix.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.service.video.room.RoomAgent;
import com.syrorix.framework.service.video.room.RoomDesktopSharing;
import com.syrorix.framework.view.component.RemoteVideoView;
import com.syrorix.framework.view.component.room.BaseNVideoView;
import com.syrorix.framework.view.component.room.NLandscapeVideoView;
import com.syrorix.framework.webrtc.CallStatus;
import com.syrorix.framework.webrtc.RtcPeer;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Screen;
import myco.jp.smilecall.Wait;

import org.junit.After;
import org.junit.Test;
import org.webrtc.MediaStreamTrack;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A room with its owner agent (this process) and users in their own processes. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * Users join room s14-a; the name is appended to this prefix.
     */
    private static final String USER = "facehub://call?cid=0&call=2&room=s14-a&name=";
    /**
     * Updated only by LOCAL status events, so it reports the agent's own call.
     */
    private CallStatus status = CallStatus.NoCall;
    private Player agent;

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    private Player open(String uri) throws Exception {
        Player.allowPermissions();
        // Replaces the field that tearDown closes.
        agent = new Player();
        FaceHubBus.register(this);
        agent.show(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).setData(Uri.parse(uri)));
        return agent;
    }

    @After
    public void tearDown() {
        // Expects agent to have been set; if a test never set it, close would throw a
        // NullPointerException.
        FaceHubBus.unregister(this);
        agent.close();
    }

    /**
     * Depth-first search for the first visible room view; it returns null when there is none.
     */
    private static BaseNVideoView shownRoom(View view) {
        // A hidden room view is not returned, but because it is a ViewGroup its children are still
        // searched.
        if (view instanceof BaseNVideoView && view.getVisibility() == View.VISIBLE) return (BaseNVideoView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BaseNVideoView found = shownRoom(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void agentSeesBlindsAndLosesUsersAndLeaving() throws Exception {
        // later sleeps 6 s before starting user2, so user1 joins first; both play "wait 900" to
        // stay in the room.
        try (Parties user1 = new Parties("s14-user1", USER + "s14-user1", "wait 900");
             Parties user2 = later(6, "s14-user2")) {
            open("facehub://call?cid=0&isAgent=1&call=3&room=s14-a&name=s14-agent");
            // All three parties must be InCall: the agent through the bus, each user through its
            // printed line.
            assertTrue(Wait.until(180000, () -> status == CallStatus.InCall && user1.saw("status InCall") && user2.saw("status InCall")));
            BaseNVideoView room = shownRoom(agent.current.getWindow().getDecorView());
            List<RemoteVideoView> tiles = room.getRemoteVideoViews();
            // tiles is the room's own list, read again on each poll, so it shows tiles being added
            // and removed.
            assertTrue(Wait.until(30000, () -> tiles.size() == 2 && tiles.stream().allMatch(t -> t.getRemoteVideoRenderer() != null)));

            // The agent service's participant index for user1 picks out user1's tile; the other
            // tile is user2's.
            int index = ((RoomAgent) room.getService().mainService()).participantIndex("s14-user1");
            RemoteVideoView tile1 = tiles.stream().filter(t -> t.getIndex() == index).findFirst().get();
            RemoteVideoView tile2 = tiles.stream().filter(t -> t != tile1).findFirst().get();
            tile1.findViewById(R.id.remoteSwitchScreen).performClick();
            // After the switch, the room is in big-video mode and user1's tile is more than twice
            // as wide as user2's.
            assertTrue(Wait.until(30000, () -> room.getBigVideo() && tile1.getWidth() > 2 * tile2.getWidth()));
            tile1.findViewById(R.id.remoteBlind).performClick();
            // Blinding user1's tile must reach user1 as a remote video status of false, put the
            // checked label on the tile, and leave user2 unaffected.
            assertTrue(Wait.until(30000, () -> user1.saw("remote status false")));
            assertTrue(Screen.texts(tile1).contains("映像OFF"));
            assertFalse(user2.saw("remote status false"));

            user2.close();
            // Closing user2's process must leave exactly one tile, the same object as tile1.
            assertTrue(Wait.until(30000, () -> tiles.size() == 1 && tiles.get(0) == tile1));
            agent.find("termination").performClick();
            // The agent's termination button must end user1's call too.
            assertTrue(Wait.until(30000, () -> user1.saw("termination")));
        }
    }

    @Test
    public void agentSharesScreenAndPlaysToUser() throws Exception {
        // Each saw step matches a line after the one the last saw found, so the user needs
        // 1280x720 and then 640x360 in that order; later it shares its own screen for about 15 s.
        try (Parties user = new Parties("s14-user3", "facehub://call?cid=0&call=2&room=s14-b&name=s14-user3", "saw remote video 1280x720;"
                + " saw remote video 640x360; wait 5; click screenShare; allow; wait 15; click screenShare; wait 900")) {
            open("facehub://call?cid=0&isAgent=1&call=3&room=s14-b&name=s14-owner");
            // The user's first remote frame size is 640x480, before any sharing.
            assertTrue(Wait.until(180000, () -> status == CallStatus.InCall && user.saw("remote video 640x480")));
            View share = agent.find("screenShare");
            share.performClick();
            // The first share request is cancelled; the second one is allowed, and the user then
            // gets 1280x720 frames.
            permission(agent, Activity.RESULT_CANCELED);
            share.performClick();
            permission(agent, Activity.RESULT_OK);
            assertTrue(Wait.until(30000, () -> user.saw("remote video 1280x720")));

            RoomAgent service = (RoomAgent) shownRoom(agent.current.getWindow().getDecorView()).getService().mainService();
            // The agent's received video track from the user, which the play command below should
            // disable and /stop should enable again.
            MediaStreamTrack camera = service.getParticipant(service.participantIndex("s14-user3")).rtc().getRemoteMedia().getVideoTrack();
            // The play command names the user and ends with off; the user must then get 640x360
            // frames while that track is disabled.
            chat(agent, "/play https://video.example/a.mp4 s14-user3 off");
            assertTrue(Wait.until(30000, () -> user.saw("remote video 640x360") && !camera.enabled()));
            chat(agent, "/stop");
            assertTrue(Wait.until(30000, camera::enabled));

            // the agent stops sharing, then the user shares and stops: each side's connection of it closes
            RoomDesktopSharing sharing = service.getDesktopSharing();
            RtcPeer sent = sharing.getSender();
            share.performClick();
            // This is checked right after the click with no wait, so stopping the share must close
            // the sender's connection at once.
            assertNull(sent.getPeerConnection());
            // After its wait 5 the user shares, and the agent finds the user as a sharing
            // participant.
            assertTrue(Wait.until(60000, () -> sharing.findParticipant("s14-user3") != null));
            RtcPeer received = sharing.findParticipant("s14-user3").rtc();
            // When the user stops sharing, the participant is gone and its connection is closed.
            assertTrue(Wait.until(60000, () -> sharing.findParticipant("s14-user3") == null && received.getPeerConnection() == null));
        }
    }

    /** The big landscape layout of four views: the three thumbnails sit side by side within the right half. */
    @Test
    public void bigLandscapeLayoutKeepsThreeThumbnailsInTheRightHalf() throws Exception {
        FaceHubBus.register(this);
        agent = new Player();
        NLandscapeVideoView room = new NLandscapeVideoView(agent.show(new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)));
        // The room is measured at exactly 1200 by 600, so half the width is 600.
        room.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        List<View> views = new ArrayList<>();
        // Four bare views in the videos container, with zero size in their layout params, are laid
        // out by layoutBig.
        for (int i = 0; i < 4; i++) {
            views.add(new View(room.getContext()));
            ((ViewGroup) room.findViewById(R.id.videos)).addView(views.get(i), new FrameLayout.LayoutParams(0, 0));
        }
        room.layoutBig(views);
        // The condition is never true, so this simply waits the full second.
        Wait.until(1000, () -> false);
        View last = views.get(3);
        // The first thumbnail starts beyond x = 600, and the last one's right edge, translation
        // plus width, stays within 1200.
        assertTrue(views.get(1).getTranslationX() > 600 && last.getTranslationX() + last.getLayoutParams().width <= 1200);
    }

    /** A user who comes into the room some seconds after the one before, when its tiles are shown. */
    private static Parties later(int seconds, String name) throws Exception {
        // The sleep runs on the test thread before the party process starts, which sets the gap
        // between users joining.
        Thread.sleep(seconds * 1000L);
        return new Parties(name, USER + name, "wait 900");
    }

    private static void permission(Player player, int result) {
        // Takes the activity started for a result by the share click and answers it with the given
        // result code and an empty intent.
        Intent asked = shadowOf(player.current).getNextStartedActivityForResult().intent;
        shadowOf(player.current).receiveResult(asked, result, new Intent());
        // Always waits the full second after answering, since the condition is never true.
        Wait.until(1000, () -> false);
    }

    private static void chat(Player player, String text) {
        ((EditText) player.find("messageText")).setText(text);
        player.find("send").performClick();
    }
}
