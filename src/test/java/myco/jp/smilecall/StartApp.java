package myco.jp.smilecall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity, as a device would, prints
 * what the screen shows and saves a screenshot as target/start.png. Not part of the test run.
 * -Dsteps="..." plays a user's steps, separated by ';': "type ID TEXT", "click ID", "click ID/N" (the
 * N-th row of a list), "wait SECONDS", "back" (closes a dialog). The screen is printed after each
 * step, and each started activity is followed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private Activity current;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        int n = 0;
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            play(context, step.trim().split(" ", 3));
            Wait.until(1000, () -> false);
            follow();
            print("after '" + step.trim() + "'");
            Screen.save(current, "start-" + (++n));
        }
        Screen.save(current, "start");
    }

    private void show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(type, intent).setup().get();
        Wait.until(1000, () -> false);
        print(type.getSimpleName());
    }

    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            show(next);
        }
    }

    private void print(String title) {
        System.out.println("== " + title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
        System.out.print(Screen.texts(root));
    }

    private void play(Context context, String[] step) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (step[0]) {
            case "type":
                ((EditText) find(context, step[1])).setText(step.length > 2 ? step[2] : "");
                break;
            case "click":
                find(context, step[1]).performClick();
                break;
            case "wait":
                Wait.until((long) (Double.parseDouble(step[1]) * 1000), () -> false);
                break;
            case "back":
                if (dialog != null) dialog.dismiss();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    private View find(Context context, String name) {
        String[] parts = name.split("/");
        View view = current.findViewById(context.getResources().getIdentifier(parts[0], "id", context.getPackageName()));
        if (parts.length > 1) {
            ViewGroup list = (ViewGroup) view;
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            view = list.getChildAt(Integer.parseInt(parts[1]));
        }
        return view;
    }
}
