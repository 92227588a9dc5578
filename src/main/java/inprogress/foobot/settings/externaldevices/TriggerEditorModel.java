/*
 * Links each NotificationThreshold (VOC, PM, CO2) to the view ids of its row: a seek bar, a value
 * text view and a toggle button. It also holds the string resource used to format that row's
 * value. getForNotificationThreshold maps a threshold back to its row constant. A threshold value
 * with no row returns null.
 */
package inprogress.foobot.settings.externaldevices;

import android.support.annotation.IdRes;
import android.support.annotation.StringRes;

import inprogress.foobot.R;
import inprogress.foobot.settings.externaldevices.model.NotificationThreshold;

public enum TriggerEditorModel {
    VOC(NotificationThreshold.VOC, R.id.voc_trigger_seek_bar, R.id.voc_trigger_value, R.id.voc_trigger_toggle_button, R.string.nest_voc_trigger_value),
    PM(NotificationThreshold.PM, R.id.pm_trigger_seek_bar,R.id.pm_trigger_value, R.id.pm_trigger_toggle_button, R.string.nest_pm_trigger_value),
    CO2(NotificationThreshold.CO2, R.id.co2_trigger_seek_bar, R.id.co2_trigger_value, R.id.co2_trigger_toggle_button, R.string.nest_co2_trigger_value);

    @IdRes
    public final int seekBarId;
    @IdRes
    public final int textViewId;
    @IdRes
    public final int toggleButtonId;
    @StringRes
    public final int valueFormat;

    public final NotificationThreshold notificationThreshold;

    TriggerEditorModel(NotificationThreshold notificationThreshold, @IdRes int seekBarId, @IdRes int textViewId, @IdRes int toggleButtonId, @StringRes int valueFormat){
        this.notificationThreshold = notificationThreshold;
        this.seekBarId = seekBarId;
        this.textViewId = textViewId;
        this.toggleButtonId = toggleButtonId;
        this.valueFormat = valueFormat;
    }

    /**
     * Switching on a null argument throws NullPointerException. The default branch returns null,
     * so callers must handle a threshold that has no row.
     */
    public static TriggerEditorModel getForNotificationThreshold(NotificationThreshold notificationThreshold) {
        switch (notificationThreshold){
            case VOC: return VOC;

            case PM: return PM;

            case CO2: return CO2;

            default: return null;
        }
    }
}
