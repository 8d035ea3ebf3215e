/*
 * Places this test's Player in one-to-one calls with a second party driven by a step script. It
 * checks screen sharing both ways, capturing the peer's frame, video-quality requests, and
 * playback of a server video. call() waits for the peer to be waiting, registers on FaceHubBus,
 * dials with the given URI and waits for InCall on both sides. The ConnectToRemoteVideoTrack
 * subscriber hands each remote track to Party.remoteVideo, which adds frame sizes to the remote
 * list. The tests compare the last size in that list with what the peer reports. leave()
 * unregisters and closes the Player after each test.
 */
package com.syrorix.framework;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.ConnectToRemoteVideoTrack;
import com.syrorix.framework.event.SwitchLayout;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.model.VideoQuality;
import com.syrorix.framework.socket.SocketIO;
import com.syrorix.framework.view.ChatView;
import com.syrorix.framework.view.component.o2o.BaseVideoView;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Wait;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Screen sharing, snapshot and play in a one-to-one call, the peer in its own process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private CallStatus status = CallStatus.NoCall;
    /**
     * A copy-on-write list lets the waits read it while sizes are still being added.
     */
    private final List<String> remote = new CopyOnWriteArrayList<>();
    private final Player me = new Player();

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    @Subscribe
    public void on(ConnectToRemoteVideoTrack e) {
        // Passes a callback that adds each reported size, such as 1280x720, to remote.
        Party.remoteVideo(e, me.current, remote::add);
    }

    @After
    public void leave() {
        FaceHubBus.unregister(this);
        me.close();
    }

    private void call(Parties peer, String uri) throws Exception {
        // The peer must be waiting before the call is placed.
        assertTrue(Wait.until(120000, () -> peer.saw("status WaitingForPeer")));
        Player.allowPermissions();
        FaceHubBus.register(this);
        me.show(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).setData(Uri.parse(uri)));
        assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && peer.saw("status InCall")));
    }

    @Test
    public void sharesTheScreenBothWays() throws Exception {
        // The agent's script checks the user's shared screen at 1280x720 and then back at 640x480,
        // then shares its own screen for 8 seconds and stops.
        String steps = "await InCall; saw remote video 1280x720; saw remote video 640x480; click screenShare; allow; wait 8;"
                + " click screenShare";
        try (Parties agent = new Parties("s12-agent", "facehub://call?name=s12-agent&cid=0&isAgent=1&ac=1", steps)) {
            // ssdirect=1 sets how this user receives the agent's share.
            call(agent, "facehub://call?name=s12-user&peer=s12-agent&cid=0&ssdirect=1");
            me.play("click screenShare; allow");
            assertTrue(Wait.until(30000, () -> agent.saw("remote video 1280x720")));
            me.play("click screenShare");
            // Stopping brings back the camera at 640x480, and the agent's latest reported size
            // must be that.
            assertTrue(Wait.until(30000, () -> agent.last("remote video").equals("remote video 640x480")));
            // back on the camera, the agent shares in turn; to this user (ssdirect=1) it comes the direct way
            assertTrue(Wait.until(60000, () -> remote.contains("1280x720") && remote.get(remote.size() - 1).equals("640x480")));
        }
    }

    @Test
    public void capturesThePeersFrameAndAnswersQuality() throws Exception {
        // Both sides use cid=101 here; the user is the waiting party and this side joins as the
        // agent.
        try (Parties user = new Parties("s13-user", "facehub://call?name=s13-user&cid=101&ac=1", "")) {
            call(user, "facehub://call?name=s13-agent&peer=s13-user&cid=101&isAgent=1");
            // a result without a picture (an operator's console) is passed over
            FaceHubSetting setting = new FaceHubSetting();
            setting.getServiceServer().setSecure(true);
            setting.getServiceServer().setHost("trial.videochat.example");
            SocketIO web = new SocketIO(FaceHubConfig.build("s13-web", ""), setting);
            // A capture:result with no picture is sent to the agent first, and the capture below
            // must still leave exactly one file.
            web.emit("capture:result", new JSONObject().put("_to", "s13-agent"));
            me.play("click capture");
            File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            // Exactly one file in Downloads shows that the empty result saved nothing.
            assertTrue(Wait.until(30000, () -> dir.list() != null && dir.list().length == 1));
            BitmapFactory.Options image = new BitmapFactory.Options();
            byte[] saved = Files.readAllBytes(dir.listFiles()[0].toPath());
            BitmapFactory.decodeByteArray(saved, 0, saved.length, image);
            // The saved file must be a JPEG of the peer's 640x480 frame; decoding with these
            // options fills outMimeType and the size fields.
            assertEquals("image/jpeg 640x480", image.outMimeType + " " + image.outWidth + "x" + image.outHeight);
            // The user side plays a sound and shows an alert when its frame is captured.
            assertTrue(Wait.until(30000, () -> user.saw("sound capture.mp3")) && user.saw("alert キャプチャされました。"));
            web.dispose();

            // quality requests, as an operator's console sends them: set, then read back the current one
            View view = me.find("capture");
            while (!(view instanceof BaseVideoView)) view = (View) view.getParent();
            Socket socket = ((BaseVideoView) view).getService().getSocket().current();
            BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
            // Listens before sending the requests, so the answer cannot arrive unheard.
            socket.on("fps:result_current", a -> answers.add((JSONObject) a[0]));
            socket.emit("fps:setting", new JSONObject().put("_to", "s13-user").put("_quality", new VideoQuality(320, 240, 10).toJson()));
            socket.emit("fps:request_current", new JSONObject().put("_to", "s13-user"));
            // The current quality read back must equal the one just set, compared as JSON text.
            assertEquals(new VideoQuality(320, 240, 10).toJson().toString(),
                    answers.poll(30, SECONDS).getJSONObject("_quality").toString());
            // and the best one its camera offers, in frames per second
            socket.on("fps:result", a -> answers.add((JSONObject) a[0]));
            socket.emit("fps:request", new JSONObject().put("_to", "s13-user"));
            // fps:request is answered with the camera's best rate, 30 frames per second.
            assertEquals(30, answers.poll(30, SECONDS).getJSONObject("_quality").getInt("_fps"));
        }
    }

    @Test
    public void playsAServerVideoToBothAndStops() throws Exception {
        try (Parties agent = new Parties("s15-agent", "facehub://call?name=s15-agent&cid=0&isAgent=1&ac=1", "")) {
            call(agent, "facehub://call?name=s15-user&peer=s15-agent&cid=0");
            // The /play chat command plays the server video to both sides, where it shows as
            // 640x360 remote video.
            me.play("click chat; type messageText /play https://media.videochat.example/intro.mp4; click send");
            assertTrue(Wait.until(30000, () -> remote.contains("640x360") && agent.saw("remote video 640x360")));
            // the played video's size is not told: swapped back to big and double-tapped, it stays whole
            View chat = me.find("messageText");
            while (!(chat instanceof ChatView)) chat = (View) chat.getParent();
            // Closing the chat lets the touches below reach the video screen.
            chat.findViewById(R.id.close).performClick();
            // Two SwitchLayout posts swap the videos and swap them back, one second apart so that
            // each change settles.
            for (int i = 0; i < 2; i++) {
                FaceHubBus.post(new SwitchLayout());
                me.play("wait 1");
            }
            // A double tap; the remote view must keep a positive layout width even though the
            // played video's size is unknown.
            me.touch(me.screen(), false, 100, 300);
            me.touch(me.screen(), false, 100, 300);
            assertTrue(me.find("remoteVideoView").getLayoutParams().width > 0);
            // /stop returns both sides to their cameras, at 640x480.
            me.play("type messageText /stop; click send");
            assertTrue(Wait.until(30000, () -> remote.get(remote.size() - 1).equals("640x480")
                    && agent.last("remote video").equals("remote video 640x480")));
        }
    }
}
