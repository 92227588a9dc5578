package com.quarorix.liblabclient.domain.outdoor;

/** An outdoor measuring station and the city it stands for. */
public class CityStation {
}
