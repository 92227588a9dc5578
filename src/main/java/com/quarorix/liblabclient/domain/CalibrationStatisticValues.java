package com.quarorix.liblabclient.domain;

/** Statistics of one sensor over a calibration. */
public class CalibrationStatisticValues {
}
