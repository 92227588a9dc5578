/*
 * Builds the expandable Legal entry of the settings list. Label and icon come from resources.
 * getChildView inflates the legal layout once and caches it, sending taps on its terms-of-service,
 * license and information rows to the matching Listener method before applying the dangerous
 * styling.
 */
package inprogress.foobot.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import inprogress.foobot.R;
import inprogress.foobot.view.DangerousStyleableHelper;

public class LegalSettingsGroup extends SettingsGroup {

    private View viewConstructed;
    /**
     * May be null; each click handler checks it when the tap happens, so a missing listener turns
     * taps into no-ops.
     */
    private Listener listener;

    public LegalSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, Listener listener) {
        super(layoutInflater, context, isDangerous);
        this.listener = listener;
    }

    @Override
    public String getLabel() {
        return this.context.getString(R.string.legal);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_legal;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public View getChildView() {
        // Only the first call inflates and wires the view. Later calls return the cached instance,
        // so handlers are never attached twice.
        if(this.viewConstructed == null) {
            // Construct the view
            this.viewConstructed = layoutInflater.inflate(R.layout.settings_group_legal, null);
            // The three row ids must exist in the layout, or the setOnClickListener call that
            // follows throws a NullPointerException.
            View tos = this.viewConstructed.findViewById(R.id.settings_legal_tos);
            tos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(LegalSettingsGroup.this.listener != null) {
                        LegalSettingsGroup.this.listener.onTermsOfServiceClick();
                    }
                }
            });
            View license = this.viewConstructed.findViewById(R.id.settings_legal_license);
            license.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(LegalSettingsGroup.this.listener != null) {
                        LegalSettingsGroup.this.listener.onLicenseClick();
                    }
                }
            });
            View information = this.viewConstructed.findViewById(R.id.settings_legal_information);
            information.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(LegalSettingsGroup.this.listener != null) {
                        LegalSettingsGroup.this.listener.onInformationClick();
                    }
                }
            });
            // dangerous style if needed
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(this.viewConstructed, this.isDangerous);
            // end dangerous style
        }
        return this.viewConstructed;
    }

    public interface Listener {
        public void onTermsOfServiceClick();
        public void onLicenseClick();
        public void onInformationClick();
    }
}
