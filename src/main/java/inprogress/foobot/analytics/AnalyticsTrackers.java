package inprogress.foobot.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide Google Analytics trackers, created on first use for each target. initialize must run
 * first (FoobotApplication.onCreate does it).
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static final String APP_TRACKING_ID = "UA-XXXXX-Y";

    /**
     * Null until initialize runs; getInstance returns it as it is.
     */
    private static AnalyticsTrackers instance;

    private final Context context;
    private final Map<Target, Tracker> trackers = new HashMap<>();

    private AnalyticsTrackers(Context context) {
        // Holds the application context rather than the caller's, so no screen is kept in memory.
        this.context = context.getApplicationContext();
    }

    /**
     * A new call replaces the trackers, so a new application context gets its own.
     */
    public static synchronized void initialize(Context context) {
        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return instance;
    }

    /**
     * Synchronized, so two threads asking for the same target share one tracker.
     */
    public synchronized Tracker get(Target target) {
        Tracker tracker = trackers.get(target);
        if (tracker == null) {
            // A target with no case here stores null and returns null.
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(context).newTracker(APP_TRACKING_ID);
                    break;
            }
            trackers.put(target, tracker);
        }
        return tracker;
    }
}
