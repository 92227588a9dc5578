/*
 * Revokes an access token by sending an HTTPS DELETE to the URL built from it, and treats 200 and
 * 204 as success. Any other status reports onFailure with the code in the message. Exceptions
 * during the call also go to onFailure, and host-resolution ones are then rethrown.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.NestHelper;
import inprogress.foobot.settings.externaldevices.model.AccessToken;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NestLogoutRequest extends Request {
    private static final String TAG = NestLogoutRequest.class.getSimpleName();

    private final AccessToken accessToken;

    public NestLogoutRequest(AccessToken accessToken, RequestListener listener) {
        super(listener);

        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        try {
            String urlStr = NestHelper.getAPIOAuthDeleteURL(accessToken.getAccessToken());
            URL url = new URL(urlStr);
            // The cast requires the URL built from the token to use https. Any other scheme throws
            // ClassCastException, which lands in the generic catch below.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("DELETE");
            // getResponseCode sends the request on first use and returns the stored status
            // afterwards, so the repeated calls do not resend it.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK || con.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                if(mListener != null) {
                    mListener.onSuccess();
                }
                con.disconnect();
            } else {
                if(mListener != null) {
                    mListener.onFailure(new Exception("Response code is not success code: " + con.getResponseCode()));
                }
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if(mListener != null) {
                mListener.onFailure(ex);
            }
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : "+ex.getMessage());
        }
    }
}
