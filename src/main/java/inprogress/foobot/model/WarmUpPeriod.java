/*
 * Works out which sensor warm-up phase a device is in for one measure type, and how far through
 * that phase it is. The static factory reads the device's reboot and initial-usage periods from
 * the device info. It compares them with fixed limits per measure type and returns an immutable
 * result holding the phase type, the current step and the total number of steps.
 */
package inprogress.foobot.model;

import com.quarorix.liblabclient.domain.DeviceInfoData;

public class WarmUpPeriod {
    /**
     * Each field is set once in the constructor and only read afterwards. For NORMAL both counts
     * are 0.
     */
    private WarmUpPeriodType type;
    private int currentStep;
    private int nbStep;

    public WarmUpPeriod(WarmUpPeriodType type, int currentStep, int nbStep) {
        this.type = type;
        this.currentStep = currentStep;
        this.nbStep = nbStep;
    }

    /**
     * A null reboot period becomes Integer.MAX_VALUE, so it can never start a REBOOT phase. A null
     * usage period becomes 0 days, which for every measure type starts the INIT phase at step 0.
     */
    public static WarmUpPeriod getFromDeviceInfo(DeviceInfoData deviceInfo, MeasureType measureType) {
        int rebootPeriod = Integer.MAX_VALUE;
        if (deviceInfo.getRebootPeriod() != null) {
            rebootPeriod = deviceInfo.getRebootPeriod().intValue();
        }

        int initUsagePeriod = 0;
        if (deviceInfo.getInitUsagePeriod() != null) {
            // Divides by 86400, the number of seconds in a day, to get whole days; the int cast
            // drops the fraction. For example, 129600 becomes 1, so PM reports INIT, step 1 of 2.
            // The reboot period is used without any conversion.
            initUsagePeriod = (int) (deviceInfo.getInitUsagePeriod() / (24 * 60 * 60));
        }

        int currentStep = 0;
        int nbStep = 0;
        WarmUpPeriodType warmUpPeriodType = null;

        if (measureType == MeasureType.PM) {
            int maxInitPeriod = 2;
            if (initUsagePeriod < maxInitPeriod) {
                warmUpPeriodType = WarmUpPeriodType.INIT;
                currentStep = initUsagePeriod;
                nbStep = maxInitPeriod;
            } else {
                warmUpPeriodType = WarmUpPeriodType.NORMAL;
                currentStep = 0;
                nbStep = 0;
            }

        } else if (measureType == MeasureType.RAWL) {
            int maxInitPeriod = 6;
            if (initUsagePeriod < maxInitPeriod) {
                warmUpPeriodType = WarmUpPeriodType.INIT;
                currentStep = initUsagePeriod;
                nbStep = maxInitPeriod;
            } else {
                warmUpPeriodType = WarmUpPeriodType.NORMAL;
                currentStep = 0;
                nbStep = 0;
            }

        } else {

            int maxInitPeriod = 6;
            int maxRebootPeriod = 3;
            // Only for types other than PM and RAWL, a reboot period under 3 wins over the
            // initial-usage check. For example, a reboot period of 1 with 0 days of usage gives
            // REBOOT, step 1 of 3.
            if (rebootPeriod < maxRebootPeriod) {
                warmUpPeriodType = WarmUpPeriodType.REBOOT;
                currentStep = rebootPeriod;
                nbStep = maxRebootPeriod;
            } else if (initUsagePeriod < maxInitPeriod) {
                warmUpPeriodType = WarmUpPeriodType.INIT;
                currentStep = initUsagePeriod;
                nbStep = maxInitPeriod;
            } else {
                warmUpPeriodType = WarmUpPeriodType.NORMAL;
                currentStep = 0;
                nbStep = 0;
            }
        }
        return new WarmUpPeriod(warmUpPeriodType, currentStep, nbStep);
    }

    public WarmUpPeriodType getType() {
        return type;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getNbStep() {
        return nbStep;
    }
}
