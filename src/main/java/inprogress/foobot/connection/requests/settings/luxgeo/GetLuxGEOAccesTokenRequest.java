package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import inprogress.foobot.connection.JSONRequest;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.LuxGEOHelper;
import inprogress.foobot.settings.externaldevices.model.AccessToken;

import java.util.Map;

/**
 * A request to retrieve Lux Geo user access token
 */

public class GetLuxGEOAccesTokenRequest extends JSONRequest {

    private static final String TAG = GetLuxGEOAccesTokenRequest.class.getSimpleName();

    /**
     * Basic constructor.
     * @param listener RequestListener
     * @param params
     * @param authCode
     */
    public GetLuxGEOAccesTokenRequest(String authCode, Map<String, String> params, RequestListener listener) {
        // The auth code goes into the URL; params are passed to JSONRequest unchanged.
        super("POST", LuxGEOHelper.getAPIOAuthURL(authCode), listener, params);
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
        try {
            Gson gson = new Gson();

            // Gson returns null for an empty or null body, so onSuccess can receive a null token.
            AccessToken accessToken = gson.fromJson(jsonString, AccessToken.class);

            //api success

            if (mListener != null) {
                mListener.onSuccess(accessToken);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            // A Gson syntax error normally carries a message, but a null message would throw
            // NullPointerException here.
            if (ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
