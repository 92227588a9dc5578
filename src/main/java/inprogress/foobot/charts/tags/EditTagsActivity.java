/*
 * An activity that shows the tags for one time span of a device and can return the edited list to
 * its caller. onCreate reads six extras from the launching intent, hands them to a
 * TagsListAdapter, applies the dangerous flag to the views and builds a start–end date label. The
 * result defaults to RESULT_CANCELED, so leaving through the close button or back returns no data.
 * Only sendResultAndFinish returns RESULT_OK with the current tagsList, which setTagsList can
 * replace beforehand.
 */
package inprogress.foobot.charts.tags;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.model.Tag;
import inprogress.foobot.view.ImageButtonDangerous;
import inprogress.foobot.view.ListViewDangerous;
import inprogress.foobot.view.TextViewDangerous;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditTagsActivity extends Activity {

    protected Tracker appTracker;

    /**
     * Keys are shared with the caller; EXTRA_TAGS_LIST names both the incoming list and the list
     * in the result intent.
     */
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_TAGS_LIST = "TAGS_LIST";
    public static final String EXTRA_TAG_START = "TAG_START";
    public static final String EXTRA_TAG_DURATION = "TAG_DURATION";
    public static final String EXTRA_TAG_IS_CURRENTLY_DANGEROUS = "TAG_IS_CURRENTLY_DANGEROUS";
    public static final String EXTRA_TAG_FROM_EVENT = "TAG_FROM_EVENT";

    private ListViewDangerous tagsListView;
    private DeviceInfoData deviceInfoData;
    private List<Tag> tagsList;
    private Date tagStart;
    private Integer tagDuration;
    private boolean currentlyDangerous;
    private boolean isFromEvent;
    private TagsListAdapter tagsListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_edit_tags);
        // Set first so every exit path other than sendResultAndFinish reports cancellation.
        setResult(RESULT_CANCELED);

        tagsListView = (ListViewDangerous) findViewById(R.id.tagsList);

        // All six extras must be present: a missing extras bundle, a missing boolean or a missing
        // duration leads to a NullPointerException when the value is used or unboxed.
        deviceInfoData = (DeviceInfoData) getIntent().getExtras().getSerializable(EXTRA_DEVICE_INFO_DATA);
        tagsList = (List<Tag>) getIntent().getExtras().get(EXTRA_TAGS_LIST);
        tagStart = (Date) getIntent().getExtras().get(EXTRA_TAG_START);
        // A length in seconds, as it is added to the start with Calendar.SECOND.
        tagDuration = (Integer) getIntent().getExtras().get(EXTRA_TAG_DURATION);
        currentlyDangerous = (Boolean) getIntent().getExtras().get(EXTRA_TAG_IS_CURRENTLY_DANGEROUS);
        isFromEvent = (Boolean) getIntent().getExtras().get(EXTRA_TAG_FROM_EVENT);

        tagsListAdapter = new TagsListAdapter(this, deviceInfoData, R.layout.activity_edit_tags_listitem, tagsList, tagStart, tagDuration, currentlyDangerous, isFromEvent);
        tagsListView.setAdapter(tagsListAdapter);

        tagsListView.setDangerous(currentlyDangerous);

        ImageButtonDangerous closeButton = (ImageButtonDangerous) findViewById(R.id.closeTagEditButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        closeButton.setDangerous(currentlyDangerous);

        TextViewDangerous textView = (TextViewDangerous) findViewById(R.id.textViewTagsEditTitle);
        textView.setDangerous(currentlyDangerous);

        TextViewDangerous textViewDate = (TextViewDangerous) findViewById(R.id.textViewTagsEditDate);
        Calendar tagStartCal = Calendar.getInstance();
        tagStartCal.setTime(tagStart);
        String tagStartLabel = getString(R.string.tag_start_date) + " " + Utils.formatFullDateNumeric(this, tagStartCal);
        // Turns every whitespace character into a no-break space so each label stays on one line;
        // the plain spaces around the " - " joiner remain the only break points.
        tagStartLabel = tagStartLabel.replaceAll("\\s", "\u00A0");

        String dateText = tagStartLabel;

        // For a start of 10:00 and a duration of 5400, the end calendar reads 11:30 and the text
        // becomes "start label - end label"; zero or a negative duration shows the start only.
        if (tagDuration > 0) {
            Calendar tagEndCal = Calendar.getInstance();
            tagEndCal.setTime(tagStart);
            tagEndCal.add(Calendar.SECOND, tagDuration);
            String tagEndLabel = getString(R.string.tag_end_date) + " " + Utils.formatFullDateNumeric(this, tagEndCal);
            tagEndLabel = tagEndLabel.replaceAll("\\s", "\u00A0");

            dateText = dateText + " - " + tagEndLabel;
        }

        textViewDate.setText(dateText);
        textViewDate.setDangerous(currentlyDangerous);
    }

    /**
     * The cast requires the list to be a Serializable implementation, otherwise putExtra's
     * argument cast throws a ClassCastException.
     */
    public void sendResultAndFinish() {
        Intent data = new Intent();
        data.putExtra(EXTRA_TAGS_LIST, (Serializable) tagsList);
        setResult(RESULT_OK, data);
        finish();
    }

    public List<Tag> getTagsList() {
        return tagsList;
    }

    /**
     * Replaces the list that sendResultAndFinish will return.
     */
    public void setTagsList(List<Tag> tagsList) {
        this.tagsList = tagsList;
    }
}
