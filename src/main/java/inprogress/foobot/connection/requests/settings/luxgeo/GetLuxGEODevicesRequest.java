package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import inprogress.foobot.connection.JSONRequest;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.LuxGEOHelper;
import inprogress.foobot.settings.externaldevices.model.AccessToken;
import inprogress.foobot.settings.externaldevices.model.ThermostatList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A request to get Lux GEO devices using the user access token
 */

public class GetLuxGEODevicesRequest extends JSONRequest {

    private static final String TAG = GetLuxGEODevicesRequest.class.getSimpleName();

    /**
     * Basic constructor.
     * @param listener RequestListener
     * @param params
     * @param accessToken
     */
    public GetLuxGEODevicesRequest(AccessToken accessToken, Map<String, String> params, RequestListener listener) {
        // accessToken must be non-null or construction fails before any network call.
        super("GET", LuxGEOHelper.getDevicesAPIURL(accessToken.getAccessToken()), listener, params);
    }

    /**
     * Receives the JSON String from the call and parse corresponding objects. Sent the objects over to
     * the listener on success.
     * If an exception occurs it is sent to the listener.
     *
     * @param jsonString
     */
    @Override
    protected void onJSONStringReceived(String jsonString) {
        // The full response body, which may hold account device data, is logged at error level.
        Log.e(TAG, "onJSONStringReceived : " + jsonString);

        try {
            Gson gson = new Gson();

            // The body must be a JSON array at the top level; an object fails parsing and goes to
            // onFailure.
            ThermostatList[] thermostatLists = gson.fromJson(jsonString, ThermostatList[].class);

            //api success
            List<ThermostatList> filteredList = new ArrayList<>();

            // An empty or null body makes thermostatLists null, so this loop throws
            // NullPointerException, handled as a failure. Every element is copied, so the list is
            // not actually filtered.
            for (ThermostatList thermostat : thermostatLists) {
                filteredList.add(thermostat);
            }

            if (mListener != null) {
                mListener.onSuccess(filteredList);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            // A null exception message, as from the NullPointerException above, makes this line
            // throw again.
            if (ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
