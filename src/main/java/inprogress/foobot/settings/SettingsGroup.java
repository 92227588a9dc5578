/*
 * Base for one section of the settings list: each subclass supplies the row's label, icon, whether
 * it expands and the view shown beneath it. By default a click on the row is not consumed, so the
 * list expands or collapses it.
 */
package inprogress.foobot.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class SettingsGroup {

    protected final LayoutInflater layoutInflater;
    protected final Context context;
    protected boolean isDangerous;

    public SettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous) {
        this.layoutInflater = layoutInflater;
        this.context = context;
        this.isDangerous = isDangerous;
    }

    public abstract String getLabel();

    public abstract int getIcon();

    public abstract boolean isExpandable();

    public abstract View getChildView();

    public boolean onGroupItemClick() {
        return false;
    }

}
