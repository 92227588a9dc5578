/*
 * Sets the user's language through a logged-in user client. Unauthorized errors are rethrown with
 * no callback. Other failures go to onFailure, and a host-resolution failure is then rethrown as
 * well.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class EditLanguageRequest extends Request {

    private static final String TAG = EditLanguageRequest.class.getSimpleName();
    private final String language;

    public EditLanguageRequest(String language, RequestListener listener) {
        super(listener);

        this.language = language;
    }

    @Override
    public void execute() throws Exception {

        // This is built outside the try, so failures here skip both callbacks.
        final User userClient = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());

        try {

            // A null or empty language skips the server call, but onSuccess below still fires, so
            // callers see success with nothing changed.
            if (language != null && !language.isEmpty())
                userClient.SetLanguage(language);

            if (mListener != null)
                mListener.onSuccess();


        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            if (mListener != null)
                mListener.onFailure(ex);
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }

            Log.e(TAG, "Failure : " + ex.getMessage());
        }
    }
}
