/*
 * Fetches the external devices registered for the logged-in user and passes the list to the
 * listener. An authorization error is rethrown without notifying the listener. Other errors go to
 * onFailure, and only host-resolution errors are then rethrown to the caller.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

import java.util.List;

/**
 * Fetches the external devices registered under the current user. The Quarorix uuid is used only to
 * build the client.
 */
public class GetExtNestDevicesRequest extends Request {
    private static final String TAG = GetExtNestDevicesRequest.class.getSimpleName();

    private final String quarorixUuid;

    public GetExtNestDevicesRequest(String quarorixUuid, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
    }

    @Override
    public void execute() throws Exception {
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), quarorixUuid);

        // Stays null if the fetch fails; onSuccess is then not called.
        List<ExternalDeviceInfo> externalDevices = null;
        try {
            // The query is keyed by the user name from the stored credentials, not by
            // quarorixUuid.
            externalDevices = extDeviceClient.getExternalDevices(getCredentials().getUserName());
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
            // Returning here keeps onSuccess from running after onFailure, so the listener gets at
            // most one callback.
            return;
        }
        if(mListener != null) {
            mListener.onSuccess(externalDevices);
        }
    }
}
