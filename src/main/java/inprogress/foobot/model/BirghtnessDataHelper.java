/*
 * Compares two brightness settings by their brightness value alone; both must be non-null.
 */
package inprogress.foobot.model;

import com.quarorix.liblabclient.domain.BrightnessData;

public class BirghtnessDataHelper {
    public static boolean equals(BrightnessData lhs, BrightnessData rhs) {
        return lhs.getBrightness() == rhs.getBrightness();
    }
}
