/*
 * Reads the notification thresholds of the device identified by quarorixUuid, using a device
 * client built from the stored credentials, and hands the list to the listener. Authorization
 * errors bypass the listener and are rethrown. Other errors go to onFailure, and those whose
 * message mentions an unresolvable host are rethrown too.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

import java.util.List;

/**
 * Reads the notification thresholds configured for one Quarorix.
 */
public class GetNestNotificationThresholdsRequest extends Request {
    private static final String TAG = GetNestNotificationThresholdsRequest.class.getSimpleName();

    private final String quarorixUuid;


    public GetNestNotificationThresholdsRequest(String quarorixUuid, RequestListener listener) {
        super(listener);

        this.quarorixUuid = quarorixUuid;
    }

    @Override
    public void execute() throws Exception {
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(getCredentials(), quarorixUuid);
        try {
            // The same uuid serves both to build the client and as the query key.
            List<NotificationThreshold> notificationThresholds = deviceClient.getDeviceNotificationThresholds(quarorixUuid);

            if(mListener != null) {
                mListener.onSuccess(notificationThresholds);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {
            if(mListener != null) {
                mListener.onFailure(ex);
            }
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            // Reached only for failures that were not rethrown, so it logs what stays inside this
            // request.
            Log.e(TAG, "Failure : "+ex.getMessage());
        }
    }
}
