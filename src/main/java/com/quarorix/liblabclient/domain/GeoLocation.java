/*
 * Serializable bean for a device's position and place. The coordinates are primitive doubles, so
 * an unset position reads 0.0, 0.0 rather than null.
 */
package com.quarorix.liblabclient.domain;

import java.io.Serializable;

/** Where a device is: coordinates, city and ISO country code (upper case). */
public class GeoLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private double lat;
    private double lon;
    private String city;
    /**
     * The code is stored as given, and the setter neither upper-cases nor checks it.
     */
    private String countryCode;

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
}
