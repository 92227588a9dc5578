/*
 * Registers this handset for push messages. It reads the stored push token, hashes the telephony
 * device ID with SHA-1 to form a device identifier, and sends both through a logged-in user
 * client. When no token is stored nothing is sent, yet the listener still gets onSuccess.
 * Unauthorized and host-resolution errors are rethrown to the caller without notifying the
 * listener; any other failure goes to onFailure.
 */
package inprogress.foobot.connection.requests.gcm;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.DeviceToken;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.Utils;

public class AddPushDeviceRequest extends Request {

    private static final String TAG = AddPushDeviceRequest.class.getSimpleName();
    private Context context;

    public AddPushDeviceRequest(Context context) {
            // The one-argument form passes a null listener, so results show only in logs or as a
            // rethrown exception.
            super(null);
            this.context = context;
    }

    public AddPushDeviceRequest(Context context, Request.RequestListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public void execute() throws Exception {

        User user;

        try {
            user = ClientFactory.buildLoggedUserClient(getCredentials());

            String gcmToken = Preferences.getPreference(context, "token");


            if(gcmToken != null && !gcmToken.isEmpty()) {

                //Retrieve the IMEI
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();

                //Add a new Device
                DeviceToken deviceToken = new DeviceToken();
                // Only the SHA-1 of the raw ID is sent, and that hash becomes the device
                // identifier.
                deviceToken.setDeviceId(Utils.SHA1(imei));
                deviceToken.setAndroid(gcmToken);


                Log.i(TAG, "ABOUT TO ADD PUSH DEVICE " + gcmToken + " deviceId: " + deviceToken.getDeviceId());

                user.AddPushDevice(deviceToken);
            }

        } catch (UnauthorizedException ex) {

            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            // Name-resolution failures are rethrown before the listener is told, so the caller
            // alone has to handle them.
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")){
                throw ex;
            }

            Log.e(TAG, "Failed : " + ex.getMessage());

            if (mListener != null)
                mListener.onFailure(ex);
            return;
        }

        if (mListener != null)
            mListener.onSuccess();
    }

}
