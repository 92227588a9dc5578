/*
 * Builds a calendar hierarchy of months, weeks, days, hours and 300-second samples, each keyed by
 * its start in epoch seconds in the cluster's time zone, then rolls measurements up through it.
 * The BuildOrGet methods floor a timestamp to its period start and create the period on first use.
 * Each new period's end is found by flooring a point just past its start. ComputeClusterElem fills
 * periods bottom-up: samples into hours, hours into days, days into weeks and months, and weeks
 * into the cluster itself. Each period reads only the child keys held in its elements set.
 * setTimezone must run before any time method, since they all use the zone it sets.
 */
package com.quarorix.liblabclient.domain.sample;

import com.quarorix.liblabclient.domain.Interval;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTimeZone;

@Deprecated
public class DataSampleCluster extends DataSampleClusterElem
{
    private String uuid;
    private String timezone;

    private List<String> sensors;
    private List<String> units;

    /**
     * Period maps are sorted by start key. The getters hand out the live map, the setters replace
     * it, and the Get methods recreate a map that was set to null.
     */
    private TreeMap<Long, DataSampleMonth> months = new TreeMap<Long, DataSampleMonth>();
    private TreeMap<Long, DataSampleWeek> weeks = new TreeMap<Long, DataSampleWeek>();
    private TreeMap<Long, DataSampleDay> days = new TreeMap<Long, DataSampleDay>();
    private TreeMap<Long, DataSampleHour> hours = new TreeMap<Long, DataSampleHour>();
    /**
     * Raw samples, keyed by their 300-second bucket start as produced by SampleStart.
     */
    private TreeMap<Long, DataSample> samples = new TreeMap<Long, DataSample>();

    /**
     * Joda zone parsed from timezone. Only setTimezone assigns it, so every conversion and
     * flooring method needs that call first.
     */
    private DateTimeZone cDateTimeZone;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getTimezone() { return timezone; }
    public void setTimezone(String timezone) { this.timezone = timezone; this.cDateTimeZone = DateTimeZone.forID(timezone); }

    public List<String> getSensors() { return sensors; }
    public void setSensors(List<String> sensors) { this.sensors = sensors; }

    public List<String> getUnits() { return units; }
    public void setUnits(List<String> units) { this.units = units; }

    public TreeMap<Long, DataSampleWeek> getWeeks() { return weeks; }
    public void setWeeks(TreeMap<Long, DataSampleWeek> weeks) { this.weeks = weeks; }

    public TreeMap<Long, DataSampleHour> getHours() { return hours; }
    public void setHours(TreeMap<Long, DataSampleHour> hours) { this.hours = hours; }

    public TreeMap<Long, DataSample> getSamples() { return samples; }
    public void setSamples(TreeMap<Long, DataSample> samples) { this.samples = samples; }

    public TreeMap<Long, DataSampleDay> getDays() { return days; }
    public void setDays(TreeMap<Long, DataSampleDay> days) { this.days = days; }

    public TreeMap<Long, DataSampleMonth> getMonths() { return months; }
    public void setMonths(TreeMap<Long, DataSampleMonth> months) { this.months = months; }

    /**
     * Treats the input as wall-clock seconds and subtracts the zone offset in force at that local
     * time. In a zone one hour ahead, local 3600 becomes UTC 0.
     */
    public Long ConverLocalTimeToUtcTime(Long iTimestampLocal)
    {
        Long iLocal = iTimestampLocal * 1000L;

        Long iTime = iLocal - this.cDateTimeZone.getOffsetFromLocal(iLocal);

        return iTime / 1000L;
    }

    /**
     * Adds the offset in force at the UTC instant, the inverse of the method above. In a zone one
     * hour ahead, UTC 0 becomes local 3600.
     */
    public Long ConverUtcTimeToLocalTime(Long iTimestampUtc)
    {
        Long iTime = iTimestampUtc * 1000L;

        Long iLocal = iTime + this.cDateTimeZone.getOffset(iTime);

        return iLocal / 1000L;
    }

