package myco.jp.smilecall;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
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
 * "back" (closes the shown dialog), "shot NAME" (screenshot target/NAME.png), "print".
 */
public class Player {
    public Activity current;
    public ActivityController<? extends Activity> controller;

    /** A user who allowed what the app asks for. */
    public static void allowPermissions() {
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
        current = controller.get();
        Wait.until(1000, () -> false);
        return current;
    }

    /** Shows the activities the current one started (intents for other apps are left alone). */
    public void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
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
            case "wait":
                Wait.until((long) (Double.parseDouble(step[1]) * 1000), () -> false);
                break;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null) dialog.dismiss();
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

    public void print(String title) {
        System.out.println("== " + title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
        System.out.print(Screen.texts(root));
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
