/*
 * Base for push payloads: it holds the user name and uuid that all of them share, read either from
 * the payload JSON or from a Parcel. Subclasses add their own CREATOR and fields, calling these
 * constructors and writeToParcel first.
 */
package inprogress.foobot.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class NotificationPayload implements Parcelable {

    protected String userName;
    protected String uuid;

    /**
     * Reads in the same order writeToParcel writes: userName, then uuid. Subclasses read their own
     * fields after this.
     */
    public NotificationPayload(Parcel in) {
        userName=in.readString();
        uuid=in.readString();
    }

    public NotificationPayload(String jsonPayload) {
        JsonParser parser = new JsonParser();
        JsonElement rootElement = parser.parse(jsonPayload);
        JsonObject rootObject = rootElement.getAsJsonObject();
        // Both keys are required: JsonObject.get returns null for a missing key, so getAsString
        // would throw.
        userName = rootObject.get("username").getAsString();
        uuid = rootObject.get("uuid").getAsString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeString(uuid);
    }

    @Override
    public String toString() {
        return "NotificationPayload{" +
                "userName='" + userName + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }

    public String getUserName() {
        return userName;
    }

    public String getUuid() {
        return uuid;
    }
}
