/*
 * Names the gauge parts a touch can hit; NONE means a miss.
 */
package inprogress.foobot.main.gauge;

public enum GaugeZone {LEFT, RIGHT, BOTTOM, CENTER, NONE}
