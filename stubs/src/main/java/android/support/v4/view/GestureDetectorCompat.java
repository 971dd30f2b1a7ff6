/* Stand-in for the Android support library's GestureDetectorCompat (android.support.v4): only the members this project uses. */
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Hands touch events to a framework {@link GestureDetector}, which calls the listener. */
public final class GestureDetectorCompat {

    private final GestureDetector detector;

    public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
        this.detector = new GestureDetector(context, listener);
    }

    /** Returns whether the listener consumed the event. */
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
