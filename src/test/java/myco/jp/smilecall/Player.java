package myco.jp.smilecall;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import com.syrorix.framework.fragment.CallFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a user's steps on the shown activity, following each activity it starts. Steps, separated by
 * ';': "type ID TEXT", "click ID", "click ID/N" (the N-th child of a list), "wait SECONDS",
 * "touch ID X Y [X Y]..." (a finger, see touch), "press ID X Y [X Y]..." (the same, held first),
 * "back" (closes the shown dialog), "allow" (answers what the activity last asked for with RESULT_OK,
 * as the system's permission screen would), "pick NAME" (answers the picker it asked for with a small file
 * NAME written to the cache: a PNG when NAME ends in .png, else text), "shot NAME" (screenshot
 * target/NAME.png), "print".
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

    /**
     * Closes the shown activities, as leaving the app does. A call screen ends its call on its own thread:
     * that ends here, before the next test's device (its ServiceManager lets go of the audio manager last).
     */
    public void close() {
        for (ActivityController<? extends Activity> controller : shown) {
            Object services = services(controller.get());
            controller.pause().stop().destroy();
            if (services != null && !Wait.until(10000, () -> field(services, "audioManager") == null)) {
                throw new AssertionError("the call did not end");
            }
        }
        shown.clear();
    }

    /** The ServiceManager of the call screen in the activity, else null. */
    public static Object services(Activity activity) {
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CallFragment) return ((CallFragment) fragment).getServiceManager();
            }
        }
        return null;
    }

    /** The value of the object's field of that name, declared in its class or a superclass. */
    public static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                if (c.getSuperclass() == null) throw new AssertionError(e);
            }
        }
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
            case "pick":
                pick(step[1]);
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

    /** A picker's answer: a content URI whose provider gives the type, read from a file in the cache. */
    private void pick(String name) throws Exception {
        File file = new File(current.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".png")) {
                Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xFF3F51B5);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(name.getBytes());
            }
        }
        String type = name.endsWith(".png") ? "image/png" : "text/plain";
        ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return type; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        });
        Uri uri = Uri.parse("content://picker/" + name);
        shadowOf(current.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        Intent asked = shadowOf(current).getNextStartedActivityForResult().intent;
        shadowOf(current).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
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
