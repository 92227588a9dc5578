/*
 * Settings section that lets the user pick a temperature unit from a set of radio buttons and
 * reports each pick to a listener. The radio group is built lazily on the first request and cached
 * for later calls.
 */
package inprogress.foobot.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import inprogress.foobot.R;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.view.DangerousStyleableHelper;

public class TemperatureSettingsGroup extends SettingsGroup implements RadioGroup.OnCheckedChangeListener {

    private final OnTemperatureChangeListener listener;

    private View view;

    private final TemperatureUnit temperatureUnit;

    public TemperatureSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous,
                                    OnTemperatureChangeListener listener, TemperatureUnit temperatureUnit) {
        super(layoutInflater, context, isDangerous);
        this.listener = listener;
        this.temperatureUnit = temperatureUnit;
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.temperature_setting);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_temperature;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public View getChildView() {
        // Built once and then reused, so the current choice stays checked when the list redraws
        // the child.
        if (view == null) {
            RadioGroup radioGroup = (RadioGroup) layoutInflater.inflate(R.layout.settings_group_temperature, null);

            int i = 0;
            for (TemperatureUnit temperatureUnit : TemperatureUnit.values()) {
                RadioButton item = (RadioButton) layoutInflater.inflate(R.layout.settings_group_temperature_item, null);
                if (temperatureUnit == this.temperatureUnit) {
                    item.setChecked(true);
                }
                item.setText(temperatureUnit.getAbbreviationId());
                item.setTag(temperatureUnit);
                // Each button's id is its index in TemperatureUnit.values(), starting at 0; for
                // example, the third unit gets id 2. The tag carries the unit itself, and
                // onCheckedChanged reads it back.
                item.setId(i);
                item.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
                radioGroup.addView(item);
                i += 1;
            }
            // The listener is attached after the buttons are added, so adding the pre-checked unit
            // does not report a change.
            radioGroup.setOnCheckedChangeListener(this);
            view = radioGroup;

            DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
        }
        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A negative id, which RadioGroup reports when its check is cleared, is ignored, and so is
        // the case of no listener.
        if (listener != null && checkedId >= 0) {
            View checkedTemperatureUnitButton = group.findViewById(checkedId);
            TemperatureUnit temperatureUnit = (TemperatureUnit) checkedTemperatureUnitButton.getTag();

            listener.onTemperatureChange(temperatureUnit);
        }
    }

    public interface OnTemperatureChangeListener {
        void onTemperatureChange(TemperatureUnit temperatureUnit);
    }
}
