/*
 * Quality levels from best to worst, as returned by SensorThresholds.
 */
package inprogress.foobot.main;

public enum SensorState {
  GREAT,
  GOOD,
  FAIR,
  POOR
}
