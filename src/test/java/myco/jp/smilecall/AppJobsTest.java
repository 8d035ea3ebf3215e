/*
 * Runs login, the service list, logout and help through Robolectric activities against a server
 * that knows device001/pass001 and services 101–103. login fills the form and clicks save, then
 * waits until an activity is started or a dialog shows. mainScreen builds MainActivity from the
 * intent that login returns. The asserts read the shared state: the default preferences (deviceId,
 * accessToken) and the static User fields.
 */
package myco.jp.smilecall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import myco.jp.smilecall.pref.User;
import myco.jp.smilecall.ui.call.CallActivity;
import myco.jp.smilecall.ui.main.MainActivity;
import myco.jp.smilecall.ui.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, the service list, logout and help against the server stand-in (stubs/server, device001/pass001 with services 101–103). */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * 15 seconds is each wait for a server reply.
     */
    private static final long TIMEOUT = 15000;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private Activity loginScreen() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Returns the started intent, or null when a dialog showed instead (or neither came within
     * TIMEOUT).
     */
    private Intent login(Activity activity, String id, String pass) {
        ((EditText) activity.findViewById(R.id.id)).setText(id);
        ((EditText) activity.findViewById(R.id.pass)).setText(pass);
        activity.findViewById(R.id.save).performClick();
        // A one-element array so the lambda can store the intent it found.
        Intent[] next = new Intent[1];
        Wait.until(TIMEOUT, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return next[0];
    }

    /** Taps login and leaves the screen (Back or rotation) before the reply; gives the screen's fragment. */
    private Object leaveDuringLogin(String pass) {
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.id)).setText("device001");
        ((EditText) screen.get().findViewById(R.id.pass)).setText(pass);
        screen.get().findViewById(R.id.save).performClick();
        // Taken before destroy so the caller can still poll its processing flag after the screen
        // is gone.
        Object fragment = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // Destroying straight after the click means the reply arrives with no screen.
        screen.pause().stop().destroy();
        return fragment;
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string when no dialog was ever shown, so contains checks then fail rather than
        // throw.
        return dialog == null ? "" : Screen.texts(dialog.getWindow().getDecorView());
    }

    private Activity mainScreen() {
        Intent next = login(loginScreen(), "device001", "pass001");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void loginStoresTheTokenAndOpensTheMainScreen() {
        mainScreen();
        assertEquals("device001", prefs().getString("deviceId", null));
        // The stored token and User.accessToken must match.
        assertEquals(User.accessToken, prefs().getString("accessToken", null));
        assertTrue(User.accessToken.length() > 0);
    }

    @Test
    public void loginMistakesShowTheirDialogs() {
        Activity activity = loginScreen();
        // An empty password starts no activity and shows the input-error dialog.
        assertNull(login(activity, "device001", ""));
        assertTrue(dialogText().contains("未入力エラー"));
        ShadowDialog.getLatestDialog().dismiss();

        // A wrong password also stays on the screen, and no token is stored.
        assertNull(login(activity, "device001", "wrong"));
        assertTrue(dialogText().contains("認証失敗"));
        assertNull(prefs().getString("accessToken", null));
    }

    @Test
    public void loginLeftBeforeItsReplyKeepsTheApp() {
        Object refused = leaveDuringLogin("wrong");
        // The refused login must still clear processing on the fragment although its screen is
        // destroyed.
        assertTrue(Wait.until(TIMEOUT, () -> !(Boolean) Player.field(refused, "processing")));
        leaveDuringLogin("pass001");
        // A successful reply stores the token and device id even with no screen left.
        assertTrue(Wait.until(TIMEOUT, () -> prefs().getString("accessToken", null) != null));
        assertEquals("device001", prefs().getString("deviceId", null));
    }

    @Test
    public void serviceListShowsIconsAndCallsTheTappedService() {
        Activity main = mainScreen();
        RecyclerView list = main.findViewById(R.id.list_service);
        assertTrue(Wait.until(TIMEOUT, () -> {
            // The list gets no layout on its own here, so each poll measures and lays it out at
            // 1080x1920 before counting rows.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == 3
                    && ((ImageView) list.getChildAt(2).findViewById(R.id.service_icon)).getDrawable() instanceof BitmapDrawable;
        }));
        assertEquals("英語通訳", ((TextView) list.getChildAt(0).findViewById(R.id.service_name)).getText().toString());

        // Rows follow services 101–103 in order, so the second row calls 102.
        list.getChildAt(1).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("102", call.getStringExtra("serviceCd"));
    }

    @Test
    public void logoutClearsTheLoginAndReturnsToTheLoginScreen() {
        Activity main = mainScreen();
        main.findViewById(R.id.logout).performClick();
        // Logout removes the stored token, clears User.name, opens the login screen and finishes
        // the main screen.
        assertNull(prefs().getString("accessToken", null));
        assertNull(User.name);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpShowsItsText() {
        Activity main = mainScreen();
        main.findViewById(R.id.help).performClick();
        assertTrue(dialogText().contains("ヘルプ"));
    }
}
