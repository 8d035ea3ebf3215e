/*
 * Turns what views show into text a test can check, and into PNG files: texts walks a view tree
 * depth-first, dialogShows polls the newest Robolectric dialog through Wait.until for a text, and
 * save draws an activity's window into a file under target.
 */
package myco.jp.smilecall;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.shadows.ShadowDialog;

/** What a person sees: the texts of the shown views, and a screenshot. */
public final class Screen {
    private Screen() {}

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children, so texts of a hidden
     * layout never appear even when the children themselves are visible.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty field with a hint prints the hint,
            // giving a line such as "[EditText] Name"; a view with neither adds no line.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append('[').append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Whether, within the time, a dialog shows the text. */
    public static boolean dialogShows(long millis, String text) {
        return Wait.until(millis, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Each poll reads the latest dialog again, so one that opens after the wait starts is
            // still found; older dialogs underneath are not searched.
            return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
        });
    }

    public static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out has width or height 0, which createBitmap rejects,
        // so each side is at least 1 pixel and such a screenshot is a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target when it is
        // missing.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
