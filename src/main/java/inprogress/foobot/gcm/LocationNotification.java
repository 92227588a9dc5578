/*
 * Represents a push payload carrying a location, recognized by having location, username and uuid
 * keys. It adds no fields to NotificationPayload, so parceling and JSON parsing handle only the
 * user name and uuid; the location value is checked for but not stored.
 */
package inprogress.foobot.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class LocationNotification extends NotificationPayload{

    public static final Parcelable.Creator<LocationNotification> CREATOR =
            new Parcelable.Creator<LocationNotification>() {
                public LocationNotification createFromParcel(Parcel in) {
                    return new LocationNotification(in);
                }

                public LocationNotification[] newArray(int size) {
                    return new LocationNotification[size];
                }
            };

    public LocationNotification(Parcel in) {
        super(in);
    }

    public LocationNotification(String jsonPayload) {
        super(jsonPayload);
    }

    /**
     * Test whether a JSON String contains the required fields for a LocationNotification.
     */
    public static boolean isJsonInstance(String jsonPayload){
        JsonParser parser = new JsonParser();
        JsonElement rootElement = parser.parse(jsonPayload);
        JsonObject rootObject = rootElement.getAsJsonObject();
        // All three keys must exist. A payload that is not a JSON object makes getAsJsonObject
        // throw instead of returning false.
        return rootObject.has("location") && rootObject.has("username") && rootObject.has("uuid");
    }

    @Override
    public String toString() {
        return "LocationNotification{} " + super.toString();
    }
}