    /**
     * Memoize month and week starts per exact input second, with one entry per distinct timestamp.
     * Day and hour starts are recomputed on each call.
     */
    private final Map<Long, Long> rMonthCache = new HashMap<Long, Long>();
    private final Map<Long, Long> rWeekCache = new HashMap<Long, Long>();

    /**
     * Floors an epoch-second timestamp to the start of its month, week, day or hour in the
     * cluster's zone. The period is named by its Calendar field constant.
     */
    private Long TimestampFilter(Long iCurrent, int iPeriod)
    {
        Calendar cCalendar = Calendar.getInstance(this.cDateTimeZone.toTimeZone());

        // Weeks start on Monday, which decides where WEEK_OF_YEAR boundaries fall.
        cCalendar.setFirstDayOfWeek(Calendar.MONDAY);

        cCalendar.setTimeInMillis(iCurrent * 1000L);

        // HOUR is the 12-hour field, 0 to 11, so AM_PM is read as well; 14:37 gives 2 and PM.
        int iHour = cCalendar.get(Calendar.HOUR);
        int iAmPm = cCalendar.get(Calendar.AM_PM);
        int iDay = cCalendar.get(Calendar.DATE);
        int iWeek = cCalendar.get(Calendar.WEEK_OF_YEAR);
        int iMonth = cCalendar.get(Calendar.MONTH);
        int iYear = cCalendar.get(Calendar.YEAR);

        // Noone know what's hidden in this calendar instance.
        // That value depends on the time of creation of this instance.
        cCalendar.clear();

        // Only fields at or above the period are restored, so finer fields keep their cleared zero
        // defaults. For example, 15 March 14:37:12 floors to 00:00:00 for a day and to 14:00:00
        // for an hour.
        switch(iPeriod)
        {
            case Calendar.MONTH:
                cCalendar.set(Calendar.SECOND, 0);
                cCalendar.set(Calendar.MINUTE, 0);
                // HOUR 0, with AM_PM left at its cleared AM value, gives midnight.
                cCalendar.set(Calendar.HOUR, 0);
                cCalendar.set(Calendar.DATE, 1);
                cCalendar.set(Calendar.MONTH, iMonth);
                cCalendar.set(Calendar.YEAR, iYear);
                break;
            case Calendar.WEEK_OF_YEAR:
                cCalendar.set(Calendar.SECOND, 0);
                cCalendar.set(Calendar.MINUTE, 0);
                cCalendar.set(Calendar.HOUR, 0);
                cCalendar.set(Calendar.WEEK_OF_YEAR, iWeek);
                cCalendar.set(Calendar.MONTH, iMonth);
                cCalendar.set(Calendar.YEAR, iYear);
                break;
            case Calendar.DAY_OF_MONTH:
                cCalendar.set(Calendar.SECOND, 0);
                cCalendar.set(Calendar.MINUTE, 0);
                cCalendar.set(Calendar.HOUR, 0);
                cCalendar.set(Calendar.DAY_OF_MONTH, iDay);
                cCalendar.set(Calendar.MONTH, iMonth);
                cCalendar.set(Calendar.YEAR, iYear);
                break;
            case Calendar.HOUR:
                cCalendar.set(Calendar.SECOND, 0);
                cCalendar.set(Calendar.MINUTE, 0);
                cCalendar.set(Calendar.HOUR, iHour);
                cCalendar.set(Calendar.AM_PM, iAmPm);
                cCalendar.set(Calendar.DAY_OF_MONTH, iDay);
                cCalendar.set(Calendar.MONTH, iMonth);
                cCalendar.set(Calendar.YEAR, iYear);
                break;
            default:
                break;
        }

        // Calendar works in milliseconds; the division returns whole seconds.
        return cCalendar.getTimeInMillis() / 1000L;
    }

    public Long ClockingMonth(Long iCurrent)
    {
        Long iClockingMonth = rMonthCache.get(iCurrent);

        if(iClockingMonth == null)
        {
            iClockingMonth = this.TimestampFilter(iCurrent, Calendar.MONTH);
            rMonthCache.put(iCurrent, iClockingMonth);
        }

        return iClockingMonth;
    }

