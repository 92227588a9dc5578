package com.quarorix.liblabclient.domain.outdoor;

/** An outdoor measuring station and the city it stands for. */
public class CityStation {

    public int stationId;
    public String city;
    public String countryCode;
    public double latitude;
    public double longitude;
    public String provider;
}
