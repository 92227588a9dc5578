/*
 * Sends new location data for one device through a device client authenticated with the stored
 * JWT. Both listener callbacks get TAG as an extra argument, so a listener shared by several
 * requests can tell which one answered.
 */
package inprogress.foobot.connection.requests.quarorix;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.model.UserAuthentication;

public class EditQuarorixLocationRequest extends Request {

    private static final String TAG = EditQuarorixLocationRequest.class.getSimpleName();
    private final String uuid;
    private final LocationData locationData;

    public EditQuarorixLocationRequest(String uuid, LocationData locationData, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.locationData = locationData;
    }

    @Override
    public void execute() throws Exception {

        UserAuthentication userAuth = getCredentials();
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, userAuth.getJwt());

        try {
            deviceClient.SetLocation(locationData);
            // Because the callback sits inside the try, an exception thrown by onSuccess is caught
            // below and then also reported through onFailure.
            if (mListener != null) {
                mListener.onSuccess(locationData, TAG);
            }
        }
        catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        }
        catch(Exception ex){
            // The listener is told before a host error is rethrown, so that case reaches both the
            // listener and the caller of execute.
            if (mListener != null) {
                mListener.onFailure(ex, TAG);
            }
            if(ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
