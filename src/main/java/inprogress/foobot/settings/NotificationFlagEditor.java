package inprogress.foobot.settings;

import java.util.HashMap;

/**
 * Class to connect a particular ToggleButton id with its notification flag.
 */
class NotificationFlagEditor {
    /**
     * Pairs a toggle button id with the key of its notification flag.
     */
    private final int toggleButtonId;
    private final String flag;
    // for this flag editor, we need a ToggleButton to edit
    private PreCheckToggleButton toggleButton;

    public NotificationFlagEditor(int toggleButtonId, String flag) {
        this.toggleButtonId = toggleButtonId;
        this.flag = flag;
    }

    /**
     * A missing key counts as false, so a flag absent from the map shows as off.
     */
    public boolean getFlagValue(HashMap<String, Boolean> notificationsFlags) {
        Boolean value = notificationsFlags.get(flag);
        if (value == null) {
            value = false;
        }
        return value;
    }

    public int getToggleButtonId() {
        return toggleButtonId;
    }

    public String getFlag() {
        return flag;
    }

    public PreCheckToggleButton getToggleButton() {
        return toggleButton;
    }

    public void setToggleButton(PreCheckToggleButton toggleButton) {
        this.toggleButton = toggleButton;
    }
}
