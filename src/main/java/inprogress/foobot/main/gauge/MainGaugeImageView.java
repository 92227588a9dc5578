/*
 * Image view that adds three custom drawable states, advanced, dangerous and active, so that a
 * state-list drawable can choose the segment's look. Each setter stores its flag and calls
 * refreshDrawableState only when the value changes. The platform then calls onCreateDrawableState
 * again, which merges in the state of every flag that is set.
 */
package inprogress.foobot.main.gauge;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import inprogress.foobot.R;
import inprogress.foobot.view.DangerousStyleable;

public class MainGaugeImageView extends ImageView implements DangerousStyleable {
    /**
     * State to define that the gauge is in advanced mode
     */
    private static final int[] STATE_ADVANCED = new int[]{R.attr.state_advanced};

    /**
     * State to define that the gauge display value considered dangerous
     */
    private static final int[] STATE_DANGEROUS = new int[]{R.attr.state_is_dangerous};

    /**
     * State to define that zone is active
     */
    private static final int[] STATE_ACTIVE = new int[]{R.attr.state_active};

    private boolean advancedMode = false;
    private boolean isDangerous = false;
    private boolean isActive = false;

    public MainGaugeImageView (final Context context) {
        super (context);
    }

    public MainGaugeImageView (final Context context, final AttributeSet attrs) {
        super (context, attrs);
    }

    public MainGaugeImageView (final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MainGaugeImageView (final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super (context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // Three extra slots are reserved because mergeDrawableStates writes into this array, and
        // all three states may need to be added at once.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

        // The order of merging does not matter; each flag contributes its state on its own.
        if (advancedMode) {
            mergeDrawableStates(drawableState, STATE_ADVANCED);
        }

        if (isDangerous) {
            mergeDrawableStates(drawableState, STATE_DANGEROUS);
        }

        if (isActive) {
            mergeDrawableStates(drawableState, STATE_ACTIVE);
        }

        return drawableState;
    }

    /**
     * Calling this with the current value does nothing, which avoids needless state rebuilds.
     */
    public void setAdvancedMode(final boolean advanced) {
        if (this.advancedMode != advanced) {
            this.advancedMode = advanced;
            refreshDrawableState();
        }
    }

    /**
     * MainGauge calls this for every segment on each update, and only the segment whose value
     * changes gets refreshed.
     */
    public void setActive(final boolean active) {
        if (this.isActive != active) {
            this.isActive = active;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(final boolean dangerous) {
        if (this.isDangerous != dangerous) {
            this.isDangerous = dangerous;
            refreshDrawableState();
        }
    }

}
