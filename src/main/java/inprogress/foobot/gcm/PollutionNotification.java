/*
 * Represents a pollution event payload whose start and end times come from a JSON string nested
 * under poleventflag. It keeps these as Calendar fields alongside the inherited user name and
 * uuid. It writes them to a Parcel after the base fields, so the Parcel constructor can read them
 * back in the same order.
 */
package inprogress.foobot.gcm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;

public class PollutionNotification extends NotificationPayload{

    private static final String TAG = PollutionNotification.class.getSimpleName();

    public static final Parcelable.Creator<PollutionNotification> CREATOR =
            new Parcelable.Creator<PollutionNotification>() {
                public PollutionNotification createFromParcel(Parcel in) {
                    return new PollutionNotification(in);
                }

                public PollutionNotification[] newArray(int size) {
                    return new PollutionNotification[size];
                }
            };

    /**
     * Null when the event JSON has no startTime. endTime behaves the same way, and also stays null
     * when its value is JSON null.
     */
    private Calendar startTime;
    private Calendar endTime;

    public PollutionNotification(Parcel in) {
        super(in);
        // Must follow super(in), which consumes the user name and uuid; the two times then follow
        // in the order writeToParcel writes them.
        this.startTime = (Calendar) in.readSerializable();
        this.endTime = (Calendar) in.readSerializable();
    }

    /**
     * Handling of JSON pollution event.
     * "poleventflag" holds a nested JSON string with optional "startTime" and "endTime"
     * fields given in seconds since the epoch.
     * @param jsonPayload
     */
    public PollutionNotification(String jsonPayload) {
        super(jsonPayload);
        JsonParser parser = new JsonParser();
        JsonElement rootElement = parser.parse(jsonPayload);
        // The poleventflag value is itself a JSON string, so it is parsed a second time to reach
        // the event object.
        String polEventFlag = rootElement.getAsJsonObject().get("poleventflag").getAsString();
        JsonElement eventRoot = parser.parse(polEventFlag);
        JsonObject eventObj = eventRoot.getAsJsonObject();

        if (eventObj.has("startTime")) {
            long startTime = eventObj.get("startTime").getAsLong();
            // Conversion from timestamp to Date
            this.startTime = Calendar.getInstance();
            // Seconds are scaled to milliseconds, e.g. 90 becomes 90000.
            this.startTime.setTimeInMillis(startTime * 1000);
        }

        try {
            if (eventObj.has("endTime")) {
                long endTime = eventObj.get("endTime").getAsLong();
                // Conversion from timestamp to Date
                this.endTime = Calendar.getInstance();
                this.endTime.setTimeInMillis(endTime * 1000);
            }
        } catch (UnsupportedOperationException e){
                Log.e(TAG, "endTime is null " + e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(startTime);
        dest.writeSerializable(endTime);
    }

    /**
     * Test whether a JSON String contains the required fields for a PollutionNotification.
     */
    public static boolean isJsonInstance(String jsonPayload){
        JsonParser parser = new JsonParser();
        JsonElement rootElement = parser.parse(jsonPayload);
        JsonObject rootObject = rootElement.getAsJsonObject();
        return rootObject.has("poleventflag") && rootObject.has("username") && rootObject.has("uuid");
    }

    @Override
    public String toString() {
        return "PollutionNotification{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                "} " + super.toString();
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }
}
