/*
 * A TextView with a dangerous look: the flag from setDangerous is merged into the drawable state
 * as state_is_dangerous, so color or background selectors using that attribute switch between the
 * safe and dangerous variants.
 */
package inprogress.foobot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with a dangerous drawable state, for selectors using app:state_is_dangerous.
 */
public class TextViewDangerous extends TextView implements DangerousStyleable {

    private boolean dangerous;

    public TextViewDangerous(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (dangerous) {
            mergeDrawableStates(drawableState, DangerousStyleableHelper.STATE_IS_DANGEROUS);
        }
        return drawableState;
    }

    @Override
    public boolean isDangerous() {
        return dangerous;
    }

    @Override
    public void setDangerous(boolean dangerous) {
        if (this.dangerous != dangerous) {
            // The flag is stored before the refresh, since the refresh calls
            // onCreateDrawableState, which reads it.
            this.dangerous = dangerous;
            refreshDrawableState();
        }
    }
}
