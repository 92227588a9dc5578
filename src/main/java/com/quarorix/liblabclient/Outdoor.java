/*
 * Client for outdoor air-station data on "OutdoorLabHost". Requests are query-string paths laid
 * over a shorter URL template set in the constructor. The short overloads default the provider to
 * "GR" and delegate to the full forms. Station ids are joined into a comma list, and the interval
 * enum supplies its lowercase wire text.
 */
package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.outdoor.CityStation;
import com.quarorix.liblabclient.domain.outdoor.StationData;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Outdoor
extends ApiClient
{
    /**
     * Each constant carries the text sent in the "interval" query, so WEEK is sent as "week".
     */
    public static enum DataInterval
    {
        H24("24h"),
        DAY("day"),
        WEEK("week"),
        MONTH("month"),
        LAST("last");

        String value;
        DataInterval(String value){ this.value = value; }
    }

    /**
     * A named subclass gives prepRequest a Class whose generic superclass keeps the key and value
     * types, which a raw HashMap.class would lose to erasure.
     */
    public static class Cities
    extends HashMap<String, List<List<Object>>>
    {}

    public Outdoor(String sUserName)
    {
        super("outdoor", sUserName);
        // Replaces the inherited URL template with one made only of host, version and resource
        // segments; the user name given to super has no placeholder in it.
        sBaseUrl = "{host}/{version}/{what}/";
    }

    public static Outdoor Build(String sUserName, String sAuthUsername, String sAuthPassword)
    {
        return Build(sUserName, sAuthUsername, sAuthPassword, Outdoor.class);
    }

    public static Outdoor Build(String sUserName, String jsonWebToken)
    {
        return Build(sUserName, jsonWebToken, Outdoor.class);
    }

    public static Outdoor Build(String sUserName)
    {
        return Build(sUserName, Outdoor.class);
    }

    public static Outdoor Build(String sUserName, AuthData cAuthData)
    {
        return Build(sUserName, cAuthData, Outdoor.class);
    }

    public Cities allCities(long lastSync)
    {
        return allCities(lastSync, "GR");
    }
    
    public Cities allCities(long lastSync, String provider)
    {
        // lastSync is written in decimal and the provider is inserted as given, so (0, "GR") gives
        // "cities?lastsync=0&provider=GR".
        return prepRequest("get", "OutdoorLabHost", "cities?lastsync={lastsync}&provider={provider}"
                .replace("{lastsync}", lastSync + "")
                .replace("{provider}", provider),
                Cities.class);
    }

    public Integer nearestStation(double latitude, double longitude)
    {
        return nearestStation(latitude, longitude, "GR");
    }
    
    public CityStation nearestStationDefinition(double latitude, double longitude)
    {
        return nearestStationDefinition(latitude, longitude, "GR");
    }

    public Integer nearestStation(double latitude, double longitude, String provider)
    {
        // The coordinates use Java's default double-to-text form, so 48.85 becomes "48.85" in the
        // lat parameter. The reply is read as an Integer.
        return prepRequest("get", "OutdoorLabHost", "cities/near?lat={lat}&lon={lon}&provider={provider}"
                .replace("{lat}", latitude + "")
                .replace("{lon}", longitude + "")
                .replace("{provider}", provider),
                Integer.class);
    }

    public CityStation nearestStationDefinition(double latitude, double longitude, String provider)
    {
        // Same query as nearestStation plus "info=full", and the reply is read as a full
        // CityStation rather than an Integer.
        return prepRequest("get", "OutdoorLabHost", "cities/near?lat={lat}&lon={lon}&provider={provider}&info=full"
                .replace("{lat}", latitude + "")
                .replace("{lon}", longitude + "")
                .replace("{provider}", provider),
                CityStation.class);
    }

    public Integer bestStation(String cityName)
    {
        return bestStation(cityName, "GR");
    }

    public Integer bestStation(String cityName, String provider)
    {
        try {
            // URLEncoder turns spaces into "+" and non-ASCII into UTF-8 escapes, so "São Paulo"
            // becomes "S%C3%A3o+Paulo". The checked encoding exception and any other failure are
            // rethrown unchecked.
            return prepRequest("get", "OutdoorLabHost", "cities/best_station?cityName={cityName}&provider={provider}"
                    .replace("{cityName}", URLEncoder.encode(cityName, "UTF-8"))
                    .replace("{provider}", provider),
                    Integer.class);
        } catch (Exception exc) { throw new RuntimeException(exc); }
    }

    public <T extends StationData> List<T> stationData(Integer stationId, DataInterval interval, Class<T> dataType)
    {
        // Wraps the single id in a one-element list and reuses the list form.
        return stationData(Arrays.asList(stationId), interval, dataType);
    }

    public <T extends StationData> List<T> stationData(List<Integer> stationIds, DataInterval interval, Class<T> dataType)
    {
        // The reply is read as a list of whatever StationData subtype the caller passes, so one
        // query serves each data shape.
        return prepRequestList("get", "OutdoorLabHost", "cities/data?stationIds={stationIds}&interval={interval}"
                .replace("{stationIds}", mkString(stationIds))
                .replace("{interval}", interval.value),
                dataType);
    }

    /**
     * Joins ids with commas and no trailing separator, so [3, 7, 12] gives "3,7,12"; a null or
     * empty list gives "".
     */
    private String mkString(List<Integer> cityIds)
    {
        StringBuffer strIds = new StringBuffer();
        if (cityIds != null && !cityIds.isEmpty())
        {
            String comma = "";
            for (Integer id : cityIds)
            {
                strIds.append(comma).append(id);
                comma = ",";
            }
        }
        return strIds.toString();
    }
}