    public Long ClockingWeek(Long iCurrent)
    {
        Long iClockingWeek = rWeekCache.get(iCurrent);

        if(iClockingWeek == null)
        {
            iClockingWeek = this.TimestampFilter(iCurrent, Calendar.WEEK_OF_YEAR);
            rWeekCache.put(iCurrent, iClockingWeek);
        }

        return iClockingWeek;
    }


    public Long ClockingDay(Long iCurrent)
    {
        return this.TimestampFilter(iCurrent, Calendar.DAY_OF_MONTH);
    }

    public Long ClockingHour(Long iCurrent)
    {
        return this.TimestampFilter(iCurrent, Calendar.HOUR);
    }

    /**
     * Floors to the month start, then fetches or creates that month, so every second inside a
     * month maps to the same entry.
     */
    public DataSampleMonth BuildOrGetMonth(Long iCurrent)
    {
        return this.GetMonth(this.ClockingMonth(iCurrent));
    }

    public DataSampleMonth GetMonth(Long iKey)
    {
        if(this.months == null)
        {
            this.months = new TreeMap<Long, DataSampleMonth>();
        }

        if(this.months.get(iKey) == null)
        {
            DataSampleMonth cDataSampleMonth = new DataSampleMonth();

            cDataSampleMonth.setStart(iKey);

            // 86400 * 32 = 2764800;

            Long iEnd = this.ClockingMonth(iKey + 2764800L);

            // Day 1 plus 32 days lands between day 2 and day 5 of the next month. Flooring that
            // point gives the next month's first second, which becomes this month's end.
            cDataSampleMonth.setEnd(iEnd);

            this.months.put(iKey, cDataSampleMonth);
        }

        return this.months.get(iKey);
    }

    public DataSampleWeek BuildOrGetWeek(Long iCurrent)
    {
        return this.GetWeek(this.ClockingWeek(iCurrent));
    }

    public DataSampleWeek GetWeek(Long iKey)
    {
        if(this.weeks == null)
        {
            this.weeks = new TreeMap<Long, DataSampleWeek>();
        }

        if(this.weeks.get(iKey) == null)
        {
            DataSampleWeek cDataSampleWeek = new DataSampleWeek();

            cDataSampleWeek.setStart(iKey);

            // NOTE : 8 days to be sure the new date is in the next week.
            // 24 * 3600 * 8 = 691200;

            Long iEnd = this.ClockingWeek(iKey + 691200L);

            // Flooring a point 8 days later yields the following Monday's midnight, so the end
            // equals the next week's start key.
            cDataSampleWeek.setEnd(iEnd);

            this.weeks.put(iKey, cDataSampleWeek);
        }

        return this.weeks.get(iKey);
    }

    public DataSampleDay GetDay(Long iKey)
    {
        if(this.days == null)
        {
            this.days = new TreeMap<Long, DataSampleDay>();
        }

        if(this.days.get(iKey) == null)
        {
            DataSampleDay cDataSampleDay = new DataSampleDay();

            cDataSampleDay.setStart(iKey);

            // NOTE: 25 hours
            // 25 * 3600 = 90000

            Long iEnd = this.ClockingDay(iKey + 90000L);

            // The extra hour covers a 25-hour day at a daylight-saving change, so the floor still
            // lands on the next midnight, which is the next day's start key.
            cDataSampleDay.setEnd(iEnd);

            this.days.put(iKey, cDataSampleDay);
        }

        return this.days.get(iKey);
    }

    public DataSampleHour GetHour(Long iKey)
    {
        if(this.hours == null)
        {
            this.hours = new TreeMap<Long, DataSampleHour>();
        }

        if(this.hours.get(iKey) == null)
        {
            DataSampleHour cDataSampleHour = new DataSampleHour();

            cDataSampleHour.setStart(iKey);

            // NOTE : 1h = 3600
            // +  60 seconds

            Long iEnd = this.ClockingHour(iKey + 3660L);

            // The extra minute puts the point inside the next hour, and that hour's start becomes
            // the end.
            cDataSampleHour.setEnd(iEnd);

            this.hours.put(iKey, cDataSampleHour);
        }

        return this.hours.get(iKey);
    }

