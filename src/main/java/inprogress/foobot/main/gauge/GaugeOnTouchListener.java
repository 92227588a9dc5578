/*
 * Turns touch-downs on the main and rounded gauges into GaugeZone values and passes them to one
 * optional listener, then performs a click on the view that was hit. A RoundedGauge touch stores
 * its zone, and a later MainGauge miss uses that stored zone to decide whether to report NONE. The
 * listener returns false, so it never consumes the event.
 */
package inprogress.foobot.main.gauge;

import android.view.MotionEvent;
import android.view.View;

public class GaugeOnTouchListener implements View.OnTouchListener {
    public interface OnZoneSelectedListener {
        void onZoneSelected(GaugeZone zone);
    }

    private OnZoneSelectedListener listener;

    /**
     * This stays null until the first RoundedGauge touch, so a MainGauge miss before then reports
     * nothing, because null is not NONE.
     */
    private GaugeZone lastRoundedGaugeZone;

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (view instanceof MainGauge) { // Handle MainGauge clicks
                final MainGauge mainGauge = (MainGauge) view;
                final GaugeZone zone = mainGauge.getZoneFromCoords(event.getX(), event.getY());
                if (zone != GaugeZone.NONE) {
                    if (this.listener != null) {
                        this.listener.onZoneSelected(zone);
                    }
                    mainGauge.performClick();
                } else if (lastRoundedGaugeZone == GaugeZone.NONE) {  // If click is not in the gauge nor in the rounded gauge: then dispatch a NONE to the listener, so that default label is shown, if needed.
                    if (this.listener != null) {
                        this.listener.onZoneSelected(zone);
                    }
                }
            } else if (view instanceof RoundedGauge){
                final RoundedGauge roundedGauge = (RoundedGauge) view;
                final GaugeZone zone = roundedGauge.getZoneFromCoords(event.getX(), event.getY());

                // Recorded even on a miss, so the next MainGauge miss can see that both gauges
                // were missed.
                lastRoundedGaugeZone = zone;

                if (zone != GaugeZone.NONE) {
                    if (this.listener != null) {
                        this.listener.onZoneSelected(zone);
                    }
                    roundedGauge.performClick();
                }
            }
        }
        // Not consuming the event lets the view's own touch handling still run.
        return false;
    }

    public void setListener(final OnZoneSelectedListener listener) {
        this.listener = listener;
    }
}
