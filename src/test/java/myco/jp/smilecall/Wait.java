package myco.jp.smilecall;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the main looper in step with real time until a condition holds, as a device would; and as a
 * device ends the app when any thread dies with an exception, the wait then fails with it.
 */
public final class Wait {
    private static volatile Throwable died;

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (died == null) died = e;
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
    }

    private Wait() {}

    public static boolean until(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (died != null) throw new AssertionError("a thread died", died);
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }
}
