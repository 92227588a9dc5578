/*
 * A CompoundButton whose clicks toggle its checked state only while autocheck is on, with an extra
 * drawable state marking dangerous mode. Turning autocheck off lets other code decide the checked
 * state through setChecked while clicks still reach the view.
 */
package inprogress.foobot.charts.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import inprogress.foobot.R;

public class TagToggleButton extends CompoundButton implements View.OnClickListener {

    private static final int[] STATE_IS_DANGEROUS = {R.attr.state_is_dangerous};

    private Context context;
    private boolean autocheck;
    private boolean dangerous;

    public TagToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        autocheck = true;
        this.dangerous = false;

        // Setting a click listener also makes the view clickable, so it receives clicks even
        // though the handler does nothing.
        setOnClickListener(this);
    }

    /**
     * CompoundButton routes clicks through toggle(), so skipping super.toggle() freezes the
     * checked state on click; setChecked still changes it directly.
     */
    @Override
    public void toggle() {
        if (autocheck) {
            super.toggle();
        }
    }

    @Override
    public void onClick(View view) {
    }

    public void setAutocheck(boolean autocheck) {
        this.autocheck = autocheck;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one slot for the dangerous state, the only custom state merged here.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isDangerous()) {
            mergeDrawableStates(drawableState, STATE_IS_DANGEROUS);
        }

        return drawableState;
    }

    public boolean isDangerous() {
        return dangerous;
    }

    public void setDangerous(boolean dangerous) {
        this.dangerous = dangerous;
        refreshDrawableState();
    }

    public boolean isAutocheck() {
        return autocheck;
    }

}
