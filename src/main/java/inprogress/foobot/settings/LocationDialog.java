package inprogress.foobot.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarorix.liblabclient.domain.LocationData;

import inprogress.foobot.R;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.model.Locations;
import inprogress.foobot.view.AutoShowEditor;
import inprogress.foobot.view.EditTextBackEvent;

import java.util.ArrayList;

/**
 * Location dialog which exists out of a list of possible locations to choose. If the current location
 * doesn't match any location, the custom location radiobutton will be checked.
 */
public class LocationDialog extends AlertDialog {

    private OnLocationChangeListener onLocationChangeListener;

    public interface OnLocationChangeListener {
        void onLocationChange(LocationDialog locationDialog, String newLocation);
    }

    public LocationDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The current location is read once when the dialog is created; the back and empty-text
        // handlers below read it again so they see the latest value.
        final LocationData currentLocationData = Locations.getCurrentLocation();
        final String currentLocation = currentLocationData.getLocation();
        final ArrayList<String> locations = new ArrayList<>();

        //Create the RadioGroup that will hold all locations from the Locations class
        final RadioGroup radioGroup = new RadioGroup(getContext());
        radioGroup.setOrientation(RadioGroup.VERTICAL);

        for (int i=0;i<Locations.getCount();i++) {
            locations.add(Locations.get(i));
        }

        // One radio button is added per predefined location, in the order Locations.get returns
        // them.
        for (String location : locations) {
            final RadioButton radioButton = new RadioButton(getContext());

            String locationValue = Locations.getLocationDisplay(location);
                    // When there is no display text, the raw location value is shown instead.
                    if (locationValue.isEmpty()) {
                        locationValue = location;
                    }

            // On SDK 16 and below the text is padded with spaces to clear the button drawable
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                radioButton.setText("                  " + locationValue);
            } else {
                radioButton.setText(locationValue);
            }

            radioButton.setTextColor(Color.WHITE);
            radioButton.setHighlightColor(Color.WHITE);
            radioButton.setButtonDrawable(R.drawable.radiobutton_layout);
            radioButton.setPadding(0, 30, 0, 30);

            // The raw location, not the display text, is the tag, so it is what gets reported.
            radioButton.setTag(location);
            // The id is generated against this group so the buttons do not share ids.
            radioButton.setId(Utils.generateViewId(radioGroup));

            //Check if the current location matches any predefined value in the list.
            if(location.equalsIgnoreCase(currentLocation)) {
                // The group's tag stores the id of the checked button.
                radioGroup.setTag(radioButton.getId());
                radioButton.setChecked(true);
            }

            radioGroup.addView(radioButton);
        }

        //Add the radiogroup together with a radiobutton to provide a non-predefined location
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View mainView = inflater.inflate(R.layout.settings_radio_dialog_scrollable, null);
        setView(mainView);

        LinearLayout mainLayout = (LinearLayout) mainView.findViewById(R.id.settings_radio_dialog);
        // The inflated layout's children are replaced by the generated group.
        mainLayout.removeAllViews();
        mainLayout.addView(radioGroup);

        final RadioButton rbCustom = new RadioButton(getContext());

        //Determine if it is a known/predefined location. If not, set this radiobutton.
        String otherText = getContext().getString(R.string.settings_location_other);
        // A location that is not a predefined one is shown on the custom button, and that button
        // starts checked.
        if (!Locations.isDefaultLocation(currentLocationData)) {
            otherText = currentLocation;
            rbCustom.setChecked(true);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            rbCustom.setText("                  " + otherText);
        } else {
            rbCustom.setText(otherText);
        }

        rbCustom.setTextColor(Color.WHITE);
        rbCustom.setHighlightColor(Color.WHITE);
        rbCustom.setButtonDrawable(R.drawable.radiobutton_layout);
        rbCustom.setPadding(0, 30, 0, 30);

        // create auto-show text-edit for THE 'Other' RadioButton
        EditTextBackEvent editText = new EditTextBackEvent(getContext());
        // The instance created just above is discarded; only the inflated editor is used.
        editText = (EditTextBackEvent) inflater.inflate(R.layout.settings_edit_text_back_event, null);
        // compose
        final AutoShowEditor customLocationEditor = new AutoShowEditor(getContext(), null, rbCustom, editText);

        if(!Locations.isDefaultLocation(currentLocationData)) {
            editText.setText(currentLocation);
        }

        customLocationEditor.setOnTextValidatedListener(new AutoShowEditor.OnTextValidatedListener() {
            @Override
            public void onTextValidation(View view, String text) {
                //Text is valid if the current editing length is more than 0 characters
                if(text.isEmpty()) {
                    // With empty text the custom button is checked only if the stored location is
                    // still not a predefined one.
                    rbCustom.setChecked(!Locations.isDefaultLocation(Locations.getCurrentLocation()));
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        rbCustom.setText("                  " + text);
                    } else {
                        rbCustom.setText(text);
                    }
                    //Set location as tag
                    rbCustom.setTag(text);
                    //Check the radiobutton as its value was entered
                    rbCustom.setChecked(true);
                    //Notify our listener
                    notifyOnLocationChangeListener(text);
                }
            }
        });
        // custom event when pressing back
        customLocationEditor.setOnEditorBackListener(new AutoShowEditor.OnEditorBackListener() {
            @Override
            public void onEditorBack(AutoShowEditor editor, String text) {
                // ui cleaner
                editor.cancelEdit();
                // Back cancels the edit and puts the custom button's check back to match the
                // stored location.
                rbCustom.setChecked(!Locations.isDefaultLocation(Locations.getCurrentLocation()));
            }
        });
        // The custom editor is added to mainLayout, outside radioGroup, so its button is not
        // exclusive with the predefined ones.
        mainLayout.addView(customLocationEditor);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton radioButton = (RadioButton)radioGroup.findViewById(checkedId);
                //Notify listener with the radiobuttons tag as value for location.
                if(radioButton != null) {
                    // Only a newly checked button reports; the call for a button being unchecked
                    // is ignored.
                    if(radioButton.isChecked()) {
                        String selectedLocation = (String)radioButton.getTag();
                        radioGroup.setTag(radioButton.getId());
                        notifyOnLocationChangeListener(selectedLocation);
                    }
                }
            }
        });
        // The view is set up before super.onCreate, which is where AlertDialog installs it.
        super.onCreate(savedInstanceState);
    }

    public void notifyOnLocationChangeListener(String location) {
        if(onLocationChangeListener != null) {
            onLocationChangeListener.onLocationChange(this, location);
        }
    }

    public void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        this.onLocationChangeListener = onLocationChangeListener;
    }
}
