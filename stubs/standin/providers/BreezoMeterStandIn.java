// A stand-in for BreezoMeter's air-quality server (GET /baqi/), for running the app here: it holds hourly
// readings for a table of places and answers the reading of the place nearest to lat/lon for the current
// hour; a missing or unknown key gets an error answer.
package standin.providers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BreezoMeterStandIn extends HttpsStandIn {

    public static final int DEFAULT_PORT = 8443;

    private static final class Place {
        final String city;
        final double lat, lon;
        final int[] hourly;

        Place(String city, double lat, double lon, int[] hourly) {
            this.city = city;
            this.lat = lat;
            this.lon = lon;
            this.hourly = hourly;
        }
    }

    private final Set<String> keys = new HashSet<>();
    private final List<Place> places = new ArrayList<>();

    /** Accepts the given API keys; seeds a few places whose readings swing over the day. */
    public BreezoMeterStandIn(String... keys) {
        for (String key : keys) {
            this.keys.add(key);
        }
        seed("Paris", 48.8566, 2.3522, 62);
        seed("London", 51.5074, -0.1278, 70);
        seed("New York", 40.7128, -74.0060, 55);
        seed("San Francisco", 37.7749, -122.4194, 81);
        seed("Montreal", 45.5017, -73.5673, 76);
        seed("Tokyo", 35.6762, 139.6503, 48);
    }

    private void seed(String city, double lat, double lon, int base) {
        int[] hourly = new int[24];
        for (int h = 0; h < 24; h++) {
            // worse air at the traffic hours (8h and 18h), better at night
            int traffic = Math.max(0, 12 - 4 * Math.min(Math.abs(h - 8), Math.abs(h - 18)));
            hourly[h] = Math.max(0, Math.min(100, base - traffic + (h < 6 ? 8 : 0)));
        }
        addPlace(city, lat, lon, hourly);
    }

    /** Adds a place; one reading holds all day, 24 readings are taken per UTC hour. */
    public synchronized void addPlace(String city, double lat, double lon, int... readings) {
        places.add(0, new Place(city, lat, lon, readings));
    }

    @Override
    protected String[] hostProperties() {
        return new String[] {"BreezoMeterHost"};
    }

    @Override
    protected void serve(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        if (!path.equals("/baqi/") && !path.equals("/baqi")) {
            json(ex, 404, bmError(404, "Not found"));
            return;
        }
        if (!keys.contains(params.get("key"))) {
            json(ex, 401, bmError(20, "Invalid API key"));
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
        } catch (RuntimeException e) {
            json(ex, 400, bmError(30, "Invalid lat/lon"));
            return;
        }
        Place nearest = null;
        // Any lat/lon gets the nearest seeded place, however far away it is. The real service
        // reports on the requested spot itself.
        for (Place place : places) {
            if (nearest == null || distance(place, lat, lon) < distance(nearest, lat, lon)) {
                nearest = place;
            }
        }
        long now = System.currentTimeMillis();
        // The value is looked up by UTC hour in a fixed table, so the same readings repeat every
        // day, unlike the real service's live readings.
        int aqi = nearest.hourly[(int) (now / 3600000L % 24) % nearest.hourly.length];
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("city", nearest.city);
        all.put("breezometer_aqi", aqi);
        all.put("data_valid", true);
        Map<String, Object> answer = all;
        if (params.get("fields") != null) {
            answer = new LinkedHashMap<>();
            for (String field : params.get("fields").split(",")) {
                if (all.containsKey(field.trim())) {
                    answer.put(field.trim(), all.get(field.trim()));
                }
            }
        }
        json(ex, 200, answer);
    }

    private static double distance(Place place, double lat, double lon) {
        double dLat = Math.toRadians(place.lat - lat), dLon = Math.toRadians(place.lon - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(place.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.asin(Math.sqrt(a));
    }

    private static Map<String, Object> bmError(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        return answer;
    }
}
