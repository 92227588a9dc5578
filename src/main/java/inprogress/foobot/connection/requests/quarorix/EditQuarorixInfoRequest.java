/*
 * Renames a device while keeping the rest of its stored info: execute reads the current
 * DeviceInfoData, copies only the new name into it, fills in a missing timezone and writes it
 * back. Both calls use one device client built from the stored credentials, and the read must
 * succeed before any write is attempted. Unauthorized errors propagate from either call, but an
 * unresolved host propagates only from the read.
 */
package inprogress.foobot.connection.requests.quarorix;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.model.UserAuthentication;

import java.util.TimeZone;

public class EditQuarorixInfoRequest extends Request {

    private static final String TAG = EditQuarorixInfoRequest.class.getSimpleName();

    private DeviceInfoData deviceInfoData;
    private final String uuid;

    public EditQuarorixInfoRequest(String uuid, DeviceInfoData deviceInfoData, RequestListener listener) {
        super(listener);
        this.deviceInfoData = deviceInfoData;
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        UserAuthentication userAuth = getCredentials();
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(userAuth, uuid);

        DeviceInfoData oldDeviceInfoData = null;
        try {
            oldDeviceInfoData = deviceClient.GetInfo();
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized " + e.getMessage());
            throw e;
        } catch (Exception ex) {
            Log.e(TAG, "Failed : " + ex.getMessage());
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")){
                throw ex;
            }
            // If the read fails, the listener gets onFailure and nothing is written.
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            return;
        }

        // When the server returned info, only the name is taken from the caller's object; if the
        // read returned null, the caller's object is sent as it stands.
        if(oldDeviceInfoData!=null){
            oldDeviceInfoData.setName(deviceInfoData.getName());
            deviceInfoData = oldDeviceInfoData;
        }
        // An empty or absent timezone is replaced by the phone's default zone ID, such as
        // Europe/Paris.
        if(deviceInfoData.getTimezone() == null || deviceInfoData.getTimezone().isEmpty()) {
            deviceInfoData.setTimezone(TimeZone.getDefault().getID());
        }

        try {
            deviceClient.SetInfo(deviceInfoData);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized " + e.getMessage());
            throw e;
        } catch (Exception ex) {
            Log.e(TAG, "EditQuarorixInfoRequest error : " + ex.getMessage());
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            return;
        }

        if (mListener != null) {
            mListener.onSuccess();
        }
    }
}
