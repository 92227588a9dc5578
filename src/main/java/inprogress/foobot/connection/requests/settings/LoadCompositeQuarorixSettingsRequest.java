/*
 * Loads several device and user settings in one composite call and splits the answer by URI. Each
 * sub-response whose URI matches one of four patterns is parsed with Gson into location,
 * brightness, brightness schedule or notification flags; any other sub-response is only logged.
 * The four results, any of which may be null, go to a single onSuccess call. Missing credentials
 * or a null response are reported through onFailure without throwing.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.google.gson.Gson;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.model.UserAuthentication;

public class LoadCompositeQuarorixSettingsRequest extends Request {

    private static final String TAG = LoadCompositeQuarorixSettingsRequest.class.getSimpleName();
    private final String uuid;


    public LoadCompositeQuarorixSettingsRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {

        UserAuthentication auth = getCredentials();

        // Absent credentials end the request here with onFailure; no client is built and nothing
        // is thrown.
        if(auth == null) {
            if (mListener != null)
                mListener.onFailure(new Exception("Not authenticated"));
            return;
        }

        final User userClient = ClientFactory.buildLoggedUserClient(auth);

        // Each stays null unless a matching sub-response arrives, and with duplicates the last one
        // wins.
        LocationData locationData = null;
        BrightnessData brightnessData = null;
        BrightnessSchedulerData brightnessSchedulerData = null;
        NotificationsFlags notificationsFlags = null;

        try {
            final CompositeResponse response = userClient.CompositeAppGetSettings(uuid);

            if(response != null) {

                final Gson gson = new Gson();

                // A null responses list would throw here, and the generic catch would report it
                // through onFailure.
                for (CompositeResponse.HttpResponse subresponse : response.responses) {

                    Log.i(TAG,"URI: "+ subresponse.uri);
                    Log.i(TAG,"response: "+ subresponse.response);

                    // Each pattern must match the whole URI, including the trailing slash:
                    // ".../device/abc/location/" matches but ".../device/abc/location" does not.
                    // The "/brightness/$" pattern cannot match ".../brightness/scheduler/" because
                    // that URI ends in "scheduler/".
                    if(subresponse.uri.matches("^.*/device/.*/location/$")) {
                        locationData = gson.fromJson(subresponse.response,LocationData.class);
                    }
                    else if(subresponse.uri.matches("^.*/device/.*/brightness/$")) {
                        brightnessData = gson.fromJson(subresponse.response,BrightnessData.class);
                    }
                    else if(subresponse.uri.matches("^.*/device/.*/brightness/scheduler/$")) {
                        brightnessSchedulerData = gson.fromJson(subresponse.response,BrightnessSchedulerData.class);
                    }
                    else if(subresponse.uri.matches("^.*/user/.*/notificationsflags/$")) {
                        notificationsFlags = gson.fromJson(subresponse.response,NotificationsFlags.class);
                    }
                }

                if (mListener != null)
                    mListener.onSuccess(locationData, brightnessData, brightnessSchedulerData, notificationsFlags);

            } else {
                if (mListener != null)
                    mListener.onFailure(new Exception("No response"));
                return;
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {
            // onFailure runs before the host-resolution check, so such failures reach both the
            // listener and the caller.
            if (mListener != null)
                mListener.onFailure(ex);
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }

            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
