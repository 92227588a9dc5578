package inprogress.foobot.startup;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that recognises a sequence of swipes. Codes: 0 left, 1 right, 2 up, 3 down.
 * Short touches are ignored; a wrong swipe after a started sequence reports an error and starts
 * over.
 */
public class Konami implements View.OnTouchListener {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int UP = 2;
    public static final int DOWN = 3;

    /**
     * In dp; turned into pixels on each touch end, e.g. density 2 gives 100 px.
     */
    private static final float MIN_SWIPE_DP = 50;

    /**
     * Must hold at least one swipe, each 0 to 3. It is copied, so later changes to the caller's
     * array have no effect.
     */
    private final int[] code;
    /**
     * Number of swipes matched so far; always below code.length between swipes.
     */
    private int position = 0;
    private float startX;
    private float startY;
    private OnKonamiCodeListener listener;

    public Konami(int[] code) {
        this.code = code.clone();
    }

    public void setOnKonamiCodeListener(OnKonamiCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float minDistance = MIN_SWIPE_DP * v.getResources().getDisplayMetrics().density;
                // Only the down and up points count; the path between them is ignored.
                int swipe = getSwipe(event.getX() - startX, event.getY() - startY, minDistance);
                if (swipe >= 0) {
                    onSwipe(swipe);
                }
                break;
        }
        // Consumes the gesture so the up event reaches this listener.
        return true;
    }

    private static int getSwipe(float dx, float dy, float minDistance) {
        if (Math.max(Math.abs(dx), Math.abs(dy)) < minDistance) {
            return -1;
        }
        // Equal |dx| and |dy| count as vertical, e.g. dx 80, dy -80 is UP.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? LEFT : RIGHT;
        }
        return dy < 0 ? UP : DOWN;
    }

    private void onSwipe(int swipe) {
        if (swipe == code[position]) {
            position++;
            // A full match starts over, so the sequence can be entered again.
            if (position == code.length) {
                position = 0;
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        } else {
            // A wrong first swipe is silent; onError only follows a partly entered sequence.
            boolean started = position > 0;
            // The wrong swipe may itself begin a new sequence.
            position = swipe == code[0] ? 1 : 0;
            if (started && listener != null) {
                listener.onError();
            }
        }
    }

    public interface OnKonamiCodeListener {
        void onSuccess();

        void onError();
    }
}
