/*
 * Reads the notification thresholds of one Quarorix device and passes the list to the listener.
 * The UUID is used twice: once to build the client from the stored credentials and once as the
 * argument of the threshold query. UnauthorizedException is rethrown without a callback. Other
 * failures go to onFailure and are rethrown only when their message contains "Unable to resolve
 * host"; otherwise they are logged.
 */
package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

import java.util.List;

/**
 * Request to get Quarorix notif thresholds.
 */

public class GetLuxGeoNotificationThresholdsRequest extends Request {


    private static final String TAG = GetLuxGeoNotificationThresholdsRequest.class.getSimpleName();
    private final String quarorixUuid;

    /**
     * Basic constructor.
     *
     * @param quarorixUuid
     */
    public GetLuxGeoNotificationThresholdsRequest(String quarorixUuid, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
    }

    @Override
    public void execute() throws Exception {
        // This overload takes credentials, unlike the JWT overload used in
        // LoadQuarorixAttributesRequest.
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(getCredentials(), quarorixUuid);

        try {
            // The list goes to onSuccess as returned, without filtering.
            List<NotificationThreshold> notificationThresholds = deviceClient.getDeviceNotificationThresholds(quarorixUuid);

            if (mListener != null) {
                mListener.onSuccess(notificationThresholds);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            // onFailure is called before the rethrow decision, so the listener also hears of
            // host-resolution failures.
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            if (ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
