// Stand-in for com.google.android.gms.maps.StreetViewPanoramaView: the real street view needs the
// Google Play services app, which does not run here. A view that draws a plain grey background and
// hands its StreetViewPanorama to getStreetViewPanoramaAsync callers on the main looper and passes
// it the touches it gets (see StreetViewPanorama.onTouch). The lifecycle calls have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class StreetViewPanoramaView extends FrameLayout {
    private static final int BACKGROUND = 0xFF9E9E9E;

    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public StreetViewPanoramaView(Context context) {
        this(context, null);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(BACKGROUND);
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(panorama));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return panorama.onTouch(event, getWidth());
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }
}
