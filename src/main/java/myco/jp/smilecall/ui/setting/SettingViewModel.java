/*
 * Holds the login form's ID and password for the setting screen, with the ID filled in from
 * User.name.
 */
package myco.jp.smilecall.ui.setting;

import android.arch.lifecycle.ViewModel;

import myco.jp.smilecall.pref.User;

/** 設定画面 ViewModel */
public class SettingViewModel extends ViewModel {
    public String id = "";
    public String pass = "";

    public void load() {
        // Leaves id null when no name is stored.
        id = User.name;
    }

    public void save(Boolean b, String accToken) {
        User.name = id;
        User.accessToken = accToken;
    }
}
