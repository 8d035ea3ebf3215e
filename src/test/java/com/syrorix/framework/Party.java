package com.syrorix.framework;

import android.content.Intent;
import android.net.Uri;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.ConnectToRemoteVideoTrack;
import com.syrorix.framework.event.ShowAcceptView;
import com.syrorix.framework.event.ShowError;
import com.syrorix.framework.event.Termination;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.event.UpdateRemoteMediaStatus;
import com.syrorix.framework.example.ExampleActivity;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Wait;

import org.junit.Test;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A party of a call: the SDK's example activity started with -Duri=..., run for -Dseconds (default
 * 120). It prints "PARTY ..." lines for what happens, then plays -Dsteps (see Player; "await STATUS"
 * waits for a call status). Started as its own process by Parties, or by hand:
 * mvn test -Dtest=Party -Duri="facehub://call?name=agent-101&amp;cid=101&amp;isAgent=1&amp;ac=1"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Party extends Player {
    private volatile String status = "";

    @Test
    public void run() throws Exception {
        Player.allowPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        intent.setData(Uri.parse(System.getProperty("uri")));
        FaceHubBus.register(this);
        show(intent);
        play(System.getProperty("steps", ""));
        System.out.println("PARTY steps done");
        Wait.until(Long.getLong("seconds", 120) * 1000, () -> false);
    }

    @Override
    protected void play(String[] step) throws Exception {
        if (step[0].equals("await")) {
            Wait.until(60000, () -> status.equals(step[1]));
        } else {
            super.play(step);
        }
    }

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) {
            status = e.getCallStatus().name();
            System.out.println("PARTY status " + status);
        }
    }

    @Subscribe
    public void on(ShowAcceptView e) {
        System.out.println("PARTY accept view");
    }

    @Subscribe
    public void on(ShowError e) {
        System.out.println("PARTY error " + e);
    }

    @Subscribe
    public void on(UpdateRemoteMediaStatus e) {
        System.out.println("PARTY remote video " + e.getVideoStatus());
    }

    @Subscribe
    public void on(Termination e) {
        System.out.println("PARTY termination");
    }

    /** Prints the size of the first frame a shown remote video gets (camera, shared screen and play differ). */
    @Subscribe
    public void on(ConnectToRemoteVideoTrack e) {
        SurfaceViewRenderer sink = new SurfaceViewRenderer(current);
        sink.init(null, new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {}

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {
                System.out.println("PARTY remote frame " + width + "x" + height);
            }
        });
        e.getRenderer().addTarget(sink);
    }
}