    public DataSampleHour BuildOrGetHour(Long iCurrent)
    {
        return this.GetHour(this.ClockingHour(iCurrent));
    }

    /**
     * Floors to a multiple of SAMPLE_RANGE. Long division truncates toward zero, so 1000 gives 900
     * and -1 gives 0.
     */
    public static Long SampleStart(Long iCurrent)
    {
        return (iCurrent / DataSample.SAMPLE_RANGE) * DataSample.SAMPLE_RANGE;
    }

    public DataSample BuildOrSample(Long iCurrent)
    {
        return this.GetSample(DataSampleCluster.SampleStart(iCurrent));
    }

    /**
     * Creates an empty DataSample for an unseen key, so reading a linked key also adds that key to
     * samples.
     */
    public DataSample GetSample(Long iKey)
    {
        if(this.samples == null)
        {
            this.samples = new TreeMap<Long, DataSample>();
        }

        if(this.samples.get(iKey) == null)
        {
            this.samples.put(iKey, new DataSample());
        }

        return this.samples.get(iKey);
    }

    // Merge Data

    private class MinMaxSumEmptyFull
    {
        /**
         * Accumulates one period's roll-up. It counts full and empty children, keeps running
         * per-position min and max rows, and sums child averages, which End divides by iNumSum,
         * the number of contributing children.
         */
        Long iEmpty = 0L;
        Long iFull = 0L;
        int iNumSum = 0;

        /**
         * These rows are fresh for each accumulator because End hands the very objects to the
         * period, so an accumulator must not be reused.
         */
        DataSample cDataSampleSum = new DataSample();
        DataSample cDataSampleMin = new DataSample();
        DataSample cDataSampleMax = new DataSample();

        public void SetEmpty(Long iEmpty) { this.iEmpty = iEmpty; }


        /**
         * Adds a child period's counts and folds its min, max and average into the running rows.
         * The child must already be computed, since its stored results are read here.
         */
        public void Loop(DataSampleClusterElem cSon)
        {
            this.iEmpty += cSon.getEmpty();
            this.iFull += cSon.getFull();

            this.cDataSampleMin.Min(cSon.getMin());
            this.cDataSampleMax.Max(cSon.getMax());
            this.cDataSampleSum.Add(cSon.getAverage());

            iNumSum ++;
        }

        /**
         * A non-empty sample counts as one full slot and joins the fold; a null or empty one
         * counts as one empty slot.
         */
        public void Loop(DataSample cDataSample)
        {
            if(cDataSample != null && cDataSample.size() > 0)
            {
                this.iFull++;

                this.cDataSampleMin.Min(cDataSample);
                this.cDataSampleMax.Max(cDataSample);
                this.cDataSampleSum.Add(cDataSample);

                iNumSum ++;
            }
            else
            {
                this.iEmpty++;
            }
        }

        /**
         * Turns the sum into a mean of child averages, not weighted by their full counts; averages
         * [2] and [4] give [3]. With no contributor the rows stay empty.
         */
        public <T extends DataSampleClusterElem> void End(T cDataSampleClusterElem, List<Interval> aInterval)
        {
            if(iNumSum > 0)
            {
                this.cDataSampleSum.Div((double)iNumSum);
            }

            // Tags the period with the intervals that overlap it before the results are stored.
            cDataSampleClusterElem.TagElement(aInterval);
            cDataSampleClusterElem.FullEmptyAverageMinMax(this.iFull, this.iEmpty, this.cDataSampleSum, this.cDataSampleMin, this.cDataSampleMax);
        }
    }

