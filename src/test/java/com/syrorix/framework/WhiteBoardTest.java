/*
 * Runs a whiteboard call between this screen and an agent that Parties drives with its own step
 * script, and reads the board's bitmap pixels to check strokes from both sides. The agent must
 * report WaitingForPeer before the user screen opens. The bus registration must come before show
 * so this test catches the LOCAL status updates. After the default board, the test covers panning,
 * transparency and a background image, then the board opened over the map's street view.
 */
package com.syrorix.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.ReceiveActivityResult;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.view.GoogleMapView;
import com.syrorix.framework.view.WhiteBoardView;
import com.syrorix.framework.webrtc.CallStatus;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The whiteboard in a call (with the map, gm=1), the agent in its own process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteBoardTest {
    private static final int USER = 0xFFFF5722, AGENT = 0xFF3F51B5; // the company's palettes by role
    private final Player player = new Player();
    /**
     * Set only by the bus handler below; the waits poll it until the local side reaches InCall.
     */
    private CallStatus status = CallStatus.NoCall;

    @Subscribe
    public void on(UpdateCallStatus e) {
        // Only LOCAL updates count; updates for any other index leave status unchanged.
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    @Test
    public void drawsClearsPansAndSharesBackgroundWithThePeer() throws Exception {
        // The agent strokes across y=60, waits until it sees the user's clear, then strokes across
        // y=300 and clears 3 seconds later; the pixel waits at y=60 and y=300 depend on this
        // order.
        String steps = "await InCall; click draw; wait 1; touch board 200 60 300 60; saw clear default;"
                + " touch board 200 300 300 300; wait 3; click clear";
        try (Parties agent = new Parties("s10-agent", "facehub://call?name=s10-agent&cid=0&isAgent=1&ac=1&gm=1", steps)) {
            assertTrue(Wait.until(120000, () -> agent.saw("status WaitingForPeer")));
            Player.allowPermissions();
            FaceHubBus.register(this);
            player.show(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .setData(Uri.parse("facehub://call?name=s10-user&peer=s10-agent&cid=0&gm=1")));
            assertTrue(Wait.until(120000, () -> status == CallStatus.InCall && agent.saw("status InCall")));

            player.play("wait 1; click draw"); // lets the screen's opening slides end
            WhiteBoardView board = find(WhiteBoardView.class);
            // The agent's stroke runs from x=200 to 300 at y=60, so (250, 60) turns AGENT once it
            // arrives.
            assertTrue(Wait.until(20000, () -> pixel(board, 250, 60) == AGENT));
            player.play("touch board 200 200 300 200");
            // Checked without a wait, so the local stroke is on the bitmap as soon as play
            // returns.
            assertEquals(USER, pixel(board, 250, 200));
            // USER 0xFF5722 is rgb(255,87,34), which the agent logs for the board named default.
            assertTrue(Wait.until(10000, () -> agent.saw("draw default rgb(255,87,34)")));
            player.play("click clear");
            // A cleared pixel reads 0, fully transparent, not white.
            assertEquals(0, pixel(board, 250, 200));
            assertTrue(Wait.until(10000, () -> agent.saw("clear default")));
            // This stroke comes only after the agent saw the clear, and the agent's own clear then
            // empties it again.
            assertTrue(Wait.until(20000, () -> pixel(board, 250, 300) == AGENT));
            assertTrue(Wait.until(10000, () -> pixel(board, 250, 300) == 0));

            int left = margin(player.find("board"));
            player.play("touch rightArrow 10 10; click save; wait 1");
            // One rightArrow touch lowers the board's left margin by exactly 1.
            assertEquals(left - 1, margin(player.find("board")));
            assertTrue(player.find("save").isShown());
            player.play("click transparency");
            ((SeekBar) player.find("seek")).setProgress(80);
            // Seek progress 80 gives alpha 0.8; the second transparency click then closes the
            // control.
            assertEquals(0.8f, player.find("board").getAlpha(), 0.01);
            player.play("click transparency");

            // A 40x30 red PNG goes back as the whiteboard picker's result.
            File image = File.createTempFile("background", ".png");
            Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(image)) {
                red.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            FaceHub.handleOnActivityResult(ReceiveActivityResult.ID.PICK_CONTENT_WHITEBOARD, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(image)));
            // (250, 200) lies far outside 40x30, so this passes only if the image covers the
            // board; red above 200 leaves room for blending.
            assertTrue(Wait.until(10000, () -> Color.red(pixel(board, 250, 200)) > 200));
            assertTrue(Wait.until(10000, () -> agent.saw("background default")));

            board.findViewById(R.id.close).performClick();
            // Closing the board brings back the remote video.
            assertTrue(Wait.until(2000, () -> !board.isShown() && player.find("remoteVideoView").isShown()));

            GoogleMapView map = find(GoogleMapView.class);
            player.play("click map; click changeStreetView");
            map.findViewById(R.id.draw).performClick();
            player.play("wait 1; touch board 200 200 300 200");
            // The street-view board reads 0.5 alpha even though the default board was set to 0.8.
            assertEquals(0.5f, player.find("board").getAlpha(), 0.01);
            int streetLeft = margin(map.findViewById(R.id.streetView));
            // Here rightArrow moves the street view under the board, not the board.
            player.play("touch rightArrow 10 10; click clear");
            assertEquals(streetLeft - 1, margin(map.findViewById(R.id.streetView)));
            // The agent logs these under the board name street-view.
            assertTrue(Wait.until(10000, () -> agent.saw("draw street-view rgb(255,87,34)") && agent.saw("clear street-view")));
            board.findViewById(R.id.close).performClick();
            assertTrue(Wait.until(2000, () -> !board.isShown() && map.isShown()));
        }
    }

    /**
     * Looks only at direct children of R.id.root and returns the first one of the type; if none
     * matches it fails with the class as message.
     */
    private <T extends View> T find(Class<T> type) {
        ViewGroup root = player.current.findViewById(R.id.root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        }
        throw new AssertionError(type);
    }

    private static int pixel(WhiteBoardView board, int x, int y) {
        // Reads the first child ImageView of the board container, which must hold a
        // BitmapDrawable; x and y are bitmap pixels, not screen positions.
        ImageView image = (ImageView) ((ViewGroup) board.findViewById(R.id.board)).getChildAt(0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(x, y);
    }

    private static int margin(View view) {
        // The view's layout params must be MarginLayoutParams.
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }
}
