/*
 * Sends a brightness schedule for one device by UUID. On success the listener gets the same data
 * object plus this class's simple name as a tag, so a listener shared by several requests can tell
 * which one finished. Unauthorized errors are rethrown without a callback. Other failures go to
 * onFailure with the tag, and a host-resolution failure is then rethrown too.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class EditBrightnessSchedulerRequest extends Request {

    private static final String TAG = EditBrightnessSchedulerRequest.class.getSimpleName();
    private final BrightnessSchedulerData brightnessSchedulerData;
    private final String uuid;

    public EditBrightnessSchedulerRequest(String uuid, BrightnessSchedulerData brightnessSchedulerData, Request.RequestListener listener) {
        super(listener);

        this.uuid = uuid;
        this.brightnessSchedulerData = brightnessSchedulerData;
    }

    @Override
    public void execute() throws Exception {

        // This is created outside the try, so if building the client throws, neither callback runs
        // and the exception reaches the caller.
        final Device deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());

        try {
            deviceClient.SetBrightnessScheduler(brightnessSchedulerData);

            if (mListener != null)
                mListener.onSuccess(brightnessSchedulerData, TAG);


        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            if (mListener != null)
                mListener.onFailure(ex, TAG);
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }

            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
