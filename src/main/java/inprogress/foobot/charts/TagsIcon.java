/*
 * An ImageView that adds up to four custom drawable states so a state-list drawable can pick its
 * image. Three states come from the parent BarItem (has tags, tags synchronized, exceed), and one
 * comes from this view's own dangerous flag. setDangerous rebuilds the state, and startRotation
 * spins the icon on a hardware layer.
 */
package inprogress.foobot.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import inprogress.foobot.R;

public class TagsIcon extends ImageView {

    private static final int[] STATE_EXCEED = {R.attr.state_exceed};
    private static final int[] STATE_HAS_TAGS = {R.attr.state_has_tags};
    private static final int[] STATE_TAGS_SYNCHRONIZED = {R.attr.state_tags_synchronized};
    private static final int[] STATE_IS_DANGEROUS = {R.attr.state_is_dangerous};
    private boolean dangerous;

    public TagsIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The cast requires the icon to be placed directly inside a BarItem; the parent is null
        // while the view is detached, which the check below handles.
        BarItem barItem = (BarItem) getParent();
        // Reserves four extra slots, one for each custom state that may be merged below, because
        // mergeDrawableStates writes into this array's spare room.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 4);

        if (barItem != null) {
            if (barItem.hasTags()) {
                mergeDrawableStates(drawableState, STATE_HAS_TAGS);
            }

            if (barItem.areTagsSynchronized()) {
                mergeDrawableStates(drawableState, STATE_TAGS_SYNCHRONIZED);
            }

            if (barItem.isExceed()) {
                mergeDrawableStates(drawableState, STATE_EXCEED);
            }
        }

        if (isDangerous()) {
            mergeDrawableStates(drawableState, STATE_IS_DANGEROUS);
        }

        return drawableState;
    }

    public void setDangerous(boolean dangerous) {
        this.dangerous = dangerous;
        // Makes the framework call onCreateDrawableState again so the drawable reflects the new
        // flag.
        refreshDrawableState();
    }

    public void startRotation() {
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation_tags_icon);

        // Renders the view into a hardware layer so each rotation frame redraws a cached texture
        // instead of the drawable.
        setLayerType(ImageView.LAYER_TYPE_HARDWARE, null);
        startAnimation(rotation);
    }

    public boolean isDangerous() {
        return dangerous;
    }

}
