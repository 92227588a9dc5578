/*
 * Builds the URLs used to sign in to the LuxGEO service with OAuth and to query its devices and
 * structures, and recognizes the redirect that carries the authorization code. The host can be
 * replaced through the LuxGEOHost system property, read once when the class loads.
 * isOAUTHSuccessURL and extractCode check a redirect against the same pattern, and the extracted
 * code is what getAPIOAuthURL takes.
 */
package inprogress.foobot.helpers;

import android.util.Log;

import inprogress.foobot.FoobotApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LuxGEOHelper {

    private static final String TAG = LuxGEOHelper.class.getSimpleName();

    private static final String WEB_OAUTH_URL_FORMAT = System.getProperty("LuxGEOHost", "https://my.luxproducts.com") + "/connect/oauth/authorize?grant_type=authorization_code&client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=quarorix://authorize";
    /**
     * Matches the app's authorize redirect URI followed by ?code= and captures everything after it
     * as group 1.
     */
    private static final Pattern WEB_OAUTH_SUCCESS_PATTERN = Pattern.compile("^quarorix://authorize\\?code=(.*)$");
    private static final String API_OAUTH_URL_FORMAT = System.getProperty("LuxGEOHost", "https://my.luxproducts.com") + "/connect/oauth/token?code=%s&grant_type=authorization_code&redirect_uri=quarorix://authorize";
    private static final String API_DELETE_OAUTH_URL_FORMAT = System.getProperty("LuxGEOHost", "https://my.luxproducts.com") + "/connect/oauth/token/%s";
    private static final String DEVICES_URL_FORMAT = System.getProperty("LuxGEOHost", "https://my.luxproducts.com") + "/connect/api/v1/devices";
    private static final String STRUCTURES_URL_FORMAT = System.getProperty("LuxGEOHost", "https://my.luxproducts.com") + "/connect/api/v1/structures";

    public static String getWebOAuthURL(){
        Log.e(TAG, "getWebOAuthURL");
        // The template has no placeholders, so format returns it as is.
        return String.format(WEB_OAUTH_URL_FORMAT);
    }

    public static String getAPIOAuthURL(final String code){
        Log.e(TAG, "getAPIOAuthURL");
        // The code fills the template's only placeholder.
        return String.format(API_OAUTH_URL_FORMAT, code,  FoobotApplication.getLuxGEOClientId(), FoobotApplication.getLuxGEOClientSecret());
    }

    public static String getAPIOAuthDeleteURL(String authToken){
        Log.e(TAG, "getAPIOAuthDeleteURL");
        return String.format(API_DELETE_OAUTH_URL_FORMAT, authToken);
    }

    public static String getDevicesAPIURL(final String authToken){
        Log.e(TAG, "getDevicesAPIURL");
        return String.format(DEVICES_URL_FORMAT, authToken);
    }

    public static String getStructuresAPIURL(final String authToken){
        Log.e(TAG, "getStructuresAPIURL");
        return String.format(STRUCTURES_URL_FORMAT, authToken);
    }

    public static boolean isOAUTHSuccessURL(final String URL){
        Matcher matcher = WEB_OAUTH_SUCCESS_PATTERN.matcher(URL);
        Log.e(TAG, "isOAUTHSuccessURL");
        Log.e(TAG, "isOAUTHSuccessURL matcher : " + matcher);
        return matcher.matches();
    }

    /**
     * Returns null when the URL does not match; a matching redirect ending in ?code=xyz gives xyz.
     */
    public static String extractCode(final String URL){
        Matcher matcher = WEB_OAUTH_SUCCESS_PATTERN.matcher(URL);
        String code = null;
        if(matcher.matches()){
            code = matcher.group(1);
        }
        return code;
    }
}
