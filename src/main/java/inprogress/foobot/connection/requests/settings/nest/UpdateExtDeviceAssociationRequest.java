/*
 * Hands one external device association to manageLink on an ExtDevice client logged in with the
 * stored credentials, then calls onSuccess. Authorization failures are logged and rethrown with no
 * listener call. Every other failure reaches onFailure and is then either rethrown, when its
 * message shows an unresolved host, or logged so that execute returns normally.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class UpdateExtDeviceAssociationRequest extends Request {
    private static final String TAG = UpdateExtDeviceAssociationRequest.class.getSimpleName();

    private final ExternalDeviceAssociation deviceAssociation;

    public UpdateExtDeviceAssociationRequest(ExternalDeviceAssociation deviceAssociation, RequestListener listener) {
        super(listener);
        this.deviceAssociation = deviceAssociation;
    }

    @Override
    public void execute() throws Exception {
        // The client is keyed by the association's external uuid, not by a Quarorix uuid.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), deviceAssociation.externalUuid);
        try {
            // The association object is sent exactly as given to the constructor.
            extDeviceClient.manageLink(deviceAssociation);
            if(mListener != null) {
                mListener.onSuccess();
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            // This is rethrown before any listener call, so only the code running execute learns
            // of it.
            throw ex;

        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            // Only host lookup failures leave execute after onFailure; the rest stop at the log
            // line.
            if (ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
