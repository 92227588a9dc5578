/*
 * Builds the expandable Language entry of the settings list. The label shows the display name of
 * the current language code. The child view is a RadioGroup with one button per entry of
 * I18N.supportedLangs, built once and cached. Checking a button reports that button's language key
 * to the OnLanguageChangeListener.
 */
package inprogress.foobot.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import inprogress.foobot.R;
import inprogress.foobot.helpers.I18N;
import inprogress.foobot.view.DangerousStyleableHelper;

import java.util.Map;

public class LanguageSettingsGroup extends SettingsGroup implements RadioGroup.OnCheckedChangeListener {

    private View viewConstructed;
    private final SettingsAdapter adapter;
    private final OnLanguageChangeListener listener;
    private final String lang;

    public LanguageSettingsGroup(SettingsAdapter adapter, LayoutInflater layoutInflater, Context context, boolean isDangerous, OnLanguageChangeListener listener, String lang) {
        super(layoutInflater, context, isDangerous);
        this.adapter = adapter;
        this.listener = listener;
        this.lang = lang;
    }

    @Override
    public String getLabel() {
        // Looks up the display name for the stored code and inserts it into the localized label
        // format.
        String currentLang = I18N.supportedLangs.get(lang);
        return String.format(context.getString(R.string.language), currentLang);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_language;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public View getChildView() {
        if(this.viewConstructed == null) {
            // Construct the view
            RadioGroup group = (RadioGroup) this.layoutInflater.inflate(R.layout.settings_group_language, null);
            // Add the language list
            int langIdx = 0;
            // Buttons follow the map's iteration order. Each button's tag holds the key and its
            // text holds the display name, and only the entry whose key equals lang starts
            // checked.
            for(Map.Entry<String, String> langEntry : I18N.supportedLangs.entrySet()) {
                RadioButton item = (RadioButton) this.layoutInflater.inflate(R.layout.settings_group_language_item, null);
                if(langEntry.getKey().equals(this.lang)) {
                    item.setChecked(true);
                }
                item.setText(langEntry.getValue());
                item.setTag(langEntry.getKey());
                // Ids run 0, 1, 2… in iteration order. With three languages the buttons get ids 0
                // to 2, and onCheckedChanged maps an id back to its button with findViewById.
                item.setId(langIdx++);
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
                item.setLayoutParams(lp);
                group.addView(item);
            }
            // The listener is attached after all buttons are added, so the initially checked
            // language does not fire onLanguageChange.
            group.setOnCheckedChangeListener(this);

            this.viewConstructed = group;
            // dangerous style if needed
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(viewConstructed, this.isDangerous);
            // end dangerous style
        }
        return this.viewConstructed;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // A negative id means nothing is checked, as RadioGroup reports -1 when cleared, so no
        // button is looked up.
        if(this.listener != null && id >= 0) {
            View rb = group.findViewById(id);
            String languageId = (String) rb.getTag();
            this.listener.onLanguageChange(languageId);
        }
    }

    public interface OnLanguageChangeListener {
        public void onLanguageChange(String lang);
    }
}
