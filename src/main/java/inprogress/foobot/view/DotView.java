package inprogress.foobot.view;

import android.content.Context;
import android.widget.TextView;

/**
 * Page indicator dot: its look comes from a state_selected background and a text appearance.
 */
public class DotView extends TextView {

    /**
     * There is no (Context, AttributeSet) constructor, so this view can only be created in code,
     * not inflated from XML.
     */
    public DotView(Context context) {
        super(context);
    }
}
