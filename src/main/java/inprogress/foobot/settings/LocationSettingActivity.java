/*
 * Shows a screen where the user picks a location from a radio list. The list holds the predefined
 * Locations entries plus an 'Other' button that is wrapped in an AutoShowEditor for free text. The
 * LocationData and dangerous flag come from the launching Intent, or from the saved state after
 * recreation. A pick, whether a predefined button or a non-empty custom text, is written into the
 * LocationData, returned as the result, and closes the activity; the back button closes it without
 * a result.
 */
package inprogress.foobot.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarorix.liblabclient.domain.LocationData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.Locations;
import inprogress.foobot.view.AutoShowEditor;
import inprogress.foobot.view.DangerousStyleableHelper;
import inprogress.foobot.view.EditTextBackEventDangerous;
import inprogress.foobot.view.RadioButtonDangerous;

import java.util.ArrayList;

public class LocationSettingActivity extends AppCompatActivity {

    private static final String TAG = LocationSettingActivity.class.getSimpleName();

    /**
     * This is the resultCode passed to setResult. It equals Activity.RESULT_FIRST_USER, not
     * RESULT_OK, so the caller must compare against this constant.
     */
    public static final int RC_LOCATION_CHANGED = 1;

    public static final String EXTRA_LOCATION_DATA = "LOCATION_DATA";
    public static final String EXTRA_LOCATION_DATA_RESULT = "LOCATION_DATA_RESULT";

    /**
     * The saved-state key has the same string as EXTRA_LOCATION_DATA, but it is used only with the
     * instance-state Bundle.
     */
    private static final String STATE_LOCATION_DATA = "LOCATION_DATA";
    private static final String STATE_IS_DANGEROUS = "IS_DANGEROUS";

    private LocationData locationData;
    private boolean isDangerous;

    private Tracker appTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // google-analytics
        this.appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        this.appTracker.setScreenName(this.getClass().getName());
        this.appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // After recreation the saved state wins over the Intent, so a location already changed in
        // this instance is not lost.
        if(savedInstanceState != null) {
            this.locationData = (LocationData) savedInstanceState.getSerializable(STATE_LOCATION_DATA);
            this.isDangerous = savedInstanceState.getBoolean(STATE_IS_DANGEROUS, false);
        } else {
            // Precondition: the launching Intent carries extras with a Serializable LocationData
            // under EXTRA_LOCATION_DATA. Otherwise getExtras() or getLocation() later fails with a
            // NullPointerException.
            this.locationData = (LocationData) getIntent().getExtras().getSerializable(EXTRA_LOCATION_DATA);
            // The dangerous flag is read from the Intent under the state key IS_DANGEROUS, so
            // callers must put it under that name; it defaults to false.
            this.isDangerous = getIntent().getExtras().getBoolean(STATE_IS_DANGEROUS, false);
        }

        setContentView(R.layout.activity_radio_group_setting);
        initBackButton();
        initLocationList();

