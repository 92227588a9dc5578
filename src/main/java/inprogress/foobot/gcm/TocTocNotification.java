/*
 * Represents a TocToc push payload, which adds nothing to the user name and uuid held by
 * NotificationPayload.
 */
package inprogress.foobot.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class TocTocNotification extends NotificationPayload{

    public static final Parcelable.Creator<TocTocNotification> CREATOR =
            new Parcelable.Creator<TocTocNotification>() {
                public TocTocNotification createFromParcel(Parcel in) {
                    return new TocTocNotification(in);
                }

                public TocTocNotification[] newArray(int size) {
                    return new TocTocNotification[size];
                }
            };

    public TocTocNotification(Parcel in) {
        super(in);
    }

    public TocTocNotification(String jsonPayload) {
        super(jsonPayload);
    }

    /**
     * Test whether a JSON String contains the required fields for a TocTocNotification.
     */
    public static boolean isJsonInstance(String jsonPayload){
        JsonParser parser = new JsonParser();
        JsonElement rootElement = parser.parse(jsonPayload);
        JsonObject rootObject = rootElement.getAsJsonObject();
        // Only a uuid is required, so any payload that passes the location or pollution checks
        // also passes here; callers telling the types apart must test this one last. Building from
        // JSON still needs a username, which this check does not confirm.
        return rootObject.has("uuid");
    }

    @Override
    public String toString() {
        return "TocTocNotification{} " + super.toString();
    }
}
