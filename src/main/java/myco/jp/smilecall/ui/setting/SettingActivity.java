/*
 * Login entry screen: when User.name already holds a non-empty name, it opens MainActivity and
 * finishes itself. Otherwise it shows its layout, and init adds a SettingFragment into
 * R.id.container.
 */
package myco.jp.smilecall.ui.setting;

import android.content.Intent;
import android.os.Bundle;

import myco.jp.smilecall.R;
import myco.jp.smilecall.pref.User;
import myco.jp.smilecall.ui.base.BaseActivity;
import myco.jp.smilecall.ui.main.MainActivity;

import org.apache.commons.lang3.StringUtils;

public class SettingActivity extends BaseActivity {
    @Override
    public Integer layout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored name starts the main screen in place of this one.
        if (User.name != null && !StringUtils.isEmpty(User.name)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(layout());
    }

    @Override
    public void init() {
        startMainFragment();
    }

    public void startMainFragment() {
        // Uses add rather than replace, so each call puts one more SettingFragment into the
        // container.
        getSupportFragmentManager().beginTransaction().add(R.id.container, SettingFragment.newInstance()).commit();
    }
}