        // dangerous style if needed
        DangerousStyleableHelper.updateActivityDangerousStyle(this, this.isDangerous);
        // end dangerous style
    }

    /**
     * Initialize the back button.
     */
    private void initBackButton() {
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller the default RESULT_CANCELED,
                // leaving its location unchanged.
                finish();
            }
        });
    }

    /**
     * Initialize the location list as a radio group
     */
    private void initLocationList() {
        // initialize the location list
        Locations.init(this);
        // Locations.init runs first because the getCount, get and getLocationDisplay calls below
        // read the list it sets up.
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.settings_radio_group);

        final String currentLocation = locationData.getLocation();
        // query static location list
        final ArrayList<String> locations = new ArrayList<>();
        for (int i=0;i<Locations.getCount();i++) {
            locations.add(Locations.get(i));
        }

        // Ids start at 0 and follow list order; with four locations they become 0 to 3, and the
        // change listener finds the button again by this id.
        int locationRbId = 0;
        for (String location : locations) {
            // Inflate the radiobutton
            RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.settings_checkable_item, null);
            rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));

            // When no display text exists for a location, the raw location string is shown
            // instead.
            String locationValue = Locations.getLocationDisplay(location);
            if (locationValue.isEmpty()) {
                locationValue = location;
            }
            rb.setText(locationValue);

            rb.setTag(location);
            rb.setId(locationRbId++);
           
            //Check if the current location matches any predefined value in the list.
            if(location.equalsIgnoreCase(currentLocation)) {
                rb.setChecked(true);
            }

            radioGroup.addView(rb);
        }

        final RadioButtonDangerous otherRb = (RadioButtonDangerous) getLayoutInflater().inflate(R.layout.settings_checkable_item, null);
        // determine if the 'Other' radiobutton should be checked or not
        String otherText = getString(R.string.settings_location_other);
        // A location that is not a default one is shown on the 'Other' button, pre-checked,
        // instead of the generic label.
        if (!Locations.isDefaultLocation(locationData)) {
            otherText = currentLocation;
            otherRb.setChecked(true);
        }
        otherRb.setText(otherText);
        
        // create auto-show text-edit for THE 'Other' RadioButton
        EditTextBackEventDangerous editText = (EditTextBackEventDangerous) getLayoutInflater().inflate(R.layout.settings_edit_text_back_event, null);
        editText.setDangerous(this.isDangerous);
        // compose
        final AutoShowEditor otherLocationEditor = new AutoShowEditor(this, null, otherRb, editText);

        otherRb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
        editText.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
        otherLocationEditor.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));

        // The editor starts with the custom location so the user edits it rather than retyping it.
        if(!Locations.isDefaultLocation(locationData)) {
            editText.setText(currentLocation);
        }

        otherLocationEditor.setOnTextValidatedListener(new AutoShowEditor.OnTextValidatedListener() {
            @Override
            public void onTextValidation(View view, String text) {
                //Text is valid if the current editing length is more than 0 characters
                if(text.isEmpty()) {
                    // Empty text is not applied. The button's checked state is reset to whether
                    // the original location was custom, and nothing is returned.
                    otherRb.setChecked(!Locations.isDefaultLocation(locationData));
                } else {
                    // A non-empty entry becomes both the visible text and the tag, then
                    // onLocationChange returns it and closes the screen.
                    otherRb.setText(text);
                    //Set location as tag
                    otherRb.setTag(text);
                    //Check the radiobutton as its value was entered
                    otherRb.setChecked(true);
                    //Apply the entered location
                    onLocationChange(text);
                }
            }
        });
        // custom event when pressing back
        otherLocationEditor.setOnEditorBackListener(new AutoShowEditor.OnEditorBackListener() {
            @Override
            public void onEditorBack(AutoShowEditor editor, String text) {
                // ui cleaner
                editor.cancelEdit();
                // Back cancels the edit and restores the same checked state as an empty entry,
                // without returning a result.
                otherRb.setChecked(!Locations.isDefaultLocation(locationData));
            }
        });
        radioGroup.addView(otherLocationEditor);
        
        // Attached only after the initial button is checked, so opening the screen does not
        // immediately return the current location.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton radioButton = (RadioButton)radioGroup.findViewById(checkedId);
                //Use the radiobuttons tag as value for location.
                if(radioButton != null) {
                    // Only the newly checked button is acted on; its tag holds the raw location
                    // string, not its display text.
                    if(radioButton.isChecked()) {
                        String selectedLocation = (String)radioButton.getTag();
                        radioGroup.setTag(radioButton.getId());
                        onLocationChange(selectedLocation);
                    }
                }
            }
        });
    }

    /**
     * Location is changed, notify our parent.
     */
    private void onLocationChange(String location) {
        // The same LocationData object is updated in place and sent back whole, so its other
        // fields pass through unchanged.
        this.locationData.setLocation(location);
        Intent data = new Intent();
        data.putExtra(EXTRA_LOCATION_DATA_RESULT, this.locationData);
        setResult(RC_LOCATION_CHANGED, data);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the LocationData and the flag so that onCreate can restore them instead of reading
        // the Intent again.
        outState.putSerializable(STATE_LOCATION_DATA, this.locationData);
        outState.putBoolean(STATE_IS_DANGEROUS, this.isDangerous);
    }
}
