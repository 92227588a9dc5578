/*
 * Drives the chart screen end to end: openChart registers a fresh user and device on CloudStandIn,
 * logs in, builds MainActivity and follows its charts button to ChartActivity, which the tests
 * then probe through its pager, measure menu, period buttons, pull-to-refresh, legend and tag
 * editor. The main field and the user counter are shared by these helpers, so chart can reopen the
 * chart from the same dashboard only after openChart. Intents and results to and from
 * EditTagsActivity go through a Parcel, so each side works on copies.
 */
package inprogress.foobot.charts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import com.quarorix.liblabclient.domain.DeviceInfoData;

import in.srain.cube.views.ptr.PtrFrameLayout;
import inprogress.foobot.AppTest;
import inprogress.foobot.R;
import inprogress.foobot.charts.tags.EditTagsActivity;
import inprogress.foobot.main.MainActivity;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.Item;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.model.Tag;
import standin.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chart jobs, from a stored login through the dashboard's charts button. */
public class ChartTest extends AppTest {


    /**
     * Static, so every test of the class gets a new email and device name from the same count.
     */
    private static int users;
    private MainActivity main;

    /** A user whose monitor runs since 3 days logs in (stored credentials), then taps charts_button. */
    private ChartActivity openChart() throws Exception {
        // E.g. the second call makes chart2 and device chartdev2.
        String email = "chart" + (++users) + "@mail.example";
        CloudStandIn.createUser(email, "pw");
        // The device's start is in Unix seconds: now minus 3 × 86400, three days ago.
        CloudStandIn.addDevice(email, "chartdev" + users, "Room", System.currentTimeMillis() / 1000 - 3 * 86400);
        logIn(email, "pw");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return chart();
    }

