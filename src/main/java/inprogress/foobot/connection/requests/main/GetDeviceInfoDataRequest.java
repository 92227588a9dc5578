/*
 * Fetches info for one device by UUID through a logged-in device client and hands the result to
 * onSuccess. Unauthorized errors are rethrown without a callback. Other failures go to onFailure
 * first, and a host-resolution failure is then rethrown as well.
 */
package inprogress.foobot.connection.requests.main;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class GetDeviceInfoDataRequest extends Request {

    private static final String TAG = GetDeviceInfoDataRequest.class.getSimpleName();
    private final String uuid;

    public GetDeviceInfoDataRequest(String uuid, Request.RequestListener listener) {
        super(listener);

        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {

        // This is built outside the try, so a failure here reaches the caller with no listener
        // callback.
        final Device deviceClient = ClientFactory.buildLoggedDeviceClient(getCredentials(), uuid);

        try {


            DeviceInfoData deviceInfoData = deviceClient.GetInfo();

            // If onSuccess itself throws, the generic catch below reports that exception through
            // onFailure too.
            if (mListener != null)
                mListener.onSuccess(deviceInfoData);

        } catch (UnauthorizedException ex) {

            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            if (mListener != null)
                mListener.onFailure(ex);
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")){
                throw ex;
            }

            Log.e(TAG, "Failed : " + ex.getMessage());
        }
    }
}
