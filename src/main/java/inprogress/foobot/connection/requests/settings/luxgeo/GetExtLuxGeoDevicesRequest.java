/*
 * Fetches the list of external devices registered for the stored user, using a client bound to one
 * Quarorix UUID. Fetching and reporting are kept apart: the try only captures the result, and
 * onSuccess is called after it, outside the handlers. Failures other than authorization go to
 * onFailure and are then rethrown for host-resolution messages or logged otherwise.
 */
package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

import java.util.List;

/**
 * Request to get external devices for registered quarorix.
 */

public class GetExtLuxGeoDevicesRequest extends Request {

    private static final String TAG = GetExtLuxGeoDevicesRequest.class.getSimpleName();

    private final String quarorixUuid;

    /**
     * Basic constructor.
     *
     * @param quarorixUuid
     */
    public GetExtLuxGeoDevicesRequest(String quarorixUuid, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try, so its exceptions skip onFailure.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), quarorixUuid);

        // Stays null if the fetch fails; onSuccess is then not called.
        List<ExternalDeviceInfo> externalDevices = null;

        try {
            // The lookup is keyed by username, not by the Quarorix UUID.
            externalDevices = extDeviceClient.getExternalDevices(getCredentials().getUserName());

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
            // Ends execute so that a handled failure is not followed by an onSuccess call.
            return;
        }

        if (mListener != null) {
            mListener.onSuccess(externalDevices);
        }
    }
}
