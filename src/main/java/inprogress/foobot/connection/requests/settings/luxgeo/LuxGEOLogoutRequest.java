/*
 * Revokes an access token by sending an HTTPS DELETE to a URL built from that token, with no
 * Quarorix client involved. A 200 or 204 response counts as success. Any other code is sent to
 * onFailure as an exception that carries the code, and execute then returns normally. Exceptions
 * from opening or reading the connection go to onFailure and are then rethrown for host-resolution
 * messages or logged otherwise.
 */
package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.LuxGEOHelper;
import inprogress.foobot.settings.externaldevices.model.AccessToken;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * A request to logout user from GEO
 */

public class LuxGEOLogoutRequest extends Request {

    private static final String TAG = LuxGEOLogoutRequest.class.getSimpleName();

    private final AccessToken accessToken;

    public LuxGEOLogoutRequest(AccessToken accessToken, RequestListener listener) {
        super(listener);
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        try {
            String urlStr = LuxGEOHelper.getAPIOAuthDeleteURL(accessToken.getAccessToken());
            URL url = new URL(urlStr);
            // The cast requires the built URL to use https; an http URL would fail here and land
            // in the generic catch.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");

            // getResponseCode sends the request and waits for the reply, and later calls return
            // the stored code.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                if (mListener != null) {
                    mListener.onSuccess();
                }
                urlConnection.disconnect();
            } else {
                if (mListener != null) {
                    mListener.onFailure(new Exception("Response code is not success code: " +
                            urlConnection.getResponseCode()));
                }
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            if (ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
