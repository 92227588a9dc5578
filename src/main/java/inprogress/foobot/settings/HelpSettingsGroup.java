/*
 * Builds the expandable Help entry of the settings list. Its label and icon come from app
 * resources. getChildView inflates the help layout on first use, routes taps on the contact-us and
 * Q&A rows to the Listener given at construction, and hands out that same cached view on later
 * calls.
 */
package inprogress.foobot.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import inprogress.foobot.R;
import inprogress.foobot.view.DangerousStyleableHelper;

public class HelpSettingsGroup extends SettingsGroup {

    private View viewConstructed;
    /**
     * May be null; taps are then ignored, because each click handler checks it at click time
     * rather than at construction.
     */
    private Listener listener;

    public HelpSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, Listener listener) {
        super(layoutInflater, context, isDangerous);
        this.listener = listener;
    }

    @Override
    public String getLabel() {
        return this.context.getString(R.string.help);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_help;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public View getChildView() {
        // The view is built only on the first call. Every later call returns the same instance, so
        // the click listeners and the dangerous styling are applied once.
        if(this.viewConstructed == null) {
            // Construct the view
            this.viewConstructed = layoutInflater.inflate(R.layout.settings_group_help, null);
            // The layout must contain both ids; if findViewById returns null, setOnClickListener
            // throws a NullPointerException.
            View contactUs = this.viewConstructed.findViewById(R.id.settings_help_contact_us);
            contactUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(HelpSettingsGroup.this.listener != null) {
                        HelpSettingsGroup.this.listener.onContactUsClick();
                    }
                }
            });
            View qa = this.viewConstructed.findViewById(R.id.settings_help_qa);
            qa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(HelpSettingsGroup.this.listener != null) {
                        HelpSettingsGroup.this.listener.onQAClick();
                    }
                }
            });
            // dangerous style if needed
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(viewConstructed, this.isDangerous);
            // end dangerous style
        }
        return this.viewConstructed;
    }

    public interface Listener {
        public void onContactUsClick();
        public void onQAClick();
    }
}
