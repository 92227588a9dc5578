/*
 * Replaces the OAuth token stored for one external device on the server. It builds a logged
 * ExtDevice client for the given uuid, wraps the token together with the user name in an
 * ExternalAuthentication, and sends it. Success reaches onSuccess. An authorization failure is
 * logged and rethrown without any listener call. Other failures reach onFailure and are rethrown
 * only when the message shows an unresolved host.
 */
package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalAuthentication;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.settings.externaldevices.model.AccessToken;

public class UpdateExtDevicesAccessTokenRequest extends Request {

    private static final String TAG = UpdateExtDevicesAccessTokenRequest.class.getSimpleName();
    private final String uuid;
    private final AccessToken accessToken;

    /**
     * Basic constructor.
     *
     * @param uuid
     * @param accessToken
     */
    public UpdateExtDevicesAccessTokenRequest(String uuid, AccessToken accessToken, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        // This call is outside the try, so a failure while building the client leaves execute with
        // no listener call at all.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), uuid);

        try {
            // The user name comes from the same credentials used to log the client in. The vendor
            // and method strings are fixed here, and the last argument is always null.
            ExternalAuthentication externalAuth = new ExternalAuthentication(
                    getCredentials().getUserName(), "LP", "oauth",
                    accessToken.getAccessToken(), null
            );
            extDeviceClient.updateAuthentication(externalAuth);

            if (mListener != null) {
                mListener.onSuccess();
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            // After onFailure, only host lookup failures propagate out of execute; the rest are
            // logged and swallowed.
            if (ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
