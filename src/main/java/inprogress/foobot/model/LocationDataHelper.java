/*
 * Compares two LocationData values field by field on location, floor level and surface, with
 * null-aware equality for each field.
 */
package inprogress.foobot.model;

import com.quarorix.liblabclient.domain.LocationData;

public class LocationDataHelper {
    /**
     * Both fields null counts as a match and one null as a mismatch, so two records with all three
     * fields unset are equal. current and candidate themselves must be non-null.
     */
    public static boolean equals(LocationData current, LocationData candidate) {
        boolean res = false;
        if (((current.getLocation() == null && candidate.getLocation() == null)
             || (current.getLocation() != null && candidate.getLocation() != null
                 && current.getLocation().equals(candidate.getLocation())))
            &&
            ((current.getFloorLevel() == null && candidate.getFloorLevel() == null)
             || (current.getFloorLevel() != null && candidate.getFloorLevel() != null
                 && current.getFloorLevel().equals(candidate.getFloorLevel())))
            &&
            ((current.getSurface() == null && candidate.getSurface() == null)
             || (current.getSurface() != null && candidate.getSurface() != null
                 && current.getSurface().equals(candidate.getSurface())))) {
            res = true;
        }
        return res;
    }
}
