/*
 * Reads the stored location data of one device by UUID and passes it to onSuccess. Unauthorized
 * errors are rethrown with no callback. Other failures go to onFailure first, and a
 * host-resolution failure is then rethrown so both the listener and the caller see it.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class GetQuarorixLocationRequest extends Request {

    private static final String TAG = GetQuarorixLocationRequest.class.getSimpleName();
    private final String uuid;

    public GetQuarorixLocationRequest(String uuid, Request.RequestListener listener) {
        super(listener);

        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {

        final Device deviceClient;

        // The client is built from the UUID and JWT outside the try, so client-building failures
        // reach the caller without a callback.
        deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());


        try {

            LocationData location = deviceClient.GetLocation();

            if (mListener != null)
                mListener.onSuccess(location);

        } catch (UnauthorizedException ex) {

            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            if (mListener != null)
                mListener.onFailure(ex);
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }

            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
