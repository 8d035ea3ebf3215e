package myco.jp.smilecall.ui.main;

import myco.jp.smilecall.R;
import myco.jp.smilecall.ui.base.BaseActivity;

/**
 * Main screen: the services the logged-in device may call.
 */
public class MainActivity extends BaseActivity {
    @Override
    public Integer layout() {
        return R.layout.activity_main;
    }

    @Override
    public void init() {
        getSupportFragmentManager().beginTransaction().add(R.id.container, MainFragment.newInstance()).commit();
    }
}
