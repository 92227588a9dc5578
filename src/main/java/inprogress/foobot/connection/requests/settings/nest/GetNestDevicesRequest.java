/*
 * Requests the thermostat list with the access token placed in the URL, and parses the JSON reply
 * with Gson into a ThermostatsContainer for the listener.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import inprogress.foobot.connection.JSONRequest;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.NestHelper;
import inprogress.foobot.settings.externaldevices.model.AccessToken;
import inprogress.foobot.settings.externaldevices.model.ThermostatsContainer;

public class GetNestDevicesRequest extends JSONRequest {
    private static final String TAG = GetNestDevicesRequest.class.getSimpleName();

    public GetNestDevicesRequest(AccessToken accessToken, RequestListener listener) {
        super("GET", NestHelper.getDevicesAPIURL(accessToken.getAccessToken()), listener);
    }

    @Override
    protected void onJSONStringReceived(String jsonString) {
        // Logs the full response body at info level before parsing, whatever it contains.
        Log.i(TAG, "onJSONStringReceived : "+jsonString);
        try {
            // A body holding JSON null yields a null container, which is still passed to
            // onSuccess. Malformed JSON throws and goes to onFailure.
            ThermostatsContainer nestThermostatContainer = new Gson().fromJson(jsonString, ThermostatsContainer.class);
            if(mListener != null) {
                mListener.onSuccess(nestThermostatContainer);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if(mListener != null) {
                mListener.onFailure(ex);
            }
            if(ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : "+ex.getMessage());
        }
    }
}
