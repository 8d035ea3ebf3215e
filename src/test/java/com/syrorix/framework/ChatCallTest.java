/*
 * Runs a real call between a user screen in this test and a scripted agent, then checks the chat
 * over that call. call starts the agent with its steps and waits for it to be WaitingForPeer. It
 * then shows the user's screen dialling that agent, waits until both sides are InCall, and opens
 * the chat. The tests read the user's chat rows as text and check the agent through the lines it
 * reports, covering messages both ways, deleting on both sides, and file transfer with preview and
 * download. Closing the Parties at the end of each try block ends the agent.
 */
package com.syrorix.framework;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.example.ExampleActivity;
import com.syrorix.framework.webrtc.CallStatus;

import java.io.File;
import java.nio.file.Files;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Screen;
import myco.jp.smilecall.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat and files between a user (here) and an agent (its own process) in a call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatCallTest {
    private final Player user = new Player();
    /**
     * Only the local party's status is kept, read by the waits in call.
     */
    private CallStatus status = CallStatus.NoCall;

    @Subscribe
    public void on(UpdateCallStatus e) {
        if (e.getIndex() == UpdateCallStatus.LOCAL) status = e.getCallStatus();
    }

    @After
    public void close() {
        user.close();
    }

    /** The agent of the job plays its steps; the user (this side) calls it and opens the chat. */
    private Parties call(String job, String agentSteps) throws Exception {
        // For the job "s8" the agent is named s8-agent, and the user below dials peer=s8-agent.
        Parties agent = new Parties(job + "-agent", "facehub://call?name=" + job + "-agent&cid=0&isAgent=1&ac=1", agentSteps);
        // The agent must be waiting before the user dials; the long limit allows for its start-up.
        assertTrue(Wait.until(120000, () -> agent.saw("status WaitingForPeer")));
        Player.allowPermissions();
        // Registered just before the user's screen shows, so its status changes reach
        // on(UpdateCallStatus).
        FaceHubBus.register(this);
        user.show(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .setData(Uri.parse("facehub://call?name=" + job + "-user&peer=" + job + "-agent&cid=0")));
        assertTrue(Wait.until(60000, () -> status == CallStatus.InCall && agent.saw("status InCall")));
        assertTrue(Wait.until(5000, () -> !list().isShown())); // the chat's first slide-out has ended
        user.play("click chat");
        assertTrue(Wait.until(5000, () -> list().isShown()));
        return agent;
    }

    private ListView list() {
        return user.current.findViewById(R.id.messageList);
    }

    private boolean shows(String text) {
        // Matches a message only as a whole entry between "] " and a line end, so one text does
        // not match a longer message containing it.
        return Screen.texts(list()).contains("] " + text + "\n");
    }

    @Test
    public void textBothWaysAndOwnMessageDeletedOnBothSides() throws Exception {
        // The agent waits for InCall, pauses 2 seconds, opens its chat and sends one line.
        try (Parties agent = call("s8", "await InCall; wait 2; click chat; type messageText s8 from the agent; click send")) {
            assertTrue(Wait.until(20000, () -> shows("s8 from the agent")));
            user.play("type messageText s8 from the user; click send");
            // Both sides must show the user's line; the agent side is checked through the screen
            // text it reports.
            assertTrue(Wait.until(10000, () -> shows("s8 from the user") && agent.saw("screen [AppCompatTextView] s8 from the user")));
            Screen.save(user.current, "s8-chat");

            // Row 0 is the agent's earlier message, so row 1 is the user's own.
            View mine = list().getChildAt(1);
            // The long click brings up the delete control that is clicked next.
            mine.performLongClick();
            mine.findViewById(R.id.delete).performClick();
            // The deletion must reach the agent too, which then reports the row as gone.
            assertTrue(Wait.until(10000, () -> !shows("s8 from the user") && agent.saw("gone [AppCompatTextView] s8 from the user")));
            assertTrue(shows("s8 from the agent"));
        }
    }

    @Test
    public void pickedFilesAreReceivedPreviewedAndSaved() throws Exception {
        // The agent sends two picked files one after the other, a photo and then a note.
        try (Parties agent = call("s9", "await InCall; wait 2; click file; pick s9-photo.png; click file; pick s9-note.txt")) {
            // Waits for both rows, with the note last.
            assertTrue(Wait.until(20000, () -> list().getChildCount() == 2 && shows("s9-note.txt")));
            ImageView image = list().getChildAt(0).findViewById(R.id.image);
            assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            assertTrue(shows("s9-photo.png"));
            Screen.save(user.current, "s9-chat");

            // the image preview: a double tap zooms in, a finger pans, the download button saves
            image.performClick();
            assertTrue(Wait.until(5000, () -> user.current.findViewById(R.id.preview) != null && user.current.findViewById(R.id.preview).getWidth() > 0));
            View container = user.current.findViewById(R.id.previewContainer), preview = user.current.findViewById(R.id.preview);
            int width = preview.getWidth();
            // Two touches at the same point form a double tap, which zooms the preview.
            user.touch(container, false, 100, 100);
            user.touch(container, false, 100, 100);
            assertTrue(Wait.until(2000, () -> preview.getWidth() > width));
            int left = ((FrameLayout.LayoutParams) preview.getLayoutParams()).leftMargin;
            // A drag from x 200 to 100 moves the image 100 pixels left, so leftMargin drops by
            // exactly 100.
            user.touch(container, false, 200, 200, 150, 200, 100, 200);
            assertEquals(left - 100, ((FrameLayout.LayoutParams) preview.getLayoutParams()).leftMargin);
            Wait.until(1000, () -> false); // past the tap timeout: a pan is no tap, the bars (and download) stay
            Screen.save(user.current, "s9-preview");
            String saved = user.current.getString(R.string.message_save_complete);
            user.play("click downloadButton");
            // Downloads are saved under external storage's Downloads folder with their original
            // names.
            File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            byte[] png = Files.readAllBytes(new File(dir, "s9-photo.png").toPath());
            assertEquals(40, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
            assertTrue(Screen.texts(user.screen()).contains(saved));
            // Leaves the preview and returns to the chat list.
            user.play("back");

            // another file: its preview downloads and opens it
            list().getChildAt(1).findViewById(R.id.wrapper).performClick();
            assertTrue(Wait.until(5000, () -> user.current.findViewById(R.id.openButton) != null
                    && "s9-note.txt".equals(((TextView) user.current.findViewById(R.id.fileName)).getText().toString())));
            user.play("click downloadButton");
            // The note's content equals its own name, which proves the saved bytes are the sent
            // file.
            assertEquals("s9-note.txt", new String(Files.readAllBytes(new File(dir, "s9-note.txt").toPath())));
            assertTrue(Screen.texts(user.screen()).contains(saved));
            user.current.findViewById(R.id.openButton).performClick();
            Intent open = shadowOf(user.current).getNextStartedActivity();
            // Action and type are compared as one string, so a failure shows both.
            assertEquals(Intent.ACTION_VIEW + " text/plain", open.getAction() + " " + open.getType());
        }
    }
}
