package com.syrorix.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.GoogleMapEvent;
import com.syrorix.framework.event.ReceiveClear;
import com.syrorix.framework.event.ReceiveDrawPath;
import com.syrorix.framework.event.ConnectToRemoteVideoTrack;
import com.syrorix.framework.event.PlaySound;
import com.syrorix.framework.event.ShowAcceptView;
import com.syrorix.framework.event.ShowAlert;
import com.syrorix.framework.event.ShowError;
import com.syrorix.framework.event.Termination;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.event.UpdateRemoteMediaStatus;
import com.syrorix.framework.event.WhiteBoardBackground;
import com.syrorix.framework.example.ExampleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Screen;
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
 * waits for a call status, "await accept" for the incoming-call view, "saw TEXT" for a line TEXT
 * printed after the one the last "saw" found). While it waits it prints each text that shows on its
 * screen or dialog as "PARTY screen [View] TEXT", and "PARTY gone [View] TEXT" when it goes. Started
 * as its own process by Parties, or by hand:
 * mvn test -Dtest=Party -Duri="facehub://call?name=agent-101&amp;cid=101&amp;isAgent=1&amp;ac=1"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Party extends Player {
    private volatile String status = "";
    private volatile boolean ringing;
    private Set<String> shown = new HashSet<>();
    private final List<String> said = new ArrayList<>();
    private int seen;

    @Test
    public void run() throws Exception {
        Player.allowPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        intent.setData(Uri.parse(System.getProperty("uri")));
        FaceHubBus.register(this);
        show(intent);
        play(System.getProperty("steps", ""));
        System.out.println("PARTY steps done");
        Wait.until(Long.getLong("seconds", 120) * 1000, this::look);
    }

    /** Prints the texts that came or went since the last look; never done. */
    private boolean look() {
        View decor = current.getWindow().getDecorView();
        String texts = Screen.texts(decor) + (screen() != decor ? Screen.texts(screen()) : "");
        Set<String> now = new HashSet<>(Arrays.asList(texts.split("\n")));
        now.stream().filter(line -> !shown.contains(line)).forEach(line -> System.out.println("PARTY screen " + line));
        shown.stream().filter(line -> !now.contains(line)).forEach(line -> System.out.println("PARTY gone " + line));
        shown = now;
        return false;
    }

    @Override
    protected void play(String[] step) throws Exception {
        if (step[0].equals("await")) {
            Wait.until(60000, () -> look() || (step[1].equals("accept") ? ringing : status.equals(step[1])));
        } else if (step[0].equals("wait")) {
            Wait.until((long) (Double.parseDouble(step[1]) * 1000), this::look);
        } else if (step[0].equals("saw")) {
            String text = String.join(" ", step).substring(4);
            Wait.until(60000, () -> {
                synchronized (said) {
                    int i = said.subList(seen, said.size()).indexOf(text);
                    seen += i + 1;
                    return i >= 0;
                }
            });
        } else {
            super.play(step);
        }
    }

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) {
            status = e.getCallStatus().name();
            say("status " + status);
        }
    }

    @Subscribe
    public void on(ShowAcceptView e) {
        ringing = true;
        say("accept view");
    }

    @Subscribe
    public void on(ShowError e) {
        say("error " + e);
    }

    @Subscribe
    public void on(ReceiveDrawPath e) {
        say("draw " + e.getBoard().getId() + " " + e.getPath().colorString());
    }

    @Subscribe
    public void on(ReceiveClear e) {
        say("clear " + e.getBoard().getId());
    }

    @Subscribe
    public void on(WhiteBoardBackground e) {
        say("background " + e.getBoard().getId() + " " + e.getBmp().getWidth() + "x" + e.getBmp().getHeight());
    }

    /** Every GoogleMapEvent (Otto hands a subscriber of Object every event). */
    @Subscribe
    public void on(Object e) {
        if (e.getClass().getName().startsWith(GoogleMapEvent.class.getName())) say("map " + e);
    }

    @Subscribe
    public void on(ShowAlert e) {
        say("alert " + e.getMessage());
    }

    @Subscribe
    public void on(PlaySound e) {
        say("sound " + e.getFile());
    }

    @Subscribe
    public void on(ConnectToRemoteVideoTrack e) {
        remoteVideo(e, current, size -> say("remote video " + size));
    }

    /** Gives the frame size (WxH) of the event's remote video, and each new size (camera, shared screen and play differ). */
    public static void remoteVideo(ConnectToRemoteVideoTrack e, Activity activity, Consumer<String> size) {
        SurfaceViewRenderer sink = new SurfaceViewRenderer(activity);
        sink.init(null, new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {}

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {
                size.accept(width + "x" + height);
            }
        });
        e.getRenderer().addTarget(sink);
    }

    private void say(String line) {
        synchronized (said) {
            said.add(line);
        }
        System.out.println("PARTY " + line);
    }

    @Subscribe
    public void on(UpdateRemoteMediaStatus e) {
        say("remote status " + e.getVideoStatus());
    }

    @Subscribe
    public void on(Termination e) {
        say("termination");
    }
}
