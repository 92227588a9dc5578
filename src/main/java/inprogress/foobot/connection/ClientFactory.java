/*
 * Builds API clients from the liblabclient library (User, Device, Owner, ExtDevice) and applies
 * the currently selected environment and its API key to each one before returning it. initApiKeys
 * must run with an Android Context before any build, because the two keys are loaded from string
 * resources and stay null until then. The overloads that take UserAuthentication choose password
 * login or JWT login from what the credentials hold. The environment is a static value shared by
 * every later build; changing it does not touch clients that were already returned.
 */
package inprogress.foobot.connection;

import android.content.Context;

import com.quarorix.liblabclient.ApiClient;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.core.ServiceResolver;

import inprogress.foobot.R;
import inprogress.foobot.model.UserAuthentication;

/**
 * Factory class to create API clients with predefined configuration.
 */
public class ClientFactory {




    /**
     * Both keys are static and are read by setupApiEnvironment on each build, so a build made
     * before initApiKeys attaches a null key.
     */
    private static String uatApiKey; //key defined in Strings.xml
    private static String prodApiKey; //key defined in Strings.xml

    //current environment
    private static ServiceResolver.Environment environment = ServiceResolver.Environment.PROD; //default environment is prod

    //load keys defined on string.xml
    public static void initApiKeys(Context context) {
        uatApiKey = context.getString(R.string.uat_api_key);
        prodApiKey = context.getString(R.string.prod_api_key);
    }

    /**
     * With a null environment the client gets neither environment nor key. PROD and UAT each
     * attach their own key. Any other enum value gets SetEnvironment but no key.
     */
    private static void setupApiEnvironment(ApiClient client) {
        if (environment != null) {
            client.SetEnvironment(environment);
            if (environment == ServiceResolver.Environment.PROD) {
                client.setApiKey(prodApiKey);
            } else if (environment == ServiceResolver.Environment.UAT) {
                client.setApiKey(uatApiKey);
            }
        }
    }

    public static User buildUserClient(String emailAddress) {
        User user = new User(emailAddress);
        setupApiEnvironment(user);
        return user;
    }

    /**
     * With no JWT, the user name is passed as both user name and email address, so credentials
     * holding only "bob" and a password build User.Build("bob", "bob", password).
     */
    public static User buildLoggedUserClient(UserAuthentication credentials) {
        User user = null;
        if (credentials.getJwt() == null) {
            user = User.Build(credentials.getUserName(),credentials.getUserName(), credentials.getPassword());
        } else {
            user = User.Build(credentials.getUserName(), credentials.getJwt());
        }
        setupApiEnvironment(user);
        return user;
    }

    public static User buildLoggedUserClient(String userName, String emailAddress, String password) {
        User user = User.Build(userName, emailAddress, password);
        setupApiEnvironment(user);
        return user;
    }

    public static User buildLoggedUserClient(String username, String jwt) {
        User user = User.Build(username, jwt);
        setupApiEnvironment(user);
        return user;
    }

    public static Device buildLoggedDeviceClient(String uuid, String userName, String password) {
        Device device = Device.Build(uuid, userName, password);
        setupApiEnvironment(device);
        return device;
    }

    public static Device buildLoggedDeviceClient(String uuid,String jwt) {
        Device device = Device.Build(uuid, jwt);
        setupApiEnvironment(device);
        return device;
    }

    /**
     * Same choice as the user builder: a missing JWT means password login for the device
     * identified by uuid, otherwise JWT login.
     */
    public static Device buildLoggedDeviceClient(UserAuthentication userCredentials, String uuid) {
        Device device = null;
        if (userCredentials.getJwt() == null) {
            device = Device.Build(uuid, userCredentials.getUserName(),userCredentials.getPassword());
        } else {
            device = Device.Build(uuid, userCredentials.getJwt());
        }
        setupApiEnvironment(device);
        return device;
    }

    public static Owner buildLoggedOwnerClient(String userName, String emailAddress, String password) {
        Owner owner = Owner.Build(userName, emailAddress, password);
        setupApiEnvironment(owner);
        return owner;
    }

    /**
     * Like the user builder, the password path passes the user name twice, once as user name and
     * once as email address.
     */
    public static Owner buildLoggedOwnerClient(UserAuthentication userCredentials) {
        Owner owner = null;
        if (userCredentials.getJwt() == null) {
            owner = Owner.Build(userCredentials.getUserName(), userCredentials.getUserName(), userCredentials.getPassword());
        } else {
            owner = Owner.Build(userCredentials.getUserName(), userCredentials.getJwt());
        }
        setupApiEnvironment(owner);
        return owner;
    }

    /**
     * Unlike the other credential builders, this one tests for a missing password rather than a
     * missing JWT, so a null password always selects the JWT path even if the JWT is also null.
     */
    public static ExtDevice buildLoggedExtDeviceClient(UserAuthentication userCredentials, String token) {
        // Uses user name and password; a session restored from storage keeps no password, so its JWT.
        ExtDevice extDevice = userCredentials.getPassword() == null ? ExtDevice.Build(token, userCredentials.getJwt())
                : ExtDevice.Build(token, userCredentials.getUserName(),userCredentials.getPassword());
        setupApiEnvironment(extDevice);
        return extDevice;
    }

    /**
     * A non-null env first resets ApiClient's user API domain to null. Passing null skips that
     * reset and makes every later build skip environment and key setup.
     */
    public static void setEnvironment(ServiceResolver.Environment env) {
        if (env != null) {
            ApiClient.setUserApiDomain(null);
        }
        environment = env;
    }

    public static ServiceResolver.Environment getEnvironment() {
        return environment;
    }
}
