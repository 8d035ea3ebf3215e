/*
 * Base activity whose onCreate sets the content view from layout() and then calls init(), so
 * subclasses can look up views inside init.
 */
package myco.jp.smilecall.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    public abstract Integer layout();
    public abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());

        init();
    }

}
