package inprogress.foobot.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns touch events into swipes and double taps. It works from the down and move events alone,
 * so callers may keep the up events for clicks: a swipe is reported once per gesture, as soon as
 * the finger has gone far enough, in the direction of the longer of its two moves.
 */
public class SimpleGestureFilter {

    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /**
     * This is in dp. The constructor multiplies it by the display density, so on a density 2
     * screen a swipe needs 80 × 2 = 160 px.
     */
    private static final float SWIPE_MIN_DISTANCE_DP = 80;

    private final SimpleGestureListener listener;
    private final float swipeMinDistance;
    private final int doubleTapSlop;
    private float downX, downY;
    private long lastDownTime;
    private boolean swiped;

    public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
        this.listener = listener;
        swipeMinDistance = SWIPE_MIN_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
        doubleTapSlop = ViewConfiguration.get(activity).getScaledDoubleTapSlop();
    }

    /**
     * @return true when the event completed a swipe or a double tap
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The second tap must come within the double tap timeout of the last recorded
                // down, and within the scaled slop of that down on both axes. lastDownTime starts
                // at 0, so a first down never pairs.
                boolean doubleTap = event.getEventTime() - lastDownTime <= ViewConfiguration.getDoubleTapTimeout()
                        && Math.abs(event.getX() - downX) < doubleTapSlop && Math.abs(event.getY() - downY) < doubleTapSlop;
                downX = event.getX();
                downY = event.getY();
                // Every down starts a new gesture, which may report one more swipe.
                swiped = false;
                // A third tap starts a new pair instead of making a second double tap.
                lastDownTime = doubleTap ? 0 : event.getEventTime();
                if (doubleTap) {
                    listener.onDoubleTap();
                }
                return doubleTap;
            case MotionEvent.ACTION_MOVE:
                // Only one swipe is reported per gesture. Later moves are ignored until the next
                // down.
                if (swiped) {
                    return false;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Neither axis has moved far enough yet. The distance is measured from the down
                // point, not from the previous move.
                if (Math.max(Math.abs(dx), Math.abs(dy)) < swipeMinDistance) {
                    return false;
                }
                swiped = true;
                // A down that follows a swipe cannot pair with the swiped gesture's down as a
                // double tap.
                lastDownTime = 0;
                // Equal moves on both axes count as horizontal.
                if (Math.abs(dy) > Math.abs(dx)) {
                    listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
                } else {
                    listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
                }
                return true;
            // Up, cancel and pointer events return false so callers can still use them, for
            // example for clicks.
            default:
                return false;
        }
    }

    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }
}
