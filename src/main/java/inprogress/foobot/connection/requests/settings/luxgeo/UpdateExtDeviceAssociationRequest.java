/*
 * Sends one external device association to the server through an ExtDevice client logged in with
 * the stored credentials, then calls onSuccess. An authorization failure is logged and rethrown
 * without any listener call. Any other failure first reaches onFailure; it is then rethrown when
 * its message shows an unresolved host, or else logged and dropped so that execute returns
 * normally.
 */
package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class UpdateExtDeviceAssociationRequest extends Request {

    private static final String TAG = UpdateExtDeviceAssociationRequest.class.getSimpleName();

    private final ExternalDeviceAssociation deviceAssociation;

    /**
     * Basic constructor.
     *
     * @param deviceAssociation
     */
    public UpdateExtDeviceAssociationRequest(ExternalDeviceAssociation deviceAssociation, RequestListener listener) {
        super(listener);
        this.deviceAssociation = deviceAssociation;
    }

    @Override
    public void execute() throws Exception {
        // The client is keyed by the external device UUID, not a Quarorix UUID, and a null
        // association fails here outside the try.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), deviceAssociation.externalUuid);

        try {
            // The association goes to manageLink exactly as it was handed to the constructor.
            extDeviceClient.manageLink(deviceAssociation);

            if (mListener != null) {
                mListener.onSuccess();
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            // The listener is not told here, so the authorization failure reaches whoever runs
            // execute.
            throw ex;
        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            // A host lookup failure is both reported to the listener and propagated; every other
            // failure ends with the log line below.
            if (ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
