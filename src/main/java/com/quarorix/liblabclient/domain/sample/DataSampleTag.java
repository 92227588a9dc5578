package com.quarorix.liblabclient.domain.sample;

/**
 * A tag placed in a time bucket, with the tagged duration in seconds.
 */
@Deprecated
public class DataSampleTag
{
    private String tag;
    /**
     * Seconds, boxed, so it may be null; check before unboxing.
     */
    private Integer duration;

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    public Integer getDuration() { return duration; }
    public void setDuration(Integer duration) { this.duration = duration; }
}
