// Stand-in for icepick.Icepick: the Icepick library saves and restores the fields a class marks
// with @State. No field in this project carries @State, so there is nothing to save and this call
// does nothing.
package icepick;

import android.os.Bundle;

public final class Icepick {
    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
    }
}
