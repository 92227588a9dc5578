/*
 * Decides whether a location falls in a country on a fixed list of ISO country codes.
 */
package inprogress.foobot.helpers;

import com.quarorix.liblabclient.domain.GeoLocation;

import java.util.Arrays;
import java.util.List;

public class BreezoMeterHelper {

    private static List<String> allowedCountryCodes = Arrays.asList("DK", "FR", "DE", "ES", "IE", "GB", "JP", "HK", "KR", "US", "IL",
            "CA", "TW", "BE", "AT", "CH", "SG", "NL", "SE", "FI", "NO", "IT", "LU", "PT", "DE", "PL");

    /**
     * Tests whether the country of a geo location is in the allowed country list.
     */
    public static boolean isGeoLocationAllowed(final GeoLocation geoLocation) {
        if(geoLocation == null) {
            throw new IllegalArgumentException("geoLocation parameter must not be null");
        }

        // Matching is exact and case-sensitive, so a lowercase code or a null country code yields
        // false.
        return allowedCountryCodes.contains(geoLocation.getCountryCode());
    }
}
