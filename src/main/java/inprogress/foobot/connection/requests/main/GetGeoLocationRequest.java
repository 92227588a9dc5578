/*
 * Reads the geographic location of one device by UUID and passes it to onSuccess. Unauthorized
 * errors are rethrown with no callback. Other failures are logged and sent to onFailure, and a
 * host-resolution failure is then rethrown as well, so both the listener and the caller see it.
 */
package inprogress.foobot.connection.requests.main;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class GetGeoLocationRequest extends Request {

    private static final String TAG = GetGeoLocationRequest.class.getSimpleName();
    private final String uuid;

    public GetGeoLocationRequest(String uuid, Request.RequestListener listener) {
        super(listener);

        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {

        final Device deviceClient;
        // This overload takes the UUID and the JWT alone. Because it runs before the try, its
        // failures skip the listener.
        deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());

        try {
            GeoLocation geoLocation = deviceClient.GetGeoLocation();

            if (mListener != null)
                mListener.onSuccess(geoLocation);

        } catch (UnauthorizedException ex) {

            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            Log.e(TAG, "Failed : " + ex.getMessage());

            if (mListener != null)
                mListener.onFailure(ex);

            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
        }
    }
}
