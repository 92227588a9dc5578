package inprogress.foobot;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quarorix.liblabclient.core.ServiceResolver;

import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.gcm.MessageReceivingService;
import inprogress.foobot.helpers.I18N;
import inprogress.foobot.helpers.Preferences;

/**
 * Application class: sets up the API keys, the backend environment of the last login, the
 * language, analytics and push registration, and holds the data bundle shared by the screens.
 */
public class FoobotApplication extends Application {

    private static final String TAG = FoobotApplication.class.getSimpleName();

    private static final String BREEZOMETER_API_KEY = "YOUR_BREEZOMETER_API_KEY";
    private static final String NEST_CLIENT_ID = "YOUR_NEST_CLIENT_ID";
    private static final String NEST_CLIENT_SECRET = "YOUR_NEST_CLIENT_SECRET";
    private static final String LUXGEO_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String LUXGEO_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Lives only as long as the process and is lost when it is killed. Bundle is not synchronized,
     * so use it from one thread.
     */
    private final Bundle dataBundle = new Bundle();

    @Override
    public void onCreate() {
        super.onCreate();
        // API keys are set before the environment and before the other steps below.
        ClientFactory.initApiKeys(this);
        restoreEnvironment();
        I18N.init(this);
        // Must run before any AnalyticsTrackers.getInstance call, which returns null until then.
        AnalyticsTrackers.initialize(this);
        // Started on every process start, so push registration is attempted each launch.
        startService(new Intent(this, MessageReceivingService.class));
    }

    /**
     * The environment stored at the last login is used again, so the stored session goes on
     * talking to the same backend; without one the ClientFactory default stays.
     */
    private void restoreEnvironment() {
        String environment = Preferences.getPreference(this, Preferences.ENVIRONMENT);
        // A missing or empty value keeps the ClientFactory default.
        if (environment != null && !environment.isEmpty()) {
            try {
                // valueOf needs the exact constant name. An unknown or renamed name throws, is
                // logged, and keeps the default.
                ClientFactory.setEnvironment(ServiceResolver.Environment.valueOf(environment));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown stored environment " + environment);
            }
        }
    }

    /**
     * The mutable bundle shared by the screens for the life of the process.
     */
    public static Bundle getDataBundle(Context context) {
        // Throws ClassCastException if the application context is not a FoobotApplication.
        return ((FoobotApplication) context.getApplicationContext()).dataBundle;
    }

    public static String getBreezoMeterApiKey() {
        return BREEZOMETER_API_KEY;
    }

    public static String getNestClientId() {
        return NEST_CLIENT_ID;
    }

    public static String getNestClientSecret() {
        return NEST_CLIENT_SECRET;
    }

    public static String getLuxGEOClientId() {
        return LUXGEO_CLIENT_ID;
    }

    public static String getLuxGEOClientSecret() {
        return LUXGEO_CLIENT_SECRET;
    }
}