    /**
     * Weeks and months both roll up from days, found by the day start keys linked into them.
     */
    private void ComputeClusterElem(DataSampleWeek cDataSampleWeek, List<Interval> aInterval)
    {
        MinMaxSumEmptyFull cMinMaxSumEmptyFull = new MinMaxSumEmptyFull();

        for(Long iElement : cDataSampleWeek.getElements())
        {
            cMinMaxSumEmptyFull.Loop(this.getDays().get(iElement));
        }

        cMinMaxSumEmptyFull.End(cDataSampleWeek, aInterval);
    }

    private void ComputeClusterElem(DataSampleMonth cDataSampleMonth, List<Interval> aInterval)
    {
        MinMaxSumEmptyFull cMinMaxSumEmptyFull = new MinMaxSumEmptyFull();

        for(Long iElement : cDataSampleMonth.getElements())
        {
            cMinMaxSumEmptyFull.Loop(this.getDays().get(iElement));
        }

        cMinMaxSumEmptyFull.End(cDataSampleMonth, aInterval);
    }

    /**
     * Days roll up from hours, found by the linked hour start keys.
     */
    private void ComputeClusterElem(DataSampleDay cDataSampleClusterElem, List<Interval> aInterval)
    {
        MinMaxSumEmptyFull cMinMaxSumEmptyFull = new MinMaxSumEmptyFull();

        for(Long iElement : cDataSampleClusterElem.getElements())
        {
            cMinMaxSumEmptyFull.Loop(this.getHours().get(iElement));
        }

        cMinMaxSumEmptyFull.End(cDataSampleClusterElem, aInterval);
    }

    /**
     * Hours roll up from raw samples, which GetSample creates for any linked key that has none.
     */
    private void ComputeClusterElem(DataSampleHour cDataSampleHour, List<Interval> aInterval)
    {
        MinMaxSumEmptyFull cMinMaxSumEmptyFull = new MinMaxSumEmptyFull();

        // An hour holds 3600 / 300 = 12 sample slots, and unlinked slots start out counted as
        // empty. Loop then adds one more for each linked but empty sample, so 10 links with 2
        // empty give 4 empty and 8 full.
        Long iEmpty = 12L - (cDataSampleHour.getElements().size());

        if(iEmpty < 0) iEmpty = 0L;

        cMinMaxSumEmptyFull.SetEmpty(iEmpty);

        for(Long iElement : cDataSampleHour.getElements())
        {
            cMinMaxSumEmptyFull.Loop(this.GetSample(iElement));
        }

        cMinMaxSumEmptyFull.End(cDataSampleHour, aInterval);
    }

    /**
     * Order matters: hours come before days, days before weeks and months, and weeks before the
     * cluster. Each level reads the min, max and average just stored on the level below.
     */
    public void ComputeClusterElem(List<Interval> aInterval)
    {
        for(Map.Entry<Long, DataSampleHour> cDataSampleHour : this.getHours().entrySet())
        {
            this.ComputeClusterElem(cDataSampleHour.getValue(), aInterval);
        }

        for(Map.Entry<Long, DataSampleDay> cDataSampleDay : this.getDays().entrySet())
        {
            this.ComputeClusterElem(cDataSampleDay.getValue(), aInterval);
        }

        for(Map.Entry<Long, DataSampleWeek> cDataSampleWeek : this.getWeeks().entrySet())
        {
            this.ComputeClusterElem(cDataSampleWeek.getValue(), aInterval);
        }

        for(Map.Entry<Long, DataSampleMonth> cDataSampleMonth : this.getMonths().entrySet())
        {
            this.ComputeClusterElem(cDataSampleMonth.getValue(), aInterval);
        }

        // The cluster's own elements are week start keys, and GetWeek creates any week not yet
        // built.
        MinMaxSumEmptyFull cMinMaxSumEmptyFull = new MinMaxSumEmptyFull();

        for(Long iElement : this.getElements())
        {
            cMinMaxSumEmptyFull.Loop(this.GetWeek(iElement));
        }

        cMinMaxSumEmptyFull.End(this, aInterval);
    }
}
