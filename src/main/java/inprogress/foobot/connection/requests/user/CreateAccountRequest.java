/*
 * Registers a new user account and then stores the chosen temperature unit as a user attribute.
 * execute creates the account with an anonymous client named by the user. It reads the account's
 * attributes, finds or adds the attribute named "temperature", sets its current value to the
 * chosen unit, and writes the list back. The listener gets onSuccess with no arguments, or
 * onFailure with the exception.
 */
package inprogress.foobot.connection.requests.user;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.UserCreate;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.TemperatureUnit;

import java.util.List;

public class CreateAccountRequest extends Request {

    private static final String TAG = CreateAccountRequest.class.getSimpleName();
    private final String userName;
    private final String password;
    private final String acceptLanguage;
    private final TemperatureUnit temperatureUnit;

    public CreateAccountRequest(final String userName, final String password, final String acceptLanguage, final TemperatureUnit temperatureUnit, final RequestListener listener)
    {
        super(listener);
        this.userName = userName;
        this.password = password;
        this.acceptLanguage = acceptLanguage;
        this.temperatureUnit = temperatureUnit;
    }

    @Override
    public void execute() throws Exception {

        try {
            // A client that is not logged in, built from the user name alone.
            final User userClient = ClientFactory.buildUserClient(userName);

            final UserCreate userCreate = new UserCreate();
            userCreate.setPassword(password);

            // The language is sent with the creation call; the returned data supplies the id for a
            // new attribute.
            final UserData userData = userClient.Create(userCreate, acceptLanguage);

            // Get user attributes
            final List<Attribute> userAttributes = userClient.GetUserAttributes();

            // Set temperature attribute
            Attribute temperatureAttribute = null;
            // The first attribute with the exact name "temperature" is used.
            for(final Attribute attribute : userAttributes)
            {
                if ( attribute.getName().equals("temperature") ) {
                    temperatureAttribute = attribute;
                    break;
                }
            }

            if ( temperatureAttribute == null )
            {
                // A new attribute gets the chosen unit as its value and the default unit as its
                // default.
                temperatureAttribute = new Attribute(userData.getId(), "temperature",
                        temperatureUnit.getName(),
                        TemperatureUnit.getDefaultUnit().getName());
                userAttributes.add(temperatureAttribute);
            }
            // Set in both cases, so an existing attribute also takes the chosen unit.
            temperatureAttribute.setCurrentValue(temperatureUnit.getName());

            // The whole list is written back, including attributes that were not changed.
            userClient.SetUserAttributes(userAttributes);

            if (mListener != null)
            {
                mListener.onSuccess();
            }

        } catch (final UnauthorizedException e) {
            // Rethrown without notifying the listener.
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (final Exception ex) {
            // Any other error, including one after the account was already created, is reported to
            // the listener first.
            if ( mListener != null )
            {
                mListener.onFailure(ex);
            }
            // A host-resolution error is reported and also rethrown to the caller.
            if ( ex.getMessage().contains("Unable to resolve host") )
            {
                throw ex;
            }
            Log.e(TAG, "Failed : " + ex.getMessage());
        }
    }
}
