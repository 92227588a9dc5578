/*
 * Lets the user turn individual notification flags on or off and sends the edited flag map back to
 * the caller. The map arrives as a serializable intent extra, or from saved state after
 * recreation, and is edited in place as toggle buttons change. Each per-flag toggle carries a
 * NotificationFlagEditor as its tag, which links the button to its key in the map. A separate
 * master toggle mirrors whether every flag is on and can switch them all at once. The data must be
 * loaded before the toggles are built, because building them reads the map.
 */
package inprogress.foobot.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.view.DangerousStyleableHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationsSettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = NotificationsSettingsActivity.class.getSimpleName();
    /**
     * The key for the Intent extra that should contain the notifications flags
     */
    public static final String EXTRA_NOTIFICATIONS_FLAGS = "NOTIFICATIONS_FLAGS";
    /**
     * The result code set when the notifications flags were changed.
     */
    public static final int RC_NOTIFICATIONS_FLAGS_CHANGED = 1;
    private static final String STATE_NOTIFICATIONS_FLAGS = EXTRA_NOTIFICATIONS_FLAGS;
    private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";
    private List<NotificationFlagEditor> notificationFlagEditors;
    private PreCheckToggleButton allNotificationsToggleButton;
    private HashMap<String, Boolean> notificationsFlags;
    private boolean isDangerous;
    protected Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_notifications_settings);

        // A fresh start reads the caller's flags, while a recreation restores the edited copy, so
        // edits survive a configuration change. somethingChanged still compares against the
        // original intent extra.
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        initBackButton();
        initNotificationsToggleButtons();
        DangerousStyleableHelper.updateActivityDangerousStyle(this, isDangerous);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        notificationsFlags = (HashMap<String, Boolean>) bundle.getSerializable(EXTRA_NOTIFICATIONS_FLAGS);
        // The dangerous-style flag is read from the intent under the same key used for saved
        // state, and defaults to false.
        isDangerous = bundle.getBoolean(STATE_IS_DANGEROUS, false);
    }

    private void restoreData(Bundle savedInstanceState) {
        notificationsFlags = (HashMap<String, Boolean>) savedInstanceState.getSerializable(STATE_NOTIFICATIONS_FLAGS);
        isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS, false);
    }

    private void initBackButton() {
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so that the on-screen back button also returns
                // changed flags.
                onBackPressed();
            }
        });
    }

    private void initNotificationsToggleButtons() {
        notificationFlagEditors = new ArrayList<NotificationFlagEditor>();
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.pollution_event_toggle_button, "poleventflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.pollution_peak_toggle_button, "poluflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.voc_toggle_button, "vocflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.co2_toggle_button, "co2flag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.particles_toggle_button, "pmflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.temperature_peak_toggle_button, "tmpflag"));
        notificationFlagEditors.add(new NotificationFlagEditor(R.id.humidity_toggle_button, "humflag"));

        for (NotificationFlagEditor editor : notificationFlagEditors) {
            PreCheckToggleButton toggleButton = (PreCheckToggleButton) findViewById(editor.getToggleButtonId());
            editor.setToggleButton(toggleButton);
            // The checked state is set before the listener is attached, so filling in the initial
            // values neither triggers onCheckedChanged nor writes back into the map.
            toggleButton.setChecked(editor.getFlagValue(notificationsFlags));
            toggleButton.setTag(editor);
            toggleButton.setOnCheckedChangeListener(this);
        }

        allNotificationsToggleButton = (PreCheckToggleButton) findViewById(R.id.all_notifs_toggle_button);
        // The master toggle starts checked only if all seven flags are on. Its listener is
        // likewise attached after its initial state is set.
        allNotificationsToggleButton.setChecked(areAllNotificationsEnabled());
        allNotificationsToggleButton.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_NOTIFICATIONS_FLAGS, notificationsFlags);
        outState.putBoolean(STATE_IS_DANGEROUS, isDangerous);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Per-flag toggles are told apart from the master toggle by their NotificationFlagEditor
        // tag; the master toggle has no tag.
        Object tag = buttonView.getTag();
        if (tag instanceof NotificationFlagEditor) {
            NotificationFlagEditor editor = (NotificationFlagEditor) tag;
            notificationsFlags.put(editor.getFlag(), isChecked);
            allNotificationsToggleButton.setChecked(areAllNotificationsEnabled());
        } else {
            // The master toggle cascades only when it is switched on, or switched off while all
            // flags are on. Example: with all seven on, turning the VOC toggle off writes false
            // for vocflag and unchecks the master toggle, which re-enters here with isChecked
            // false. Because not all flags are on any more, the other six are left alone rather
            // than being switched off. Each cascaded setChecked on a child re-enters the branch
            // above and updates its flag.
            if ((!isChecked && areAllNotificationsEnabled()) || isChecked) {
                for (NotificationFlagEditor editor : notificationFlagEditors) {
                    editor.getToggleButton().setChecked(isChecked);
                }
            }
        }
    }

    private boolean areAllNotificationsEnabled() {
        boolean allEnabled = true;
        for (NotificationFlagEditor editor : notificationFlagEditors) {
            allEnabled &= editor.getFlagValue(notificationsFlags);
        }
        return allEnabled;
    }

    @Override
    public void onBackPressed() {
        // A result is set only when the edited map differs from the one passed in. Otherwise the
        // activity finishes with the default canceled result.
        if (somethingChanged()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_NOTIFICATIONS_FLAGS, notificationsFlags);
            setResult(RC_NOTIFICATIONS_FLAGS_CHANGED, resultIntent);
        }
        super.onBackPressed();
    }

    private boolean somethingChanged() {
        // The comparison uses HashMap.equals, so switching a flag back to its starting value
        // counts as no change.
        HashMap<String, Boolean> oldFlags = (HashMap<String, Boolean>) getIntent().getSerializableExtra(EXTRA_NOTIFICATIONS_FLAGS);
        return !notificationsFlags.equals(oldFlags);
    }

}
