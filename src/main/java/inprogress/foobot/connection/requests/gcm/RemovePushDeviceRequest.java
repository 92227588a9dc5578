/*
 * Unregisters this handset's push token from the server. Credentials are read once at construction
 * from the service's user data, so execute works from that snapshot. If a non-empty token is
 * stored, it is sent in a DeviceToken that holds only the token. Otherwise no call is made and the
 * listener still gets onSuccess. Unauthorized and host-resolution errors are rethrown without a
 * callback; other failures reach onFailure.
 */
package inprogress.foobot.connection.requests.gcm;

import android.content.Context;
import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.DeviceToken;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.model.UserAuthentication;

public class RemovePushDeviceRequest extends Request {

    private static final String TAG = RemovePushDeviceRequest.class.getSimpleName();
    private Context context;
    private final UserAuthentication auth;

    /**
     * The context must be a RequestService, or the cast in this constructor fails.
     */
    public RemovePushDeviceRequest(Context context, Request.RequestListener listener) {
        super(listener);
        this.context = context;
        // Logout clears the session just after queueing this, so the credentials are taken now.
        auth = (UserAuthentication) ((RequestService) context).getUserData().getSerializable("USER_AUTH");
    }

    @Override
    public void execute() throws Exception {

        User user;

        try {
            user = ClientFactory.buildLoggedUserClient(auth.getUserName(), auth.getJwt());

            String gcmToken = Preferences.getPreference(context, "token");

            Log.i(TAG, "ABOUT TO REMOVE PUSH DEVICE " + gcmToken);


            if(gcmToken != null && !gcmToken.isEmpty()) {
                // Double-brace initialisation creates an anonymous DeviceToken subclass whose
                // initialiser sets only the Android token.
                user.RemovePushDevice(new DeviceToken(){{setAndroid(gcmToken);}});
            }

        } catch(UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch(Exception ex) {

            Log.i(TAG, "Exception " + ex.getMessage());


            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")){
                throw ex;
            }

            if (mListener != null)
                mListener.onFailure(ex);
            return;
        }

        if (mListener != null)
            mListener.onSuccess();
    }

}
