/*
 * Compares two brightness schedules field by field, treating two null fields as equal.
 */
package inprogress.foobot.model;

import com.quarorix.liblabclient.domain.BrightnessSchedulerData;

public class BirghtnessSchedulerDataHelper {

    /**
     * Brightness is compared with ==, while active, start, end and timezone use equals unless both
     * sides are null. A null on only one side makes the result false, and both arguments must be
     * non-null.
     */
    public static boolean equals(BrightnessSchedulerData lhs, BrightnessSchedulerData rhs) {
        return lhs.getBrightness() == rhs.getBrightness()
                && ((lhs.getActive() == null && rhs.getActive() == null) || (lhs.getActive() != null && rhs.getActive() != null && lhs.getActive().equals(rhs.getActive())))
                && ((lhs.getStart() == null && rhs.getStart() == null )|| (lhs.getStart() != null && rhs.getStart() != null && lhs.getStart().equals(rhs.getStart())))
                && ((lhs.getEnd() == null && rhs.getEnd() == null) || (lhs.getEnd() != null && rhs.getEnd() != null && lhs.getEnd().equals(rhs.getEnd())))
                && ((lhs.getTimezone() == null && rhs.getTimezone() == null) || (lhs.getTimezone() != null && rhs.getTimezone() != null && lhs.getTimezone().equals(rhs.getTimezone())));
    }

}
