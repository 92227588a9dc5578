/*
 * Holds process-wide static flags for connection and account state, plus the last MapThresholds
 * stored, which any class can read or overwrite at any time.
 */
package inprogress.foobot.connection;

import com.quarorix.liblabclient.domain.MapThresholds;

public class Data {


    public static boolean isConnected = false;
    public static Boolean isAccountJustCreated = false;

    /**
     * if user is adding a quarorix and connected
     */
    public static Boolean isAddingQuarorixAndConnected = false;

    /**
     * Package-visible, so classes in this package can assign it directly as well as through the
     * setter.
     */
    static MapThresholds mapThresholds;

    public static MapThresholds getMapThresholds() {
        return mapThresholds;
    }

    public static void setMapThresholds(MapThresholds thresholds) {
        mapThresholds = thresholds;
    }
}
