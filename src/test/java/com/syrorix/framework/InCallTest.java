/*
 * Puts this test's Player in a call as a user, with an agent party started by call(). It checks
 * hang-up and redial, the microphone and camera status, camera and flashlight switching, and the
 * call screen's layouts, gestures and agent-driven controls. call() waits until the agent is
 * waiting before the user dials, so the user's query string decides the options under test. The
 * UpdateCallStatus subscriber records the local status and counts each entry into InCall, which
 * the redial test relies on. Helpers find views inside whichever call layout is shown, read the
 * local camera through reflection and inject raw touch events; a bare SocketIO client sends grid,
 * lock and pointer messages as the agent's web screen.
 */
package com.syrorix.framework;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.service.VideoService;
import com.syrorix.framework.socket.SocketIO;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static myco.jp.smilecall.Player.field;

/** A user (here) in a call with an agent (its own process). */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    private final Player user = new Player();
    private CallStatus status = CallStatus.NoCall;
    /**
     * Counts each local entry into InCall, so a successful redial makes it 2.
     */
    private int calls;

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) {
            status = e.getCallStatus();
            if (status == CallStatus.InCall) calls++;
        }
    }

    /** The agent of the job waits, the user (this side) with the query calls it; both are in the call. */
    private Parties call(String job, String query, String agentSteps) throws Exception {
        // The agent's name is the job plus -agent and the user dials it as peer, so each test's
        // pair is kept apart on the server by its job name.
        Parties agent = new Parties(job + "-agent", "facehub://call?name=" + job + "-agent&cid=0&isAgent=1&ac=1", agentSteps);
        // Dialling before the agent is waiting would find no peer.
        assertTrue(Wait.until(120000, () -> agent.saw("status WaitingForPeer")));
        Player.allowPermissions();
        // Registering before show() lets the subscriber see the user's first status change.
        FaceHubBus.register(this);
        user.show(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .setData(Uri.parse("facehub://call?name=" + job + "-user&peer=" + job + "-agent&cid=0" + query)));
        // Both sides report InCall before the agent is handed back, and the caller closes it with
        // try-with-resources.
        assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && agent.saw("status InCall")));
        return agent;
    }

    /** The view in the shown call layout (portrait or landscape), else in the activity. */
    private View view(int id) {
        // The first child of root holds the call layouts; the first shown one that contains the id
        // wins, so a hidden copy with the same id is skipped.
        ViewGroup video = (ViewGroup) ((ViewGroup) user.current.findViewById(R.id.root)).getChildAt(0);
        for (int i = 0; video != null && i < video.getChildCount(); i++) {
            if (video.getChildAt(i).isShown() && video.getChildAt(i).findViewById(id) != null) return video.getChildAt(i).findViewById(id);
        }
        // Falls back to an activity-wide search when no shown layout has the view or root has no
        // first child.
        return user.current.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The colour the video renderer in the container shows. */
    private int picture(int container) {
        View renderer = ((ViewGroup) view(container)).getChildAt(0);
        // A container with no renderer reads as 0, which matches neither camera colour, so the
        // waits keep polling.
        return renderer == null ? 0 : ((ColorDrawable) renderer.getBackground()).getColor();
    }

    @Test
    public void hangUpTellsThePeerAndTheFinishedPageCallsAgain() throws Exception {
        // The query options lt and lc make the agent show a timed notice, which the first wait
        // looks for within 8 seconds.
        try (Parties agent = call("s4", "&lt=c&lc=2000", "")) {
            assertTrue(Wait.until(8000, () -> agent.saw("screen [AppCompatTextView] ビデオ通話開始から2秒経過しました。まもなく通話終了時刻となります。")));

            // Hanging up returns the user to the call button, while the agent shows a notice and
            // goes back to waiting, its second WaitingForPeer.
            view(R.id.termination).performClick();
            assertTrue(Wait.until(10000, () -> view(R.id.call).isShown() && "発信".equals(text(R.id.call))));
            assertTrue(Wait.until(10000, () -> agent.saw("screen [AppCompatTextView] s4-userが通話終了しました")
                    && agent.count("status WaitingForPeer") == 2));
            // The agent's notice then disappears, which its party reports as gone.
            assertTrue(Wait.until(10000, () -> agent.saw("gone [AppCompatTextView] s4-userが通話終了しました")));

            // Dialling again from the finished page brings the user's second InCall and the
            // agent's second.
            view(R.id.call).performClick();
            assertTrue(Wait.until(60000, () -> calls == 2 && agent.count("status InCall") == 2));
        }
    }

    @Test
    public void microphoneAndCameraStateShowOnBothSides() throws Exception {
        // so=1 starts the user with the camera off, shown on both sides as a status message and an
        // icon.
        try (Parties agent = call("s5", "&so=1", "")) {
            assertTrue(Wait.until(5000, () -> view(R.id.localVideoStatus).isShown() && "音声のみ".equals(text(R.id.localVideoStatusMessage))));
            assertTrue(Wait.until(5000, () -> agent.saw("screen [AppCompatTextView] 音声のみ") && agent.saw("screen [IconButtonView] ♬")));

            // With the camera off, the mic button changes the status text, shows ⊘ and brings up
            // the second mic indicator, and the agent sees the same text and icon.
            view(R.id.localMic).performClick();
            assertEquals("映像OFF", text(R.id.localVideoStatusMessage));
            assertEquals("⊘", text(R.id.localMic));
            assertTrue(view(R.id.localMic2).isShown());
            assertTrue(Wait.until(5000, () -> agent.saw("screen [AppCompatTextView] 映像OFF") && agent.saw("screen [IconButtonView] ⊘")));

            // Turning the camera on hides the status overlay here and on the agent's screen.
            view(R.id.localCamera).performClick();
            assertTrue(!view(R.id.localVideoStatus).isShown());
            assertTrue(Wait.until(5000, () -> agent.saw("gone [AppCompatTextView] 映像OFF")));
            // Unmuting hides the second mic indicator here and the agent's mute icon.
            view(R.id.localMic).performClick();
            assertTrue(!view(R.id.localMic2).isShown());
            assertTrue(Wait.until(5000, () -> agent.saw("gone [IconButtonView] ⊘")));
        }
    }

    @After
    public void leave() {
        // Closes the Player after each test; each test's try block closes the agent.
        user.close();
    }

    /** The flash mode of the camera the local video comes from (org.webrtc's capturer session). */
    private String flash() {
        // Reads private fields by name through Player.field, so renaming a field in VideoService
        // or in the capturer breaks this helper.
        Object media = ((VideoService) field(Player.services(user.current), "videoService")).mainService().currentLocalMedia();
        return ((Camera) field(field(field(media, "videoCapturer"), "currentSession"), "camera")).getParameters().getFlashMode();
    }

    @Test
    public void switchCameraAndFlashlight() throws Exception {
        // The colours the front and back renderers show in these tests, used only for comparison.
        int front = 0xFF35506B, back = 0xFF3E5C45;
        try (Parties agent = call("s6", "", "")) {
            assertTrue(Wait.until(5000, () -> picture(R.id.localVideoContainer) == front));
            view(R.id.switchCamera).performClick();
            assertTrue(Wait.until(5000, () -> picture(R.id.localVideoContainer) == back));
            view(R.id.switchCamera).performClick();
            assertTrue(Wait.until(5000, () -> picture(R.id.localVideoContainer) == front));

            // The light switches to the back camera and turns the torch on.
            view(R.id.toggleLight).performClick();
            assertTrue(Wait.until(5000, () -> picture(R.id.localVideoContainer) == back));
            assertTrue(Wait.until(5000, () -> Camera.Parameters.FLASH_MODE_TORCH.equals(flash())));
            // Turning the light off leaves the back camera in use.
            view(R.id.toggleLight).performClick();
            assertTrue(Wait.until(5000, () -> Camera.Parameters.FLASH_MODE_OFF.equals(flash())));
            assertEquals(back, picture(R.id.localVideoContainer));

            // lit, then the front camera: the light button lights the back camera again
            view(R.id.toggleLight).performClick();
            assertTrue(Wait.until(5000, () -> Camera.Parameters.FLASH_MODE_TORCH.equals(flash())));
            view(R.id.switchCamera).performClick();
            assertTrue(Wait.until(5000, () -> picture(R.id.localVideoContainer) == front));
            view(R.id.toggleLight).performClick();
            // The camera change and the torch must both hold at the same time.
            assertTrue(Wait.until(5000, () -> picture(R.id.localVideoContainer) == back && Camera.Parameters.FLASH_MODE_TORCH.equals(flash())));
        }
    }

    /**
     * Builds one MotionEvent with a pointer for each x,y pair, ids 0 to n-1, and dispatches it to
     * the content view; the integer division ignores an odd trailing value.
     */
    private void touch(int action, float... xy) {
        View content = view(R.id.content);
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; pressure and size are 1 and the remaining
        // fields 0.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private ViewGroup.MarginLayoutParams place(int id) {
        return (ViewGroup.MarginLayoutParams) view(id).getLayoutParams();
    }

    private int lines(int row) {
        ViewGroup grid = (ViewGroup) view(R.id.gridContainer);
        // A row of -1 gives the number of grid rows; any other row gives the cells in that row, or
        // 0 when the row does not exist.
        return row < 0 ? grid.getChildCount() : grid.getChildCount() > row ? ((ViewGroup) grid.getChildAt(row)).getChildCount() : 0;
    }

    private boolean big(int id) {
        // Big means the view's layout size equals the content view's measured size.
        return place(id).width == view(R.id.content).getWidth() && place(id).height == view(R.id.content).getHeight();
    }

    @Test
    public void callScreenLayoutsAndThePeersControls() throws Exception {
        // vv=fill makes the remote video fill its container; the agent's script sends one chat
        // message after the call starts, which the end of the test checks as an unread badge.
        try (Parties agent = call("s7", "&vv=fill", "await InCall; wait 1; type messageText hello; click send")) {
            FaceHubSetting setting = new FaceHubSetting();
            setting.getServiceServer().setSecure(true);
            setting.getServiceServer().setHost("trial.videochat.example");
            // Signs in as s7-web and addresses the user by _to in each message below.
            SocketIO web = new SocketIO(FaceHubConfig.build("s7-web", ""), setting); // the agent's web screen
            View remote = view(R.id.remoteVideoContainer);
            // Filling means the renderer inside the remote container is exactly as tall as the
            // container.
            assertTrue(Wait.until(5000, () -> big(R.id.remoteVideoView) && ((ViewGroup) remote).getChildAt(0).getHeight() == remote.getHeight()));

            // drag the small local video, pinch the big remote one
            int left = place(R.id.localVideoView).leftMargin, top = place(R.id.localVideoView).topMargin;
            // A press 40,60 inside the small video and a move of 100,90 shift its margins by the
            // same 100 and 90.
            touch(MotionEvent.ACTION_DOWN, left + 40, top + 60);
            touch(MotionEvent.ACTION_MOVE, left + 140, top + 150);
            touch(MotionEvent.ACTION_UP, left + 140, top + 150);
            assertEquals(left + 100, place(R.id.localVideoView).leftMargin);
            assertEquals(top + 90, place(R.id.localVideoView).topMargin);
            // Pointer index 1 shifted into the action's index bits, marking the second finger in
            // POINTER_DOWN and POINTER_UP.
            int second = MotionEvent.ACTION_POINTER_INDEX_MASK & (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            touch(MotionEvent.ACTION_DOWN, 100, 300);
            touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 300, 200, 300);
            touch(MotionEvent.ACTION_MOVE, 100, 300, 200, 300);
            // The fingers spread from 100 apart to 200 apart, so the remote video grows wider than
            // the content.
            touch(MotionEvent.ACTION_MOVE, 50, 300, 250, 300);
            touch(MotionEvent.ACTION_POINTER_UP | second, 50, 300, 250, 300);
            touch(MotionEvent.ACTION_UP, 50, 300);
            assertTrue(place(R.id.remoteVideoView).width > view(R.id.content).getWidth());

            // swap: the local video becomes the big one
            view(R.id.localSwitchScreen).performClick();
            assertTrue(Wait.until(5000, () -> big(R.id.localVideoView) && "⊟".equals(text(R.id.localSwitchScreen)) && "⊞".equals(text(R.id.remoteSwitchScreen))));

            // the agent's grid (4 columns, 2 rows), turned on the upright local video: 4 rows of 2
            web.emit("message:gridLine", new JSONObject("{\"_to\":\"s7-user\",\"_isShown\":true,\"_lines\":{\"column\":4,\"row\":2}}"));
            // The counts are of the grid container's children and of its second child's children,
            // for the grid turned to 4 rows of 2.
            assertTrue(Wait.until(5000, () -> lines(-1) == 9 && lines(1) == 5));

            // landscape keeps the arrangement and the grid, turned
            RuntimeEnvironment.setQualifiers("+land");
            // Adding the land qualifier and passing the new configuration to the activity
            // controller reproduces a rotation; view() then finds the views of the new layout.
            user.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            assertTrue(Wait.until(5000, () -> view(R.id.content).getWidth() > view(R.id.content).getHeight() && big(R.id.localVideoView)
                    && "⊟".equals(text(R.id.localSwitchScreen)) && "⊞".equals(text(R.id.remoteSwitchScreen))));
            // In landscape the two counts swap to 5 and 9.
            assertTrue(Wait.until(5000, () -> lines(-1) == 5 && lines(1) == 9));

            // rotate lock: the button locks, the agent unlocks
            view(R.id.rotateLock).performClick();
            // The button locks the current orientation and changes its text colour to the one
            // checked below.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, user.current.getRequestedOrientation());
            assertEquals(0xFFF44336, ((TextView) view(R.id.rotateLock)).getCurrentTextColor());
            web.emit("message:lockScreen", new JSONObject("{\"_to\":\"s7-user\",\"_isLocked\":false}"));
            // The agent's unlock sets the requested orientation back to unspecified.
            assertTrue(Wait.until(5000, () -> user.current.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

            // the grid button hides the grid, then shows the company's (3 x 3); the agent hides it
            view(R.id.toggleGrid).performClick();
            // The first click hides the grid completely.
            assertEquals(0, lines(-1));
            view(R.id.toggleGrid).performClick();
            // The second click shows the company's 3 by 3 grid, which gives 7 in both counts.
            assertTrue(lines(-1) == 7 && lines(1) == 7);
            web.emit("message:gridLine", new JSONObject("{\"_to\":\"s7-user\",\"_isShown\":false}"));
            assertTrue(Wait.until(5000, () -> lines(-1) == 0));

            // the agent points at the left of the video: the right of the mirrored front-camera preview
            web.emit("message:pointVideo", new JSONObject("{\"_to\":\"s7-user\",\"_x\":25,\"_y\":50,\"_width\":100,\"_height\":100}"));
            // A point 25 percent from the left, on a mirrored preview, lands right of the middle
            // of the pointer container.
            assertTrue(Wait.until(5000, () -> view(R.id.cursor).isShown() && view(R.id.cursor).getX() > view(R.id.pointerContainer).getWidth() / 2));
            // Negative coordinates fall outside the video, which hides the cursor.
            web.emit("message:pointVideo", new JSONObject("{\"_to\":\"s7-user\",\"_x\":-100,\"_y\":-100,\"_width\":100,\"_height\":100}"));
            assertTrue(Wait.until(5000, () -> !view(R.id.cursor).isShown()));
            // Disposed here; the remaining checks use only the user's screen.
            web.dispose();

            // the agent's chat message waits as an unread badge until the chat opens
            assertTrue(Wait.until(5000, () -> view(R.id.chatNotification).isShown() && "1".equals(text(R.id.chatNotification))));
            // Opening the chat clears the badge.
            view(R.id.chat).performClick();
            assertTrue(!view(R.id.chatNotification).isShown());
        }
    }
}
