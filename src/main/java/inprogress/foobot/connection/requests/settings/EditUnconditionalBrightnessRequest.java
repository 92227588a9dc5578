/*
 * Sets one device's fixed brightness level. Only the value from getBrightness() is sent, but
 * onSuccess receives the whole BrightnessData plus this class's simple name as a tag, and
 * onFailure gets the same tag. Unauthorized errors are rethrown with no callback. A
 * host-resolution failure reaches onFailure and is then rethrown.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class EditUnconditionalBrightnessRequest extends Request {

    private static final String TAG = EditUnconditionalBrightnessRequest.class.getSimpleName();
    private final BrightnessData brightnessData;
    private final String uuid;

    public EditUnconditionalBrightnessRequest(String uuid, BrightnessData brightnessData, RequestListener listener) {
        super(listener);

        this.uuid = uuid;
        this.brightnessData = brightnessData;
    }

    @Override
    public void execute() throws Exception {

        // This runs outside the try, so a failure in building the client reaches the caller
        // without a callback.
        final Device deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());

        try {
            // A null brightnessData fails here, and the generic catch routes that exception to
            // onFailure.
            deviceClient.SetUnconditionalBrightness(brightnessData.getBrightness());

            if (mListener != null)
                mListener.onSuccess(brightnessData, TAG);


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
