/*
 * Lists the time units from minutes up to months.
 */
package inprogress.foobot.model;

public enum DurationType {
    MINUTES,
    HOURS,
    DAYS,
    WEEKS,
    MONTHS;
}
