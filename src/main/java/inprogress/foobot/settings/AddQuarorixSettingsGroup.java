/*
 * Settings entry that does not expand. Tapping it only forwards the tap to an optional listener
 * that handles adding a device.
 */
package inprogress.foobot.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import inprogress.foobot.R;

public class AddQuarorixSettingsGroup extends SettingsGroup {

    private final OnAddQuarorixClickListener listener;

    public AddQuarorixSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, OnAddQuarorixClickListener listener) {
        super(layoutInflater, context, isDangerous);
        this.listener = listener;
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.add_a_quarorix);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_add_quarorix;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public View getChildView() {
        // Returns no child view, which matches isExpandable returning false.
        return null;
    }

    @Override
    public boolean onGroupItemClick() {
        // With no listener set, a tap does nothing; the method returns false either way.
        if(listener != null) {
            this.listener.onAddQuarorixClick();
        }
        return false;
    }

    public interface OnAddQuarorixClickListener {
        void onAddQuarorixClick();
    }

}
