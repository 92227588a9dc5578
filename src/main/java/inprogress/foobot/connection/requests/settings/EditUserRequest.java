/*
 * Changes the logged-in user's email and/or password. Input is checked locally first: each failed
 * check reports one string resource through onFailure and returns before any network use. The
 * request then sends only the fields that differ from the stored credentials, with null for
 * unchanged ones. Internal server errors and other failures map to a generic message, and bad
 * requests map to an email-taken message. Unauthorized and host-resolution errors are rethrown
 * instead.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;
import android.util.Patterns;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.UsernamePassword;
import com.quarorix.liblabclient.exception.BadRequestException;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.R;
import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class EditUserRequest extends Request {

    private static final String TAG = EditUserRequest.class.getSimpleName();
    private final String password;
    private final String email;

    public EditUserRequest(String email, String password, RequestListener listener) {
        super(listener);

        this.password = password;
        this.email = email;
    }

    @Override
    public void execute() throws Exception {

        try {

            // Whitespace is stripped before the emptiness test, so an email of "   " counts as
            // missing.
            if (email == null || email.replaceAll("\\s+", "").isEmpty()) {
                if (mListener != null)
                    mListener.onFailure(R.string.error_email_missing);
                return;
            }

            // find() succeeds when an address pattern occurs anywhere in the string, not only when
            // the whole string is one address.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).find()) {
                if (mListener != null)
                    mListener.onFailure(R.string.error_email_invalid);
                return;
            }

            if (password == null || password.replaceAll("\\s+", "").isEmpty()) {
                if (mListener != null)
                    mListener.onFailure(R.string.error_password_missing);
                return;
            }

            // The length must be 6 to 20 characters inclusive, with whitespace counted: "abc12"
            // (5) is rejected and "abc123" (6) passes.
            if (password.length() < 6 || password.length() > 20) {
                if (mListener != null)
                    mListener.onFailure(R.string.error_password_invalid);
                return;
            }

            final User user = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());

            UsernamePassword usernamePassword = new UsernamePassword();


            // The comparison is exact and case-sensitive, so a change in letter case alone counts
            // as a new username.
            if (!getCredentials().getUserName().equals(email))
                usernamePassword.setUsername(email);
            else
                usernamePassword.setUsername(null);

            if (!password.equals(getCredentials().getPassword()))
                usernamePassword.setPassword(password);
            else
                usernamePassword.setPassword(null);

            // The email is passed as the first argument and also, when it differs, inside
            // usernamePassword.
            user.ChangeUserAndPassword(email,usernamePassword);

            if (mListener != null)
                mListener.onSuccess();


        } catch (InternalServerErrorException ex) {
            Log.e(TAG, "InternalServerErrorException " + ex.toString());

            if (mListener != null)
                mListener.onFailure(R.string.error_generic);
            return;

        } catch (BadRequestException ex) {
            Log.e(TAG, "BadRequestException " + ex.toString());

            if (mListener != null)
                mListener.onFailure(R.string.error_email_already_exists);
            return;

        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;

        } catch (Exception ex) {

            Log.e(TAG, "Failure : " + ex.toString());

            // This is rethrown before the listener is told, so only the caller handles
            // name-resolution failures.
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            if (mListener != null)
                mListener.onFailure(R.string.error_generic);
            return;
        }
    }
}
