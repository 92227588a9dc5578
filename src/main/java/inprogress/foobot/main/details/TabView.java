/*
 * A single tab that inflates its own layout into itself, stacked vertically and centred, with a
 * minimum width read from a dimension resource. In XML, its title and the selected state of its
 * indicator come from styled attributes. When built in code, as TabBar does, the title is set
 * later through setTitle.
 */
package inprogress.foobot.main.details;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import inprogress.foobot.R;

public class TabView extends LinearLayout {

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // When attrs is null, as with the one-argument constructor, no attributes are found, and
        // the title stays empty and the indicator unselected.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabView);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_details_tab, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        setMinimumWidth((int)getContext().getResources().getDimension(R.dimen.details_indicator_width));

        String title = "";
        boolean selected = false;

        // Only attributes that are actually set are visited, so absent ones keep the defaults
        // above.
        for(int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.TabView_android_title:
                    title = a.getString(attr);
                    break;
                case R.styleable.TabView_tabSelected:
                    selected = a.getBoolean(attr, false);
                    break;
            }
        }
        // The TypedArray is recycled once every value has been read out of it, and must not be
        // used after this.
        a.recycle();

        TextView titleTextView = findViewById(R.id.details_tab_title_text_view);
        titleTextView.setText(title);

        View tabIndicator = findViewById(R.id.details_tab_indicator);
        // The XML selected flag applies to the indicator child only, not to the tab itself.
        tabIndicator.setSelected(selected);
    }

    /**
     * The title view is looked up on each call rather than cached in a field.
     */
    public CharSequence getTitle() {
        TextView titleTextView = findViewById(R.id.details_tab_title_text_view);
        return titleTextView.getText();
    }

    public void setTitle(CharSequence title) {
        TextView titleTextView = findViewById(R.id.details_tab_title_text_view);
        titleTextView.setText(title);
    }
}
