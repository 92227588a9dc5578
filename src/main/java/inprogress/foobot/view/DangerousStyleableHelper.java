package inprogress.foobot.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import inprogress.foobot.R;

/**
 * Applies the dangerous state to every DangerousStyleable view of a tree.
 */
public final class DangerousStyleableHelper {

    /**
     * Drawable state merged by the dangerous views, for selectors using app:state_is_dangerous.
     */
    static final int[] STATE_IS_DANGEROUS = {R.attr.state_is_dangerous};

    private DangerousStyleableHelper() {
    }

    /**
     * Styles the whole content view of the activity; call it after setContentView.
     */
    public static void updateActivityDangerousStyle(Activity activity, boolean dangerous) {
        // Before setContentView the content view has no children, so nothing would be styled.
        updateViewDangerousStyleRecursive(activity.findViewById(android.R.id.content), dangerous);
    }

    public static void updateViewDangerousStyleRecursive(View view, boolean dangerous) {
        // A view that is both styleable and a group gets styled, and so do its children. A null
        // view is skipped.
        if (view instanceof DangerousStyleable) {
            ((DangerousStyleable) view).setDangerous(dangerous);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first; views added later are not styled until this is run again.
            for (int i = 0; i < group.getChildCount(); i++) {
                updateViewDangerousStyleRecursive(group.getChildAt(i), dangerous);
            }
        }
    }
}
