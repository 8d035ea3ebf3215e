/*
 * Opens ExampleActivity for a call, waits for its permission request, denies every permission
 * asked for, and checks the dialog that follows. Pressing that dialog's positive button must start
 * the app-details settings screen, which Robolectric records instead of opening.
 */
package com.syrorix.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.syrorix.framework.example.ExampleActivity;

import myco.jp.smilecall.Player;
import myco.jp.smilecall.Screen;
import myco.jp.smilecall.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera, microphone and storage are asked for; a refusal shows the way to the settings. */
@RunWith(RobolectricTestRunner.class)
public class CallPermissionsTest {
    @Test
    public void refusalShowsItsMessageAndOpensTheSettings() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        Activity activity = new Player().show(intent.setData(Uri.parse("facehub://call?name=s2-user&cid=0")));
        // The request comes some time after the screen shows, so it is polled.
        assertTrue(Wait.until(15000, () -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // All the permissions come in one request of three.
        assertEquals(3, request.requestedPermissions.length);

        // One DENIED entry per requested permission, the same shape the system would return.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Robolectric shows no system prompt, so the result is delivered to the activity directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // A condition that never holds just waits 500 ms for the dialog to appear.
        Wait.until(500, () -> false);

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("設定画面より許可してください。"));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(500, () -> false);
        // getNextStartedActivity returns the intent the button started, recorded instead of
        // launched.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
