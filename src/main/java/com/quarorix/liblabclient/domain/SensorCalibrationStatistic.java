/*
 * Holds one CalibrationStatisticValues object for each of five measured quantities (tmp, co2, hum,
 * voc and pm), exposed through plain getters and setters. There is no validation and there are no
 * defaults, so a quantity whose setter is never called reads back as null.
 */
package com.quarorix.liblabclient.domain;

public class SensorCalibrationStatistic {
    /**
     * Getters and setters are declared in a different order from these fields; nothing depends on
     * that order.
     */
    private CalibrationStatisticValues tmp;
    private CalibrationStatisticValues co2;
    private CalibrationStatisticValues hum;
    private CalibrationStatisticValues voc;
    private CalibrationStatisticValues pm;

    public CalibrationStatisticValues getPm() {
        return pm;
    }

    public void setPm(CalibrationStatisticValues pm) {
        this.pm = pm;
    }

    public CalibrationStatisticValues getCo2() {
        return co2;
    }

    public void setCo2(CalibrationStatisticValues co2) {
        this.co2 = co2;
    }

    public CalibrationStatisticValues getHum() {
        return hum;
    }

    public void setHum(CalibrationStatisticValues hum) {
        this.hum = hum;
    }

    public CalibrationStatisticValues getTmp() {
        return tmp;
    }

    public void setTmp(CalibrationStatisticValues tmp) {
        this.tmp = tmp;
    }

    public CalibrationStatisticValues getVoc() {
        return voc;
    }

    public void setVoc(CalibrationStatisticValues voc) {
        this.voc = voc;
    }
}
