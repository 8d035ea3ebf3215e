package myco.jp.smilecall;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the manifest's launcher activity, as a device would, prints
 * what the screen shows and saves a screenshot as target/start.png. -Dsteps="..." plays a user's
 * steps (see Player) and prints the screen after them. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Player.allowPermissions();
        Player player = new Player();
        player.show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        player.print(player.current.getClass().getSimpleName());
        player.play(System.getProperty("steps", ""));
        player.print(player.current.getClass().getSimpleName());
        Screen.save(player.current, "start");
    }
}
