/*
 * At startup, keeps the application context in a static field and copies the saved device token,
 * access token and device ID from the default shared preferences into static state. Static helpers
 * read that state later.
 */
package myco.jp.smilecall;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import myco.jp.smilecall.pref.User;

public class SmileCallApplication extends Application {
    private static Context context;
    private static String deviceToken;
    private static boolean triedGetToken;

    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // getVersionName depends on this context, so it works only after onCreate has run.
        context = getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A missing device token becomes an empty string, while a missing accessToken or deviceId
        // becomes null.
        deviceToken = prefs.getString("deviceToken", "");
        triedGetToken = true;


        User.accessToken = prefs.getString("accessToken", null);
        User.name = prefs.getString("deviceId", null);
    }

    public static String getVersionName() {
        PackageManager manager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, the stack trace is printed and an empty string is returned.
        return versionName;
    }

    public static String getDeviceToken(){
        while (!triedGetToken){
            continue;
        }
        return deviceToken;
    }


}
