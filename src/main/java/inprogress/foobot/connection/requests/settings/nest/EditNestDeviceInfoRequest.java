/*
 * Sends deviceInfoData to the device with the given uuid, using a client built from the stored
 * JWT. It reports the result to the listener together with TAG, so a shared listener can tell
 * which request answered.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

/**
 * Writes device info for the Quarorix with the given uuid.
 */
public class EditNestDeviceInfoRequest extends Request {
    private static final String TAG = EditNestDeviceInfoRequest.class.getSimpleName();
    private final String uuid;
    private final DeviceInfoData deviceInfoData;

    public EditNestDeviceInfoRequest(String uuid, DeviceInfoData deviceInfoData, RequestListener listener) {
        super(listener);

        this.uuid = uuid;
        this.deviceInfoData = deviceInfoData;
    }

    @Override
    public void execute() throws Exception {
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try {
            deviceClient.SetInfo(deviceInfoData);
            if(mListener != null) {
                // The same data object that was sent is handed back on success.
                mListener.onSuccess(deviceInfoData, TAG);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {
            if(mListener != null) {
                mListener.onFailure(ex, TAG);
            }
            // Host-resolution failures are rethrown after the listener was notified, so only other
            // failures reach the log line below.
            if(ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : "+ex.getMessage());
        }
    }
}
