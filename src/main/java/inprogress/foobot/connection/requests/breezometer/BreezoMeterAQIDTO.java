package inprogress.foobot.connection.requests.breezometer;

import com.google.gson.annotations.SerializedName;

/**
 * BreezoMeter answer for the "breezometer_aqi" field (0 worst, 100 best); null when absent.
 */
public class BreezoMeterAQIDTO {

    /**
     * Integer rather than int, so a missing field stays null.
     */
    @SerializedName("breezometer_aqi")
    private Integer aqi;

    public Integer getAqi() {
        return aqi;
    }
}
