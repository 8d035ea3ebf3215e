// Stand-in for com.google.android.gms.maps.MapsInitializer: the Google Maps library needs the
// Google Play services app, which does not run here. The stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
