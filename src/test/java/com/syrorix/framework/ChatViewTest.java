/*
 * Drives a ChatView bound to a ChatService over a SocketIO connection, with a second socket.io
 * client acting as the chat peer. setUp registers both names with the server and waits on a latch
 * for both acks. It then lays the view out in a Robolectric activity, registers the view on
 * FaceHubBus and posts an InCall status before any test runs. Events the peer receives are queued
 * in peerGot, each tagged with its event name, so next() can check them in order. Events the peer
 * sends reach the view through the socket, and await() pumps the main looper until the list shows
 * them.
 */
package com.syrorix.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorix.framework.event.ReceiveActivityResult;
import com.syrorix.framework.event.SendChatMessage;
import com.syrorix.framework.event.UpdateCallStatus;
import com.syrorix.framework.model.ChatMessage;
import com.syrorix.framework.service.ChatService;
import com.syrorix.framework.socket.SocketIO;
import com.syrorix.framework.view.ChatView;
import com.syrorix.framework.webrtc.CallStatus;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat view against the server stand-in, with a plain socket.io client as the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {
    /**
     * Both names carry the nanosecond clock, so each run registers names that an earlier run has
     * not left on the server.
     */
    private final String me = "chat-me-" + System.nanoTime();
    private final String you = "chat-you-" + System.nanoTime();
    /**
     * The peer's listeners fill this from socket.io's event thread and next() drains it on the
     * test thread, which is why it is a blocking queue.
     */
    private final BlockingQueue<JSONObject> peerGot = new LinkedBlockingQueue<>();
    private SocketIO socketIO;
    private Socket peer;
    private ChatView chatView;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        FaceHubConfig config = FaceHubConfig.build(me, you);
        FaceHubSetting setting = new FaceHubSetting();
        setting.getServiceServer().setHost("trial.videochat.example");
        setting.getServiceServer().setSecure(true);
        // Counts down once per acknowledged register call: one for this side's SocketIO and one
        // for the peer.
        CountDownLatch registered = new CountDownLatch(2);
        socketIO = new SocketIO(config, setting);
        socketIO.emit("message:register", new JSONObject().put("_name", me), args -> registered.countDown());

        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        peer = IO.socket("https://trial.videochat.example", options);
        // Each listener adds an event key to the payload, so next() can tell which of the three
        // events arrived.
        for (String event : new String[]{"ch:text", "file:send", "cd:chatdel"}) {
            peer.on(event, args -> peerGot.add(put((JSONObject) args[0], "event", event)));
        }
        peer.connect();
        // The cast to Ack gives the lambda a target type and selects socket.io's emit overload
        // that takes an acknowledgement callback as its last argument.
        peer.emit("message:register", new JSONObject().put("_name", you), (Ack) args -> registered.countDown());
        assertTrue(registered.await(10, SECONDS));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        chatView = new ChatView(activity);
        activity.setContentView(chatView);
        list = chatView.findViewById(R.id.messageList);
        // The view is bound first, then registered on the bus, and the InCall status is posted
        // last, so the view receives the status with its service in place.
        chatView.bind(new ChatService(socketIO, config));
        FaceHubBus.register(chatView);
        FaceHubBus.post(new UpdateCallStatus(CallStatus.InCall, UpdateCallStatus.LOCAL));
    }

    @After
    public void tearDown() {
        // Guarded because setUp may throw before chatView is set.
        if (chatView != null) FaceHubBus.unregister(chatView);
        socketIO.dispose();
        peer.close();
    }

    @Test
    public void sendsAndDeletesOwnText() throws Exception {
        // A message of only spaces adds no row and sends nothing, so the count below is 1 and the
        // first queued event is the one for hello.
        send("  ");
        send("hello");
        assertEquals(1, list.getCount());
        assertEquals("hello", rowText(0));
        JSONObject sent = next("ch:text");
        assertEquals("hello", sent.getString("_message"));

        // Deleting the row removes it locally and tells the peer, using the same _chatTextId that
        // the send carried.
        row(0).findViewById(R.id.delete).performClick();
        assertEquals(0, list.getCount());
        assertEquals(sent.getString("_chatTextId"), next("cd:chatdel").getString("_chatTextId"));
    }

    @Test
    public void showsPeerAndSystemMessagesAndSendsPickedFile() throws Exception {
        // Addressed to this side by _to; the id you-1 is the one the later delete names.
        peer.emit("ch:text", new JSONObject().put("_message", "hi").put("_chatTextId", "you-1").put("_to", me));
        // The message arrives on the socket thread, so the list is polled rather than checked at
        // once.
        await(() -> list.getCount() == 1);
        assertEquals("hi", rowText(0));
        // A system message posted on the bus shows up as the second row at once, with no wait.
        FaceHubBus.post(new SendChatMessage(ChatMessage.Factory.createSystemMessage("SocketID: x")));
        assertEquals("SocketID: x", rowText(1));

        peer.emit("cd:chatdel", new JSONObject().put("_chatTextId", "you-1").put("_to", me));
        // Removing you-1 leaves one row, with the system message now at index 0.
        await(() -> list.getCount() == 1);
        assertEquals("SocketID: x", rowText(0));

        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        Intent picked = new Intent().setData(Uri.fromFile(file));
        // Simulates the file picker's result: the view adds a row named after the file and sends
        // file:send with that name.
        FaceHubBus.post(new ReceiveActivityResult(ReceiveActivityResult.ID.PICK_CONTENT_CHAT, Activity.RESULT_OK, picked));
        assertEquals(file.getName(), rowText(1));
        assertEquals(file.getName(), next("file:send").getString("_filename"));
    }

    private void send(String text) {
        ((EditText) chatView.findViewById(R.id.messageText)).setText(text);
        chatView.findViewById(R.id.send).performClick();
    }

    private View row(int i) {
        // Builds a fresh row from the adapter with no recycled view, so it reflects the current
        // data without a layout pass.
        return list.getAdapter().getView(i, null, list);
    }

    private String rowText(int i) {
        return ((TextView) row(i).findViewById(R.id.text)).getText().toString();
    }

    private JSONObject next(String event) throws Exception {
        // Waits up to 10 seconds; on a timeout poll returns null and the next line throws instead
        // of returning.
        JSONObject got = peerGot.poll(10, SECONDS);
        assertEquals(event, got.getString("event"));
        return got;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds in all, each idling the main looper so that
        // posted UI work runs before the condition is checked again.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition that never held fails the test.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Wraps JSONObject.put, whose checked JSONException a lambda cannot throw, for use in the peer
     * listeners.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
