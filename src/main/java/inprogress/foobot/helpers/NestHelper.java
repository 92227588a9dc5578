/*
 * Builds the URLs for Nest OAuth sign-in, token exchange and token deletion, and for device and
 * structure queries. It also recognizes the callback redirect that carries the authorization code.
 * Each host can be overridden through the NestHomeHost, NestApiHost or NestDeveloperApiHost system
 * property, read when the class loads.
 */
package inprogress.foobot.helpers;

import inprogress.foobot.FoobotApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NestHelper {

    private static final String WEB_OAUTH_URL_FORMAT = System.getProperty("NestHomeHost", "https://home.nest.com") + "/login/oauth2?client_id=%s&state=STATE";
    /**
     * The state value must be the literal STATE sent in the web URL. The code is captured as group
     * 1 and runs to the end of the URL.
     */
    private static final Pattern WEB_OAUTH_SUCCESS_PATTERN = Pattern.compile("^http://localhost:8080/auth/nest/callback\\?state=STATE&code=(.*)$");
    private static final String API_OAUTH_URL_FORMAT = System.getProperty("NestApiHost", "https://api.home.nest.com") + "/oauth2/access_token?client_id=%s&code=%s&client_secret=%s&grant_type=authorization_code";
    private static final String API_DELETE_OAUTH_URL_FORMAT = System.getProperty("NestApiHost", "https://api.home.nest.com") + "/oauth2/access_tokens/%s";
    private static final String DEVICES_URL_FORMAT = System.getProperty("NestDeveloperApiHost", "https://developer-api.nest.com") + "/devices?auth=%s";
    private static final String STRUCTURES_URL_FORMAT = System.getProperty("NestDeveloperApiHost", "https://developer-api.nest.com") + "/structures?auth=%s";

    public static String getWebOAuthURL(){
        return String.format(WEB_OAUTH_URL_FORMAT, FoobotApplication.getNestClientId());
    }

    public static String getAPIOAuthURL(final String code){
        // Argument order follows the template: client id, code, client secret.
        return String.format(API_OAUTH_URL_FORMAT, FoobotApplication.getNestClientId(), code,  FoobotApplication.getNestClientSecret());
    }

    public static String getAPIOAuthDeleteURL(String authToken){
        return String.format(API_DELETE_OAUTH_URL_FORMAT, authToken);
    }

    public static String getDevicesAPIURL(final String authToken){
        // The access token goes into the auth query parameter.
        return String.format(DEVICES_URL_FORMAT, authToken);
    }

    public static String getStructuresAPIURL(final String authToken){
        return String.format(STRUCTURES_URL_FORMAT, authToken);
    }

    public static boolean isOAUTHSuccessURL(final String URL){
        Matcher matcher = WEB_OAUTH_SUCCESS_PATTERN.matcher(URL);
        return matcher.matches();
    }

    public static String extractCode(final String URL){
        // Returns null unless the URL matches; a callback ending in state=STATE&code=abc yields
        // abc.
        Matcher matcher = WEB_OAUTH_SUCCESS_PATTERN.matcher(URL);
        String code = null;
        if(matcher.matches()){
            code = matcher.group(1);
        }
        return code;
    }
}
