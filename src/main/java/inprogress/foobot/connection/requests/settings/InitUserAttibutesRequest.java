/*
 * Sets the user's temperature unit attribute. It fetches the whole attribute list, finds the entry
 * named "temperature" or appends a new one, and sets its current value to the chosen unit's name.
 * It then writes the full list back. Unauthorized errors are rethrown with no callback. Other
 * failures go to onFailure, followed by a rethrow for host-resolution failures.
 */
package inprogress.foobot.connection.requests.settings;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.TemperatureUnit;

import java.util.List;

public class InitUserAttibutesRequest extends Request {

    private static final String TAG = InitUserAttibutesRequest.class.getSimpleName();
    private final int userId;
    private final TemperatureUnit temperatureUnit;


    public InitUserAttibutesRequest(int userId, TemperatureUnit temperatureUnit, Request.RequestListener listener) {
        super(listener);

        this.userId = userId;
        this.temperatureUnit = temperatureUnit;
    }

    @Override
    public void execute() throws Exception {

        final User userClient = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());

        try {
            List<Attribute> attributes = userClient.GetUserAttributes();

            Attribute temperatureAttribute = null;

            // The first match wins, so a second "temperature" entry would stay in the list
            // unchanged.
            for (Attribute attribute : attributes)
                if (attribute.getName().equals("temperature")) {
                    temperatureAttribute = attribute;
                    break;
                }

            if (temperatureAttribute == null) {
                // A new attribute gets the user ID, the chosen unit's name and the default unit's
                // name. The list returned by GetUserAttributes must accept add().
                temperatureAttribute = new Attribute(userId,"temperature",temperatureUnit.getName(), TemperatureUnit.getDefaultUnit().getName());
                attributes.add(temperatureAttribute);
            }

            // This runs for found and new entries alike, so an existing attribute always ends up
            // with the requested unit.
            temperatureAttribute.setCurrentValue(temperatureUnit.getName());

            userClient.SetUserAttributes(attributes);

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
