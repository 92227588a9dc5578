/*
 * Logs a user in and, on success, publishes the session to the app's shared state. execute chooses
 * between the login and password just given and the identity saved earlier. For the saved identity
 * it uses the stored password if there is one, or the token kept in the service's bundle. It runs
 * one composite login call and passes the response to onSuccess. That method picks the login
 * result, user data, push endpoint and device list out of the sub-responses by URI pattern. When
 * all required parts are present, it fills the static user model, picks the active device, saves
 * the username and environment, stores the credentials and data in the service bundle, and calls
 * the Receiver. Every failure path ends in Receiver.failed.
 */
package inprogress.foobot.connection.requests.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.core.ExceptionLab;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.google.gson.Gson;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.helpers.I18N;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.model.ActiveQuarorix;
import inprogress.foobot.model.UserAuthentication;

import java.util.ArrayList;

/**
 * The request is its own listener, so results go through onSuccess and onFailure here before
 * reaching the Receiver.
 */
public class AuthenticationRequest extends Request implements Request.RequestListener
{
    private final static String TAG = AuthenticationRequest.class.getSimpleName();

    private String mInputLogin;
    private String mInputPassword;
    private String mStoredPassword;
    private String mStoredJwt;
    private String mStoredLogin;
    private RequestService mServiceInstance;
    private Receiver mCallback;
    private LOGIN_ENUM mLoginMethod;

    /**
     * Gets exactly one of the two calls on each path through execute that does not throw.
     */
    public interface Receiver
    {
        void authenticated();
        void failed(Exception e);
    }

    private enum LOGIN_ENUM
    {
        LOGIN_MANUALLY,
        LOGIN_USING_STORED_LOGIN_PWD
    }

    public AuthenticationRequest(RequestService service, String login, String password, Receiver callback)
    {
        super(null);
        setListener(this); //do not pass the callback here but in current constructor !!
        mInputLogin = login;
        mInputPassword = password;
        mCallback = callback;
        mServiceInstance = service;
        // Defaults to the stored identity; execute switches to manual as soon as any input is
        // given.
        mLoginMethod = LOGIN_ENUM.LOGIN_USING_STORED_LOGIN_PWD;
    }

