/*
 * Starts the app the way the launcher does and checks where it goes. launch runs the application's
 * onCreate, resolves the launcher intent, requires it to name SettingActivity and builds that
 * screen. That screen then either shows the login form or, when deviceId and accessToken are
 * stored, starts MainActivity.
 */
package myco.jp.smilecall;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import myco.jp.smilecall.ui.main.MainActivity;
import myco.jp.smilecall.ui.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The app opens on the login screen, or goes on to the main screen with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Activity launch() throws Exception {
        SmileCallApplication app = (SmileCallApplication) RuntimeEnvironment.getApplication();
        // Called by hand before the launcher intent is looked up.
        app.onCreate();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void opensOnLoginScreen() throws Exception {
        Activity activity = launch();
        EditText id = activity.findViewById(R.id.id);
        EditText pass = activity.findViewById(R.id.pass);
        Button login = activity.findViewById(R.id.save);
        assertNotNull(id);
        assertNotNull(pass);
        assertNotNull(login);
        // With no stored login, no other activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedLoginGoesOnToMainScreen() throws Exception {
        // commit writes the values at once, so SettingActivity sees both keys when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("deviceId", "device1").putString("accessToken", "token").commit();
        Activity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
