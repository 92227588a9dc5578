/*
 * Holds the signed-in user's session as static state shared by the whole app: credentials, token,
 * library client, profile data, attributes, language and temperature unit. setUserData and
 * setUserAttributes store incoming data and also derive the language and the unit.
 * setTemperatureUnit edits the stored attribute list in place, so setUserAttributes must come
 * first. logout resets the client, session and stored password.
 */
package inprogress.foobot.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.UserData;

import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.requests.gcm.RemovePushDeviceRequest;
import inprogress.foobot.helpers.I18N;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.TemperatureUnit;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

public class User {
    private static String email;
    private static String password;
    private static UserData userData;
    private static List<Attribute> userAttributes;
    private static String jwt;
    private static com.quarorix.liblabclient.User userClient;
    private static int id;
    /**
     * Written by setUserAttributes and setTemperatureUnit; getTemperatureUnit reads the attribute
     * list instead of this field.
     */
    private static TemperatureUnit temperatureUnit;
    private static String language;

    public static final String TEMPERATURE_ATTRIBUTE_KEY = "temperature";

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        User.password = password;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        User.email = email;
    }

    public static UserData getUserData() {
        return userData;
    }

    public static List<Attribute> getUserAttributes() {
        return userAttributes;
    }

    public static String getJwt() {
        return jwt;
    }

    public static void setJwt(String jwt) {
        User.jwt = jwt;
    }

    public static TemperatureUnit getTemperatureUnit() {
        return getTemperatureUnit(User.userAttributes);
    }

    /**
     * Uses the first attribute named temperature and maps its current value. A null list or a
     * missing attribute falls back to the default unit, and so does a value that getByName returns
     * null for.
     */
    public static TemperatureUnit getTemperatureUnit(List<Attribute> attributes) {
        TemperatureUnit result = null;
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                if (attribute.getName().equals(TEMPERATURE_ATTRIBUTE_KEY)) {
                    result = TemperatureUnit.getByName(attribute.getCurrentValue());
                    break;
                }
            }
        }
        if (result == null) {
            result = TemperatureUnit.getDefaultUnit();
        }

        return result;
    }

    /**
     * userAttributes must be non-null. An existing temperature attribute is updated in place.
     * Otherwise a new one is appended with the user's id, the chosen unit as current value and the
     * default unit as default value.
     */
    public static void setTemperatureUnit(TemperatureUnit unit) {
        User.temperatureUnit = unit;

        Attribute attribute = null;
        for (Attribute a : User.userAttributes) {
            if (a.getName().equals(TEMPERATURE_ATTRIBUTE_KEY)) {
                attribute = a;
                break;
            }
        }

        if (attribute == null) {
            attribute = new Attribute(User.getId(), TEMPERATURE_ATTRIBUTE_KEY,
                                      unit.getName(), TemperatureUnit.getDefaultUnit().getName());
            userAttributes.add(attribute);
        }

        attribute.setCurrentValue(unit.getName());
    }

    public static int getId() {
        return id;
    }

    public static void setId(int id) {
        User.id = id;
    }

    public static void logout(final RequestService serviceInstance) {

        Log.i("bigint Logout", "LOGOUT");

        // Stop Intercom session and clear cache of data related to the user.
        Intercom.client().reset();

        // Passing null leaves the stored jwt as it was, since setUserClient only copies a token
        // from a non-null client.
        setUserClient(null);
        ActiveQuarorix.setInstance(serviceInstance, null);
        serviceInstance.addRequestToQueue(new RemovePushDeviceRequest(serviceInstance, null));
        serviceInstance.clearSession();
        serviceInstance.setAuthenticationState(false);

        SharedPreferences settings = Preferences.getInstance(serviceInstance);

        SharedPreferences.Editor editor = settings.edit();

        // SharedPreferences treats putting null like removing the key, so both the password and
        // the environment are dropped. commit writes synchronously before logout returns.
        editor.putString("PASSWORD", null);
        editor.remove("ENVIRONMENT");
        editor.commit();
    }

    public static void setUserClient(com.quarorix.liblabclient.User user) {
        userClient = user;
        if (userClient != null) {
            jwt = userClient.getJwt();
        }
    }

    public static com.quarorix.liblabclient.User getUserClient() {
        return userClient;
    }

    public static void setLanguage(String language) {
        User.language = language;
    }

    public static String getLanguage() {
        return User.language;
    }

    public static void setUserData(UserData userData) {
        User.userData = userData;
        String lang;
        // A missing or empty accept-language falls back to I18N.getLang(); userData itself must be
        // non-null.
        if (userData.getAcceptLanguage() != null && !userData.getAcceptLanguage().isEmpty()) {
            lang = userData.getAcceptLanguage();
        } else {
            lang = I18N.getLang();
        }
        setLanguage(lang);
    }

    public static void setUserAttributes(List<Attribute> userAttributes) {
        User.userAttributes = userAttributes;
        if (userAttributes != null) {
            for (Attribute a : userAttributes) {
                if (a.getName().equals(TEMPERATURE_ATTRIBUTE_KEY)) {
                    User.temperatureUnit = TemperatureUnit.getByName(a.getCurrentValue());
                    break;
                }
            }
        }
        // A unit left from an earlier call survives when the new list has no temperature
        // attribute. The default is used only while the field is still null.
        if (User.temperatureUnit == null) {
            User.temperatureUnit = TemperatureUnit.getDefaultUnit();
        }
    }

    /**
     * Does what setTemperatureUnit does, but on the caller's list and id, without touching static
     * state. A newly created attribute gets the unit from its constructor, and only an existing
     * one is updated.
     */
    public static void setTemperatureAttribute(ArrayList<Attribute> userAttributes,
                                               TemperatureUnit unit, int id) {
        Attribute attribute = null;
        for (Attribute a : userAttributes) {
            if (a.getName().equals(TEMPERATURE_ATTRIBUTE_KEY)) {
                attribute = a;
                break;
            }
        }

        if (attribute == null) {
            attribute = new Attribute(id, TEMPERATURE_ATTRIBUTE_KEY,
                                      unit.getName(), TemperatureUnit.getDefaultUnit().getName());
            userAttributes.add(attribute);
        } else {
            attribute.setCurrentValue(unit.getName());
        }
    }
}
