/*
 * Exchanges an OAuth authorization code for an access token. The code is placed into the URL given
 * to the base class with method POST, and the JSON string passed to onJSONStringReceived is parsed
 * with Gson into an AccessToken for the listener.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import inprogress.foobot.connection.JSONRequest;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.NestHelper;
import inprogress.foobot.settings.externaldevices.model.AccessToken;

public class GetNestAccesTokenRequest extends JSONRequest {
    private static final String TAG = GetNestAccesTokenRequest.class.getSimpleName();

    public GetNestAccesTokenRequest(String code, RequestListener listener) {
        super("POST", NestHelper.getAPIOAuthURL(code), listener);
    }

    @Override
    protected void onJSONStringReceived(String jsonString) {
        try {
            AccessToken accessToken = new Gson().fromJson(jsonString, AccessToken.class);
            if(mListener != null) {
                mListener.onSuccess(accessToken);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if(mListener != null) {
                mListener.onFailure(ex);
            }
            // Rethrowing ex compiles without a throws clause because the try body throws no
            // checked exception. A host-resolution message is the only case passed up.
            if(ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : "+ex.getMessage());
        }
    }
}
