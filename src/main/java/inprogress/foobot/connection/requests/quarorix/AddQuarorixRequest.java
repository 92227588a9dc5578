/*
 * Attaches the device identified by uuid to the logged-in owner account through the Quarorix owner
 * client, using the credentials returned by getCredentials. An unauthorized error or an unresolved
 * host propagates out of execute without reaching the listener. Any other failure is logged and
 * reported through onFailure, and a completed call ends in a no-argument onSuccess.
 */
package inprogress.foobot.connection.requests.quarorix;

import android.util.Log;

import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.model.UserAuthentication;

public class AddQuarorixRequest extends Request {

    private static final String TAG = AddQuarorixRequest.class.getSimpleName();

    private UserAuthentication userAuth;
    private String uuid;

    public AddQuarorixRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        // Fetched outside the try, so a failure to obtain credentials propagates from execute
        // instead of being reported to the listener.
        userAuth = getCredentials();

        try {
            // The user name is passed twice, as the first two arguments of the client builder; a
            // session restored from storage keeps no password, so its JWT.
            Owner ownerClient = userAuth.getPassword() == null ? ClientFactory.buildLoggedOwnerClient(userAuth)
                    : ClientFactory.buildLoggedOwnerClient(userAuth.getUserName(), userAuth.getUserName(), userAuth.getPassword());
            ownerClient.Add(uuid);
        }catch (UnauthorizedException e){
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception ex) {
            if (ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failed : " + ex.getMessage());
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
