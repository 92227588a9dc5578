/*
 * Shared state of one calendar period: start and end in epoch seconds, full and empty slot counts,
 * per-position min, max and average rows, tags keyed by 300-second bucket, and the sorted start
 * keys of its children. Link fills elements, and because elements is a TreeSet it ignores
 * duplicates. FullEmptyAverageMinMax stores a roll-up result, and TagElement or ComputeInterval
 * replace the tags from a list of intervals.
 */
package com.quarorix.liblabclient.domain.sample;

import com.quarorix.liblabclient.domain.Interval;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

@Deprecated
public abstract class DataSampleClusterElem
{
    private Long start = 0L;
    private Long end = 0L;

    private Long empty = 0L;
    private Long full = 0L;

    private DataSample min;
    private DataSample max;

    private DataSample average;

    private TreeMap<Long, DataSampleTag> tags = new TreeMap<Long, DataSampleTag>();

    private TreeSet<Long> elements = new TreeSet<Long>();

    public Long getStart() { return start; }
    public void setStart(Long start) { this.start = start; }

    public Long getEnd() { return end; }
    public void setEnd(Long end) { this.end = end; }

    public Long getEmpty() { return empty; }
    public void setEmpty(Long empty) { this.empty = empty; }

    public Long getFull() { return full; }
    public void setFull(Long full) { this.full = full; }

    public DataSample getMin() { return min; }
    public void setMin(DataSample min) { this.min = min; }

    public DataSample getMax() { return max; }
    public void setMax(DataSample max) { this.max = max; }

    public DataSample getAverage() { return average; }
    public void setAverage(DataSample average) { this.average = average; }

    public TreeMap<Long, DataSampleTag> getTags() { return tags; }
    public void setTags(TreeMap<Long, DataSampleTag> tags) { this.tags = tags; }

    public TreeSet<Long> getElements() { return elements; }
    public void setElements(TreeSet<Long> elements) { this.elements = elements; }


    /**
     * Stores the given rows themselves, not copies.
     */
    protected void FullEmptyAverageMinMax(Long iFull, Long iEmpty, DataSample cDataSampleAvg, DataSample cDataSampleMin, DataSample cDataSampleMax)
    {
        this.setFull(iFull);
        this.setEmpty(iEmpty);
        this.setAverage(cDataSampleAvg);
        this.setMin(cDataSampleMin);
        this.setMax(cDataSampleMax);
    }

    public void Link(Long iTimestamp)
    {
        this.elements.add(iTimestamp);
    }

    /**
     * Links a child by its start, the key under which DataSampleCluster stores that child.
     */
    public void Link(DataSampleClusterElem cDataSampleClusterElem)
    {
        this.elements.add(cDataSampleClusterElem.getStart());
    }

    /**
     * Works like TagElement but tags every overlapping interval, including ones wholly inside the
     * period, and returns nothing.
     */
    protected void ComputeInterval(List<Interval> aInterval)
    {
        TreeMap<Long, DataSampleTag> aTags = new TreeMap<Long, DataSampleTag>();

        for(Interval cInterval : aInterval)
        {
            // The interval start arrives in milliseconds and is turned into seconds; its duration
            // is added as seconds.
            Long iStart = cInterval.getStart().getTime() / 1000L;
            Long iEnd = iStart + cInterval.getDuration().intValue();

            if(this.getEnd() < iStart || this.getStart() > iEnd) continue;

            DataSampleTag cDataSampleTag = new DataSampleTag();

            cDataSampleTag.setTag(cInterval.getTag());
            cDataSampleTag.setDuration(cInterval.getDuration());

            Long iTime = DataSampleCluster.SampleStart(cInterval.getStart().getTime() / 1000L);

            // Two intervals starting in the same 300-second bucket share a key, so the later one
            // replaces the earlier.
            aTags.put(iTime, cDataSampleTag);
        }

        this.setTags(aTags);
    }

    /**
     * Returns every interval that overlaps the period, but tags only those not strictly inside it.
     */
    protected List<Interval> TagElement(List<Interval> aInterval)
    {
        TreeMap<Long, DataSampleTag> aTags = new TreeMap<Long, DataSampleTag>();
        List<Interval> aIntervalIn = new ArrayList<Interval>();

        for(Interval cInterval : aInterval)
        {
            Long iStart = cInterval.getStart().getTime() / 1000L;
            // The overlap test below uses inclusive bounds, so an interval starting exactly at the
            // period end still counts.
            Long iEnd = iStart + cInterval.getDuration().intValue();

            // NOTE : interval does not overlap this element
            if(this.getEnd() < iStart || this.getStart() > iEnd) continue;

            aIntervalIn.add(cInterval);

            // NOTE : real short interval - "so you should have taged it in the smallest amount of time."
            if(this.getStart() < iStart && iEnd < this.getEnd()) continue;

            // Reached only when the interval touches or crosses a period edge. For a day from 0 to
            // 86400, an interval from 3600 to 3660 is listed but left for the hour to tag.
            DataSampleTag cDataSampleTag = new DataSampleTag();

            cDataSampleTag.setTag(cInterval.getTag());
            cDataSampleTag.setDuration(cInterval.getDuration());

            Long iTime = DataSampleCluster.SampleStart(cInterval.getStart().getTime() / 1000L);

            aTags.put(iTime, cDataSampleTag);
        }

        // Tags are replaced, not merged, on every call.
        this.setTags(aTags);

        return aIntervalIn;
    }
}
