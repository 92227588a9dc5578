/*
 * Sends new device info for one device UUID through a client built from the JWT. Both callbacks
 * pass TAG as an extra argument next to the data or the exception. UnauthorizedException is
 * rethrown with no callback. Other failures reach onFailure and are then rethrown if the message
 * contains "Unable to resolve host", or logged otherwise.
 */
package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

/**
 * Sends a request to set device info (name, location).
 */
public class EditLuxGeoDeviceInfoRequest extends Request {

    private final static String TAG = EditLuxGeoDeviceInfoRequest.class.getSimpleName();
    private final DeviceInfoData deviceInfoData;
    private final String uuid;

    /**
     * Full constructor.
     *
     * @param uuid       : Quarorix UUID to update
     * @param deviceInfoData : DeviceInfoData object
     * @param listener   : Listener object to receive callbacks
     */
    public EditLuxGeoDeviceInfoRequest(String uuid, DeviceInfoData deviceInfoData, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.deviceInfoData = deviceInfoData;
        Log.e(TAG, "<<>> deviceInfoData " + deviceInfoData);
    }

    @Override
    public void execute() throws Exception {

        // Built outside the try, so a failure here reaches the caller without any onFailure call.
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try {
            deviceClient.SetInfo(deviceInfoData);

            if (mListener != null) {
                // The deviceInfoData that was sent is handed back as is, not a value read from the
                // server.
                mListener.onSuccess(deviceInfoData, TAG);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure(ex, TAG);
            }
            if (ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
