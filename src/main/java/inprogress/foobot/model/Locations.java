/*
 * Holds process-wide location state: the currently selected LocationData, a table mapping six
 * built-in room keys to localized labels, and the same keys in display order. init fills both
 * collections from string resources. It must run before getLocationDisplay, get or getCount return
 * anything useful.
 */
package inprogress.foobot.model;

import android.content.Context;

import com.quarorix.liblabclient.domain.LocationData;

import inprogress.foobot.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Locations {
    private static LocationData currentLocation;
    private static final Map<String, String> DEFAULT_LOCATIONS = new HashMap<>(); // key must be lowercase
    private static final ArrayList<String> ORDERED_LOCATIONS = new ArrayList<>();

    public static void init(Context context) {
        DEFAULT_LOCATIONS.put("living room", context.getResources().getString(R.string.living_room));
        DEFAULT_LOCATIONS.put("kitchen", context.getResources().getString(R.string.kitchen));
        DEFAULT_LOCATIONS.put("bedroom", context.getResources().getString(R.string.bedroom));
        DEFAULT_LOCATIONS.put("play room", context.getResources().getString(R.string.play_room));
        DEFAULT_LOCATIONS.put("hall", context.getResources().getString(R.string.hall));
        DEFAULT_LOCATIONS.put("bathroom", context.getResources().getString(R.string.bathroom));

        // The list fixes the order used by get. A second init appends the keys again while the map
        // still holds six entries, and getCount reports the map's size.
        ORDERED_LOCATIONS.add("living room");
        ORDERED_LOCATIONS.add("kitchen");
        ORDERED_LOCATIONS.add("bedroom");
        ORDERED_LOCATIONS.add("play room");
        ORDERED_LOCATIONS.add("hall");
        ORDERED_LOCATIONS.add("bathroom");
    }

    public static LocationData getCurrentLocation() {
        return currentLocation;
    }

    public static void setCurrentLocation(LocationData location) {
        currentLocation = location;
    }

    public static Map<String, String> getDefaultLocations() {
        return DEFAULT_LOCATIONS;
    }

    public static String getLocationDisplay(String locationKey) {
        // Keys are stored lowercase, so "Kitchen" finds the localized kitchen label. An unknown
        // name, such as a custom room, is returned unchanged, and a null key throws.
        String l = DEFAULT_LOCATIONS.get(locationKey.toLowerCase());
        if (l == null) {
            l = locationKey;
        }
        return l;
    }

    public static boolean isDefaultLocation(LocationData location) {
        // An unset room is no custom one.
        return location.getLocation() == null || DEFAULT_LOCATIONS.containsKey(location.getLocation().toLowerCase());
    }

    public static String get(int position) {
        return ORDERED_LOCATIONS.get(position);
    }

    public static int getCount() {
        return DEFAULT_LOCATIONS.size();
    }

}
