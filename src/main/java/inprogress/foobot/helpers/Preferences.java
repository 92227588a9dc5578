/*
 * Holds the keys of the app's shared-preference entries and gives string read and write access to
 * one preferences file. The file is opened lazily from whichever Context is passed first, then
 * cached in a static field. MessageReceivingService writes its token to the same file by name.
 */
package inprogress.foobot.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Preferences {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "PASSWORD";
    public static final String JSON_SESSION = "JSON_SESSION";
    public static final String NOTIFICATION_TOKEN = "token";
    public static final String LOCATION_NOTIFICATION = "LOCATION_NOTIFICATION";
    public static final String POLLUTION_NOTIFICATION = "POLLUTION_NOTIFICATION";
    public static final String TOCTOC_NOTIFICATION = "TOCTOC_NOTIFICATION";
    public static final String NEST_ACCESS_TOKEN = "NEST_ACCESS_TOKEN";
    public static final String LUXGEO_ACCESS_TOKEN = "LUXGEO_ACCESS_TOKEN";
    public static final String LANGUAGE = "lang";
    public static final String ENVIRONMENT = "ENVIRONMENT";
    public static final String ACTIVE_QUARORIX_UUID = "active_quarorix_uuid";
    public static final String WIFI_SSID = "pref_ssid";
    public static final String WIFI_PASSWORD = "pref_pswd";

    public static final String MAIL_SUPPORT = "support@mail.example";

    public final static String PREFS_NAME = "MyPrefsFile";

    private static SharedPreferences instance = null;

    /**
     * On versions after Gingerbread the file is reopened with MODE_MULTI_PROCESS, replacing the
     * handle opened just before.
     */
    private static void initPreferences(Context context) {
        instance = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            instance = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static void setPreference(Context context, String key, String value) {
        if (instance == null)
            initPreferences(context);

        SharedPreferences.Editor editor = instance.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    public static String getPreference(Context context, String key) {
        if (instance == null)
            initPreferences(context);

        // A missing key reads as an empty string, never null; I18N relies on this to detect that
        // no language was saved.
        String val = instance.getString(key, "");
        return val;
    }

    public static SharedPreferences getInstance(Context context) {
        if (instance == null){
            initPreferences(context);
        }

        return instance;
    }
}
