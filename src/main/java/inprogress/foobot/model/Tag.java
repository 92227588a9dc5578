/*
 * A user annotation over a time span that converts to and from the client library's Interval. Its
 * description is either free text or an encoded form for built-in tags that DefaultTags writes and
 * reads back. getText and getDescriptionResource rely on DefaultTags to tell the two apart.
 * Identity for equals is the numeric id alone.
 */
package inprogress.foobot.model;

import android.content.res.Resources;

import com.quarorix.liblabclient.domain.Interval;

import java.io.Serializable;
import java.util.Date;

public class Tag implements Serializable {
    private String description;
    private Integer id;
    private String uuid;
    private Date start;
    private Integer duration;

    public Tag(String description, Integer id, String uuid, Date start, Integer duration) {
        this.description = description;
        this.id = id;
        this.uuid = uuid;
        this.start = start;
        this.duration = duration;
    }

    /**
     * Takes the Interval's tag text as the description, and toInterval passes the same five fields
     * back.
     */
    public Tag(Interval interval) {
        this(interval.getTag(), interval.getId(), interval.getUuid(), interval.getStart(),
             interval.getDuration());
    }

    public Tag(Integer resource, String uuid,
               Date start, Integer duration) {
        // The description is encoded from a resource id, and an id DefaultTags does not recognize
        // gives null and throws IllegalArgumentException. The id field is left null.
        description = DefaultTags.encodeDescription(resource);
        if (description == null) {
            throw new IllegalArgumentException("Resource id is not recognized as a default tag "
                                               + "resource");
        }

        this.uuid = uuid;
        this.start = start;
        this.duration = duration;
    }

    public boolean isDefaultTag() {
        return DefaultTags.isDefaultTag(this);
    }

    public boolean isNone() {
        // Matches the exact, case-sensitive text None.
        return description != null && description.equals("None");
    }

    public Integer getDescriptionResource() {
        return isDefaultTag() ? DefaultTags.extractDescriptionResource(this) : null;
    }

    public Interval toInterval() {
        return new Interval(id, uuid, start, duration, description);
    }

    public String getText(Resources resources) {
        return isDefaultTag() ? DefaultTags.decodeDescription(this, resources) : description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        Date end = new Date();
        // Duration is in seconds, and the 1000L makes the product long, so 3600 adds 3,600,000 ms
        // without int overflow. Both start and duration must be non-null.
        end.setTime(start.getTime() + duration * 1000L);
        return end;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (o instanceof Tag) {
                Tag tag = (Tag) o;
                // Only a non-null id can match, so a tag without an id is unequal to every tag,
                // itself included.
                if (id != null && id.equals(tag.id)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "Tag{"
               + "description='" + description + '\''
               + ", id=" + id
               + ", uuid='" + uuid + '\''
               + ", start=" + start
               + ", startTime=" + start.getTime()
               + ", duration=" + duration
               + '}';
    }
}