    @Override
    public void execute()
    {
        User userClient = null;

        //try to connect through its saved identifiers first: the password of this run, else the session token.
        SharedPreferences settings = mServiceInstance.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Holds what a previous successful onSuccess put under the same key, including the token.
        UserAuthentication storedAuth = (UserAuthentication) mServiceInstance.getUserData().getSerializable("USER_AUTH");
        mStoredPassword = storedAuth != null ? storedAuth.getPassword() : null;
        mStoredJwt = storedAuth != null ? storedAuth.getJwt() : null;
        mStoredLogin = settings.getString("username", null);
        // Either field being non-null is enough, so a login without a password still counts as
        // manual.
        if (mInputLogin != null || mInputPassword != null)
        {
            mLoginMethod = LOGIN_ENUM.LOGIN_MANUALLY;
        }

        if (mLoginMethod == LOGIN_ENUM.LOGIN_MANUALLY)
        {
            Log.e(TAG, "Login manually");
            // The login is passed both as the user name and as the first credential argument.
            userClient = ClientFactory.buildLoggedUserClient(mInputLogin, mInputLogin, mInputPassword);
        }
        else if (mLoginMethod == LOGIN_ENUM.LOGIN_USING_STORED_LOGIN_PWD
                && mStoredLogin != null && (mStoredPassword != null || mStoredJwt != null))
        {
            Log.e(TAG, "Logging in using stored login / pwd or token");
            // The stored password is preferred; the token is used only when no password was kept.
            // Both need a stored username.
            userClient = mStoredPassword != null ? ClientFactory.buildLoggedUserClient(mStoredLogin, mStoredLogin, mStoredPassword)
                    : ClientFactory.buildLoggedUserClient(mStoredLogin, mStoredJwt);
        }

        // Reached when no input was given and no complete stored identity exists.
        if (userClient == null)
        {
            mCallback.failed(new Exception("Authentication failed."));
        }
        else
        {
            try
            {
                // A null response is reported through onFailure with no arguments, which reaches
                // the Receiver as a null exception.
                CompositeResponse loginResponse = userClient.CompositeLogin();
                if (loginResponse != null) {
                    onSuccess(loginResponse);
                }
                else {
                    onFailure();
                }
            }
            catch (ExceptionLab ex)
            {
                onFailure(ex);
                // The Receiver has already been told of the failure; only a host-resolution error
                // is also rethrown to the caller.
                if (ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host"))
                {
                    throw ex;
                }
            }
        }
    }

    @Override
    public void onSuccess(Object... response)
    {
        boolean loginOk = false;
        UserData userData = null;
        ArrayList<DeviceInfoData> deviceInfoDataList = new ArrayList<>();
        ArrayList<Attribute> userAttributes = new ArrayList<Attribute>();
        StompEndPointInfo stompInfo = null;

        // Only the first argument is read; it must be the CompositeResponse from execute.
        CompositeResponse loginResponse = (CompositeResponse) response[0];

        Gson gson = new Gson();

        if (mInputLogin == null || mInputPassword == null) //no input password => we should be here with a stored one...
        {
            mInputLogin = mStoredLogin;
            mInputPassword = mStoredPassword;
        }

        // A new client is built for later use rather than reusing the one from execute. It uses
        // the password when one is known, else the stored token.
        User userClient = mInputPassword != null ? ClientFactory.buildLoggedUserClient(mInputLogin, mInputLogin, mInputPassword)
                : ClientFactory.buildLoggedUserClient(mInputLogin, mStoredJwt);

        for (CompositeResponse.HttpResponse subresponse : loginResponse.responses)
        {
            Log.i(TAG, "URI: " + subresponse.uri + "\nPayload: " + subresponse.response);
            // The patterns need the URI to end with the shown segment and a trailing slash. For
            // example, ".../user/x/login/" matches while ".../user/x/login" does not.
            if (subresponse.uri.matches("^.*/user/.*/login/$"))
            {
                // Boolean.valueOf yields true only for the text "true" in any case; any other
                // payload counts as a failed login.
                loginOk = Boolean.valueOf(subresponse.response);

                if (!loginOk)
                {
                    Log.e(TAG, "error : " + subresponse.error + " / code : " + subresponse.status);
                    // Stops reading sub-responses, so data appearing after a failed login is
                    // ignored.
                    break;
                }
            }
            else if (subresponse.uri.matches("^.*/user/.*/get/$"))
            {
                //Succeeded->get its data
                userData = gson.fromJson(subresponse.response, UserData.class);
            }
            else if (subresponse.uri.matches("^.*/user/.*/stomp/$"))
            {
                stompInfo = gson.fromJson(subresponse.response, StompEndPointInfo.class);
            }
            else if (subresponse.uri.matches("^.*/device/.*/info/$"))
            {
                deviceInfoDataList.add(gson.fromJson(subresponse.response, DeviceInfoData.class));
            }
        }

        //We are authenticated, let's save the environment for the lib
        if (ClientFactory.getEnvironment() != null)
        {
            // Applied before any further call is made with this client.
            userClient.SetEnvironment(ClientFactory.getEnvironment());
        }


        if (loginOk)
        {
            // Fetched only after a confirmed login; otherwise the list stays empty.
            userAttributes = (ArrayList<Attribute>) userClient.GetUserAttributes();
        }

        Log.i(TAG, "login returns: " + loginOk);

        // All three parts are required; a login that returned true but lacked user data or the
        // push endpoint goes to the failure branch.
        if (loginOk && userData != null && stompInfo != null)
        {
            inprogress.foobot.model.User.setEmail(mInputLogin);
            inprogress.foobot.model.User.setPassword(mInputPassword);
            inprogress.foobot.model.User.setUserData(userData);
            inprogress.foobot.model.User.setId(userData.getId());
            inprogress.foobot.model.User.setUserClient(userClient);
            inprogress.foobot.model.User.setUserAttributes(userAttributes);

            if (userData.getAcceptLanguage() != null && !userData.getAcceptLanguage().isEmpty())
            {
                I18N.setLang(mServiceInstance, userData.getAcceptLanguage());
            }

            //Retrieve the Device Info for current user from the saved Preferences
            String activeQuarorixUuid = Preferences.getPreference(mServiceInstance, "active_quarorix_uuid");
            // The saved device UUID wins when it is still among the returned devices.
            DeviceInfoData activeDeviceData = null;
            for (DeviceInfoData device : deviceInfoDataList)
            {
                if (device.getUuid().equals(activeQuarorixUuid))
                {
                    activeDeviceData = device;
                    break;
                }
            }

            //if no quarorix was selected by the user, select first one by default
            if (activeDeviceData == null && !deviceInfoDataList.isEmpty())
            {
                // With no saved match the first device is used; with an empty list the active
                // device stays null.
                activeDeviceData = deviceInfoDataList.get(0);
            }

            //Now we can set the active Quarorix
            ActiveQuarorix.setInstance(mServiceInstance, activeDeviceData);

            Log.i("BIGINT", "Login Device: " + ActiveQuarorix.getInstance());

            SharedPreferences preferences = Preferences.getInstance(mServiceInstance);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("username", mInputLogin);
            editor.remove("PASSWORD"); //the password is not kept: the stored session holds the token
            editor.putString("ENVIRONMENT", ClientFactory.getEnvironment().name());

            // commit writes synchronously, so the username is saved before the Receiver is called.
            editor.commit();

            /**Extras to be available with Service Data*/
            UserAuthentication userAuth = new UserAuthentication(mInputLogin, mInputPassword, userClient.getJwt());
            // The next execute reads USER_AUTH back from this bundle to log in with the stored
            // password or token.
            Bundle bundle = mServiceInstance.getUserData();
            bundle.putSerializable("USER_AUTH", userAuth);
            bundle.putSerializable("USER_ATTRIBUTES", userAttributes);
            bundle.putSerializable("USER_DATA", userData);
            bundle.putSerializable("DEVICE_INFO_DATA_LIST", deviceInfoDataList);
            if (activeDeviceData != null)
            {
                bundle.putString("SELECTED_DEVICE_MAC", activeDeviceData.getMac());
            }
            bundle.putSerializable("STOMP_INFO", stompInfo);

            // Called only after the model, preferences and bundle are all updated.
            mCallback.authenticated();
        }
        else
        {
            // Both login methods lead here, so a rejected login always reaches the Receiver.
            if (mLoginMethod == LOGIN_ENUM.LOGIN_USING_STORED_LOGIN_PWD || mLoginMethod == LOGIN_ENUM.LOGIN_MANUALLY)
            {
                mCallback.failed(new Exception("Login failed."));
            }
        }
    }


    @Override
    public void onFailure(Object... errors)
    {
        Log.e(TAG, "Authentication request failed");
        // An empty call, as made for a null login response, yields a null error.
        Object error = errors.length > 0 ? errors[0] : null;
        if (error != null)
        {
            ExceptionLab exception = (ExceptionLab)error;
            Log.e(TAG, exception.getMessage());
        }

        // Any non-null argument must be an ExceptionLab, or the cast throws.
        mCallback.failed((ExceptionLab)error);
    }

}
