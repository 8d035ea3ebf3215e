package myco.jp.smilecall;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a user's steps on the shown activity, following each activity it starts. Steps, separated by
 * ';': "type ID TEXT", "click ID", "click ID/N" (the N-th child of a list), "wait SECONDS",
 * "touch ID X Y [X Y]..." (a finger, see touch), "press ID X Y [X Y]..." (the same, held first),
 * "back" (closes the shown dialog), "allow" (answers what the activity last asked for with RESULT_OK,
 * as the system's permission screen would), "shot NAME" (screenshot target/NAME.png), "print".
 */
public class Player {
    public Activity current;
    public ActivityController<? extends Activity> controller;
    private final java.util.List<ActivityController<? extends Activity>> shown = new java.util.ArrayList<>();

    /** A user who allowed what the app asks for, on a device that plays the app's sounds. */
    public static void allowPermissions() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // frames as messages in time: else an endless animation (a spinner) keeps idling loopers busy for good
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        current = controller.get();
        Wait.until(1000, () -> false);
        return current;
    }

    /** Closes the shown activities, as leaving the app does. */
    public void close() {
        for (ActivityController<? extends Activity> controller : shown) {
            controller.pause().stop().destroy();
        }
        shown.clear();
    }

    /** Shows the activities the current one started (intents for other apps are left alone). */
    public void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
                print("-> " + next.getComponent().getShortClassName());
                show(next);
            }
        }
    }

    public void play(String steps) throws Exception {
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                play(step.trim().split(" ", 3));
                Wait.until(500, () -> false);
                follow();
            }
        }
    }

    protected void play(String[] step) throws Exception {
        switch (step[0]) {
            case "type":
                ((EditText) find(step[1])).setText(step.length > 2 ? step[2] : "");
                break;
            case "click":
                find(step[1]).performClick();
                break;
            case "touch":
            case "press":
                String[] xy = step[2].split(" ");
                float[] points = new float[xy.length];
                for (int i = 0; i < xy.length; i++) points[i] = Float.parseFloat(xy[i]);
                touch(find(step[1]), step[0].equals("press"), points);
                break;
            case "wait":
                Wait.until((long) (Double.parseDouble(step[1]) * 1000), () -> false);
                break;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null) dialog.dismiss();
                break;
            case "allow":
                Intent asked = shadowOf(current).getNextStartedActivityForResult().intent;
                shadowOf(current).receiveResult(asked, Activity.RESULT_OK, new Intent());
                break;
            case "shot":
                Screen.save(current, step[1]);
                break;
            case "print":
                print("screen");
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    /**
     * A finger on the view, through the window as a person touches it: down at the first point (in
     * the view's pixels), held a second when `hold`, moved to each next point, up at the last.
     */
    public void touch(View view, boolean hold, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int p = Math.min(i, xy.length - 2);
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + xy[p], at[1] + xy[p + 1], 0);
            current.dispatchTouchEvent(event);
            event.recycle();
            Wait.until(i == 0 && hold ? 1000 : 50, () -> false);
        }
    }

    public void print(String title) {
        System.out.println("== " + title);
        System.out.print(Screen.texts(screen()));
    }

    /** The shown dialog, else the current activity. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    public View find(String name) {
        String[] parts = name.split("/");
        View view = current.findViewById(current.getResources().getIdentifier(parts[0], "id", current.getPackageName()));
        if (parts.length > 1) {
            ViewGroup list = (ViewGroup) view;
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            view = list.getChildAt(Integer.parseInt(parts[1]));
        }
        return view;
    }
}