    private ChartActivity chart() throws Exception {
        // Clicks on every poll, since an early click may start nothing; the wait ends once an
        // activity start is pending.
        waitFor("dashboard", () -> {
            main.findViewById(R.id.charts_button).performClick();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        final ChartActivity chart = follow(main, ChartActivity.class);
        // Later checks read bucket 1, so its datapoint must have arrived, not just the rows.
        waitFor("bars", () -> chart.getPagerAdapter() != null && list(chart).getChildCount() > 0 && bucket(chart, 1).datapoint != null);
        return chart;
    }

    /** Extras cross processes as a parcel: the receiver gets copies. */
    private static Intent parcelled(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinds to the start; otherwise createFromParcel would read past the written data.
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    private static ListView list(ChartActivity chart) {
        return chart.getPagerAdapter().getCurrentFragment().getListView();
    }

    private static Item bucket(ChartActivity chart, int position) {
        // Index into the activity's history; 0 is the bucket the pull refreshes.
        return chart.getHistory().get(position);
    }

    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    @Test
    public void historyByMeasureAndPeriod() throws Exception {
        final ChartActivity chart = openChart();
        View screen = chart.getWindow().getDecorView();
        String pages = "";
        // The expected string lists six measures and then TMP and RAWL again, so pages 6 and 7
        // repeat pages 0 and 1.
        for (int i = 0; i < 8; i++) {
            pages += ((ChartFragment) chart.getPagerAdapter().getItem(i)).getMeasureType() + " ";
        }
        assertEquals("TMP RAWL VOC PM CO2 HUM TMP RAWL ", pages);
        assertEquals("Global index", "" + text(screen, R.id.selectedMeasureText));
        // The first page's threshold label reads 50, the limit the bars are checked against below.
        assertEquals("50", "" + text(chart.getPagerAdapter().getCurrentFragment().getView(), R.id.thresholdLabelValue));
        // One bar a bucket: the monitor's hourly means, each in the bucket of its hour.
        for (int i = 1; i < list(chart).getChildCount(); i++) {
            // Bucket 0 is skipped by the loop; each later point must start exactly at its bucket's
            // start, and a bar exceeds when its global index is 50 or more.
            Datapoint point = bucket(chart, i).datapoint;
            assertEquals(chart.getItemStartTime(i).getTime(), point.getTime().getTime());
            BarItem bar = (BarItem) ((ViewGroup) list(chart).getChildAt(i)).getChildAt(0);
            assertEquals(point.getGlobalIndex().getValue().floatValue() >= 50, bar.isExceed());
        }
        // A monitor of some weeks has hundreds of hourly buckets.
        assertEquals(600 * 3600000L, chart.getStartTime().getTimeInMillis() - chart.getItemStartTime(600).getTimeInMillis());

        // The screen draws the window, which binds the menu's items.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Tapping the measure title opens the menu.
        screen.findViewById(R.id.selectedMeasureText).performClick();
        assertFalse(chart.getMenu().isClosed());
        screen.findViewById(R.id.carbonDioxideItem).performClick();
        // Runs posted tasks so the menu's close can complete before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(chart.getMenu().isClosed());
        assertEquals("Carbon dioxide", "" + text(screen, R.id.selectedMeasureText));
        assertEquals("1300", "" + text(chart.getPagerAdapter().getCurrentFragment().getView(), R.id.thresholdLabelValue));

        // A three-day monitor spans at most four day buckets.
        screen.findViewById(R.id.daysPeriodButton).performClick();
        assertTrue(chart.getHistory().size() <= 4);
        screen.findViewById(R.id.minutesPeriodButton).performClick();
        // The minutes period samples every 300 s.
        assertEquals(300, chart.getDuration().getSampling());
        // Jumping to row 500 makes the activity fetch that far back; the wait ends when its
        // datapoint arrives.
        list(chart).setSelection(500);
        waitFor("older buckets", () -> bucket(chart, 500).datapoint != null);
    }

    private static void pull(View ptr) {
        long t = SystemClock.uptimeMillis();
        for (int y = 0; y <= 600; y += 20) {
            // 31 events at x 100: DOWN at y 0, MOVEs every 20 px with event times 20 ms apart, UP
            // at y 600.
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : y < 600 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, y, 0));
        }
    }

    /** Runs the main looper with the clock moving on, as on a device: the pull's header animates by View.post. */
    private static void runUntil(String what, Callable<Boolean> done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 5000 steps of 5 ms of clock, about 25 s.
        for (int i = 0; i < 5000 && !done.call(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            long next = looper.getNextScheduledTaskTime().toMillis();
            // A next time of 0 is treated as an empty queue; with nothing due, a short real sleep
            // lets the app's threads and the server answer.
            if (next == 0 || next > SystemClock.uptimeMillis()) {
                Thread.sleep(2);
            } else {
                // Runs a single due task, so animation frames advance with the clock one at a
                // time.
                looper.runOneTask();
            }
        }
        assertTrue(what, done.call());
    }

    @Test
    public void pullDownRefreshesTheNewestBucket() throws Exception {
        final ChartActivity chart = openChart();
        final PtrFrameLayout ptr = (PtrFrameLayout) chart.findViewById(R.id.update_layout);
        final Datapoint before = bucket(chart, 0).datapoint;
        pull(ptr);
        // A 600 px pull is enough to start refreshing.
        assertTrue(ptr.isRefreshing());
        // != checks identity: bucket 0 must hold a new Datapoint, and the header must have gone
        // back so the content sits at top 0.
        runUntil("refresh_cal answer", () -> bucket(chart, 0).datapoint != before && ptr.getContentView().getTop() == 0);
        // The refreshed point lies within a minute of now.
        assertTrue(System.currentTimeMillis() - bucket(chart, 0).datapoint.getTime().getTimeInMillis() < 60000);

        // The monitor does not answer in time (the stand-in's lock holds it back): the pull ends on its timeout.
        Datapoint refreshed = bucket(chart, 0).datapoint;
        // runUntil runs inside the lock, so the pull must end through the app's own timeout while
        // the server is held.
        synchronized (ReflectionHelpers.getStaticField(CloudStandIn.class, "running")) {
            pull(ptr);
            assertTrue(ptr.isRefreshing());
            runUntil("timeout", () -> ptr.getContentView().getTop() == 0);
        }
        // The timed-out pull leaves bucket 0's data as the first refresh set it.
        assertEquals(refreshed, bucket(chart, 0).datapoint);
    }

    @Test
    public void pullBeforeTheDeviceInfoRefreshesNothing() throws Exception {
        // No login here: the service exists but there is no session and no device info.
        bindRequestService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class).putExtra(ChartActivity.EXTRA_MEASURE_TYPE, MeasureType.RAWL);
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        PtrFrameLayout ptr = (PtrFrameLayout) chart.findViewById(R.id.update_layout);
        pull(ptr);
        // Without device info the pull does not start a refresh.
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void legendOpensAndCloses() throws Exception {
        ChartActivity chart = openChart();
        chart.findViewById(R.id.displayHelpPopup).performClick();
        ChartInfoActivity info = follow(chart, ChartInfoActivity.class);
        info.findViewById(R.id.closeChartInfoButton).performClick();
        assertTrue(info.isFinishing());
    }

    /** Taps bar 1's tag icon, edits in EditTagsActivity, hands its result back and waits for the sync. */
    private EditTagsActivity editTags(final ChartActivity chart, Consumer<ListView> edit, final int tags) throws Exception {
        // The tag icon of row 1, so the edit applies to bucket 1.
        list(chart).getChildAt(1).findViewById(R.id.tagsIcon).performClick();
        Intent request = shadowOf(chart).getNextStartedActivityForResult().intent;
        EditTagsActivity editor = Robolectric.buildActivity(EditTagsActivity.class, parcelled(request)).setup().get();
        edit.accept((ListView) editor.findViewById(R.id.tagsList));
        assertTrue(editor.isFinishing());
        // The result comes back to the chart as a parcelled copy, matched to the original request.
        shadowOf(chart).receiveResult(request, shadowOf(editor).getResultCode(), parcelled(shadowOf(editor).getResultIntent()));
        waitFor("synchronized tags", () -> bucket(chart, 1).tagsSynchronized && bucket(chart, 1).tagList.size() == tags);
        int[] state = list(chart).getChildAt(1).findViewById(R.id.tagsIcon).getDrawableState();
        // state_has_tags must appear exactly when tags are expected; state_tags_synchronized after
        // every sync.
        assertEquals(tags > 0, Arrays.stream(state).anyMatch(s -> s == R.attr.state_has_tags));
        assertTrue(Arrays.stream(state).anyMatch(s -> s == R.attr.state_tags_synchronized));
        return editor;
    }

    private static View row(ListView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row may be a plain TextView or a group whose first child is the label; matching is
            // by prefix.
            if (("" + ((TextView) (row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(0) : row)).getText()).startsWith(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void tagAPeriod() throws Exception {
        ChartActivity chart = openChart();
        // Checking Cleaning gives bucket 1 one tag.
        EditTagsActivity editor = editTags(chart, rows -> row(rows, "Cleaning").performClick(), 1);
        assertFalse(visibleTexts(editor).contains("None"));
        // Checks Other, types Baking and confirms with Done, making two tags.
        editTags(chart, rows -> {
            ViewGroup other = (ViewGroup) row(rows, "Other");
            other.getChildAt(0).performClick();
            ((EditText) other.getChildAt(1)).setText("Baking");
            ((EditText) other.getChildAt(1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }, 2);

        // Reopening the chart loads both back from the stored intervals; then one is removed.
        final ChartActivity again = chart();
        waitFor("stored tags", () -> bucket(again, 1).tagList.size() == 2);
        // Unchecking Cleaning leaves only Baking.
        editor = editTags(again, rows -> row(rows, "Cleaning").performClick(), 1);
        assertEquals("Baking", bucket(again, 1).tagList.get(0).getDescription());

        // Only an event offers "None".
        Intent event = new Intent(editor.getIntent()).putExtra(EditTagsActivity.EXTRA_TAG_FROM_EVENT, true);
        // The flag is set on a copy of the last editor's intent.
        assertTrue(visibleTexts(Robolectric.buildActivity(EditTagsActivity.class, event).setup().get()).contains("None"));
    }

    /** Unchecking a row keeps the parts of its tags outside a month's window; without device info it only closes. */
    @Test
    public void uncheckingATagOverAMonth() throws Exception {
        Date start = new Date(1700000000000L);
        int month = 30 * 86400;
        // The tag starts an hour before the window and lasts a month plus two hours, so it
        // overhangs the window by an hour at each end.
        Tag cleaning = new Tag(R.string.tag_cleaning, "dev", new Date(start.getTime() - 3600000L), month + 7200);
        cleaning.setId(7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTagsActivity.class)
                .putExtra(EditTagsActivity.EXTRA_TAGS_LIST, new ArrayList<>(Arrays.asList(cleaning)))
                .putExtra(EditTagsActivity.EXTRA_TAG_START, start).putExtra(EditTagsActivity.EXTRA_TAG_DURATION, month)
                .putExtra(EditTagsActivity.EXTRA_TAG_IS_CURRENTLY_DANGEROUS, false).putExtra(EditTagsActivity.EXTRA_TAG_FROM_EVENT, false);
        EditTagsActivity bare = Robolectric.buildActivity(EditTagsActivity.class, parcelled(intent)).setup().get();
        row((ListView) bare.findViewById(R.id.tagsList), "Cleaning").performClick();
        assertTrue(bare.isFinishing());

        intent.putExtra(EditTagsActivity.EXTRA_DEVICE_INFO_DATA, new DeviceInfoData());
        EditTagsActivity editor = Robolectric.buildActivity(EditTagsActivity.class, parcelled(intent)).setup().get();
        row((ListView) editor.findViewById(R.id.tagsList), "Cleaning").performClick();
        List<Tag> kept = (List<Tag>) shadowOf(editor).getResultIntent().getSerializableExtra(EditTagsActivity.EXTRA_TAGS_LIST);
        assertEquals(2, kept.size());
        // Tag end = start − 3600 s + 2,592,000 s + 7200 s = start + month + 3600 s; the window
        // ends at start + month, so the second part starts there and lasts 3600 s.
        assertEquals(start.getTime() + month * 1000L, kept.get(1).getStart().getTime());
        assertEquals(3600, (int) kept.get(1).getDuration());
    }
}
