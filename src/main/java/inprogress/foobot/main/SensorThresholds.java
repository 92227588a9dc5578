/*
 * Holds three ascending cut-offs per measure, which getSensorState checks in order.
 */
package inprogress.foobot.main;

import java.io.Serializable;

public enum SensorThresholds implements Serializable{

  GLOBAL_INDEX(25f, 50f, 75f),
  PM            (12.5f, 25f, 37.5f),
  CO2           (625f, 1300f, 1925f),
  VOC           (150f, 300f, 450f),
  BREEZOMETER   (25f, 50f, 75f);

  public final float good;
  public final float fair;
  public final float poor;

  SensorThresholds(float good, float fair, float poor) {
    this.good = good;
    this.fair = fair;
    this.poor = poor;
  }

  public SensorState getSensorState(float sensorValue) {
    // Each bound is exclusive: with PM, 20 is not below 12.5 but is below 25, so it gives GOOD,
    // while exactly 37.5 gives POOR.
    return (sensorValue < good) ? SensorState.GREAT : (sensorValue < fair) ? SensorState.GOOD : (sensorValue < poor) ? SensorState.FAIR : SensorState.POOR;
  }

}
