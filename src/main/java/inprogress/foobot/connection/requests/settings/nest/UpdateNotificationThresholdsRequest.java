/*
 * Sends every notification threshold of one Quarorix device through a Device client logged in with
 * the stored credentials, keyed by that device's uuid. Building the request already logs each
 * threshold. Running it calls onSuccess, or rethrows an authorization failure without a listener
 * call. Any other failure reaches onFailure and is rethrown only when its message shows an
 * unresolved host.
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
 * Saves the full threshold list for one Quarorix in a single call.
 */
public class UpdateNotificationThresholdsRequest extends Request {
    private static final String TAG = UpdateNotificationThresholdsRequest.class.getSimpleName();

    private final String quarorixUuid;
    private final List<NotificationThreshold> thresholdList;

    public UpdateNotificationThresholdsRequest(String quarorixUuid, List<NotificationThreshold> thresholdList, RequestListener listener) {
        super(listener);

        this.quarorixUuid = quarorixUuid;
        // The caller's own list is kept, not a copy, so later changes to it are what execute
        // sends.
        this.thresholdList = thresholdList;
        // Each entry's sensor and high value are logged at error level as soon as the request is
        // built, before it runs. A null list throws here from size().
        for(int index = 0; index < thresholdList.size(); index++) {
            Log.e(TAG, "<<>> thresholdList getSensor : "+thresholdList.get(index).getSensor());
            Log.e(TAG, "<<>> thresholdList high : "+thresholdList.get(index).high);
        }
    }

    @Override
    public void execute() throws Exception {
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(getCredentials(), quarorixUuid);
        try {
            // The uuid is passed again even though the client was built for it.
            deviceClient.setDeviceNotificationThresholds(quarorixUuid, thresholdList);
            if(mListener != null) {
                mListener.onSuccess();
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            // Rethrown with no listener call, so only the code running execute sees it.
            throw ex;

        } catch (Exception ex) {
            if(mListener != null) {
                mListener.onFailure(ex);
            }
            // Host lookup failures both reach onFailure and propagate; all others end at the log
            // line.
            if(ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : "+ex.getMessage());
        }
    }
}
