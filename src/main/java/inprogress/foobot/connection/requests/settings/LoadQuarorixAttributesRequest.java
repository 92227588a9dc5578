/*
 * Fetches the attribute list of one device through a client built from the stored JWT and passes
 * it to the listener's onSuccess. UnauthorizedException propagates without reaching the listener.
 * Other failures go to onFailure; those whose message contains "Unable to resolve host" are then
 * rethrown, and the rest are only logged.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

import java.util.ArrayList;

/**
 * Sends a request to get device attributes.
 */
public class LoadQuarorixAttributesRequest extends Request {

    private final static String TAG = LoadQuarorixAttributesRequest.class.getSimpleName();
    private final String uuid;
    /**
     * Assigned on each execute call, so it holds the client built most recently.
     */
    private Device deviceClient;

    /**
     * Basic constructor.
     *
     * @param uuid     : Quarorix UUID to get attributes
     */
    public LoadQuarorixAttributesRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        try {
            // Client creation is inside the try, so its failures also reach onFailure.
            deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
            ArrayList<Attribute> deviceAttributes = (ArrayList<Attribute>) deviceClient.GetAttributes();

            if (mListener != null) {
                mListener.onSuccess(deviceAttributes);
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
