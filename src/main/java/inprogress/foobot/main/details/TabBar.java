/*
 * Builds a row of TabViews, one per TabCategory, with equal layout weights, and tags each tab with
 * its category. A click reports the tab's position and category to the optional listener, then
 * marks only the clicked tab as selected. Calling setSelected on a tab is passed down to its
 * children by the framework, which includes the tab's indicator.
 */
package inprogress.foobot.main.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class TabBar extends LinearLayout implements View.OnClickListener {

    private OnTabSelectedListener onTabSelectedListener;

    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes existing tabs first, so repeated calls rebuild the row. A selectedIndex outside the
     * list leaves no tab selected.
     */
    public void setTabs(List<TabCategory> tabs, int selectedIndex) {
        removeAllViews();

        int i = 0;
        for(TabCategory tabCategory : tabs) {
            TabView tabView = new TabView(getContext());
            // A weight of 1 on every tab makes them share the bar's width equally.
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1.0f);
            tabView.setLayoutParams(params);
            tabView.setTitle(getContext().getString(tabCategory.getTitleResource()));
            if(i == selectedIndex) {
                tabView.setSelected(true);
            }

            tabView.setTag(tabCategory);
            addView(tabView);
            tabView.setOnClickListener(this);
            i++;
        }
    }

    /**
     * Sets the selection state of every child, so exactly one tab is selected, or none if tabIndex
     * is out of range.
     */
    public void selectTab(int tabIndex) {
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == tabIndex);
        }
    }

    @Override
    public void onClick(View view) {
        // The listener is notified before the selection changes. The index is the child's position
        // and the category is read back from its tag. Selection still updates when no listener is
        // set.
        if(view instanceof TabView) {
            int tabIndex = indexOfChild(view);
            if(onTabSelectedListener != null) {
                TabCategory category = (TabCategory)view.getTag();
                onTabSelectedListener.onTabSelected(tabIndex, category);
            }
            selectTab(tabIndex);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int tabIndex, TabCategory category);
    }
}
