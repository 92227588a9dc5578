/*
 * Saves a Quarorix device's notification thresholds with one call to a logged Device client, which
 * receives the uuid both when it is built and in the call itself. Success reaches onSuccess. An
 * authorization failure is logged and rethrown without a listener call. Any other failure reaches
 * onFailure and is then rethrown only when its message shows an unresolved host; otherwise it is
 * logged and dropped.
 */
package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

import java.util.List;

public class UpdateNotificationThresholdsRequest extends Request {

    private static final String TAG = UpdateNotificationThresholdsRequest.class.getSimpleName();
    private final String quarorixUuid;
    private final List<NotificationThreshold> thresholdList;

    /**
     * Basic constructor.
     *
     * @param quarorixUuid
     * @param thresholdList
     */
    public UpdateNotificationThresholdsRequest(String quarorixUuid, List<NotificationThreshold> thresholdList, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
        // The field keeps the caller's own list reference; no copy is made at construction.
        this.thresholdList = thresholdList;
    }

    @Override
    public void execute() throws Exception {
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(getCredentials(), quarorixUuid);

        try {
            deviceClient.setDeviceNotificationThresholds(quarorixUuid, thresholdList);
            if (mListener != null) {
                mListener.onSuccess();
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            // Host lookup failures both reach the listener and propagate out of execute.
            if (ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
