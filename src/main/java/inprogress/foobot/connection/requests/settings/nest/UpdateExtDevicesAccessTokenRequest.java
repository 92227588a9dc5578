/*
 * Stores a new OAuth token for one external device on the server, under a vendor string chosen by
 * the caller. It builds an ExtDevice client for the uuid from the stored credentials, sends an
 * ExternalAuthentication that carries the user name and token, and calls onSuccess. Authorization
 * failures are logged and rethrown silently. Other failures reach onFailure and are rethrown only
 * for an unresolved host.
 */
package inprogress.foobot.connection.requests.settings.nest;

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
    private final String vendor;

    public UpdateExtDevicesAccessTokenRequest(String uuid, AccessToken accessToken, String vendor, RequestListener listener) {
        super(listener);

        this.uuid = uuid;
        this.accessToken = accessToken;
        this.vendor = vendor;
    }

    @Override
    public void execute() throws Exception {
        // This call is outside the try, so a failure while building the client reaches no
        // listener.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), uuid);
        try {
            // The vendor is the constructor argument, the method string is fixed, and the last
            // argument is always null.
            ExternalAuthentication externalAuth = new ExternalAuthentication(getCredentials().getUserName(), vendor, "oauth", accessToken.getAccessToken(), null);
            extDeviceClient.updateAuthentication(externalAuth);
            if(mListener != null) {
                mListener.onSuccess();
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {
            if(mListener != null) {
                mListener.onFailure(ex);
            }
            // After onFailure, only a host lookup failure propagates; any other failure is logged
            // and execute returns normally.
            if(ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : "+ex.getMessage());
        }
    }
}
