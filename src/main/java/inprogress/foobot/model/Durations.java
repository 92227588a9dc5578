/*
 * Builds one shared Duration per DurationType in a static block, and get hands those same
 * instances to every caller. Each instance is built with a period in seconds (300, 3600, 86400,
 * 604800) and overrides three methods. getGraticule labels an axis tick for a date, getResume
 * turns the start of a range into a caption measured against the current clock, and getStart gives
 * the aligned start of the current period. Captions outside the cases handled here defer to
 * Duration's own getResume.
 */
package inprogress.foobot.model;

import android.content.Context;

import inprogress.foobot.R;
import inprogress.foobot.helpers.Utils;

import java.util.Calendar;
import java.util.HashMap;

public class Durations {
    /**
     * Filled only in the static block below; get only reads it.
     */
    private static final HashMap<DurationType, Duration> durations;

    static {
        durations = new HashMap<>();

        // Five-minute view: ticks every ten minutes, captions counted in hours.
        durations.put(DurationType.MINUTES, new Duration(300) {
            @Override
            public String getGraticule(Context context, Calendar date) {
                int min = date.get(Calendar.MINUTE);
                int hour = date.get(Calendar.HOUR_OF_DAY);

                String graduation = "";
                // Midnight gets the date instead of a time, and other multiples of ten get the
                // time. For example, 10:20 gives the time followed by " -", while 10:25 gives just
                // " -".
                if (min == 0 && hour == 0) {
                    graduation = Utils.formatShortDate(context, date);
                } else if (min % 10 == 0) {
                    graduation = Utils.formatShortTime(date);
                }
                return graduation + " -";
            }

            @Override
            public String getResume(Context context, Calendar from, Calendar to) {
                Calendar now = Calendar.getInstance();
                // Counts whole hours from from to now by long division, so the floor sees an
                // already truncated number. A from 90 minutes ago gives 5,400,000 / 1000 / 3600 =
                // 1 and reads hour_ago. 0 reads this_hour, and 24 or more shows a numeric date.
                int diffHour = (int) Math.floor((now.getTimeInMillis() - from.getTimeInMillis()) / 1000 / (60 * 60));
                String resume;
                if (diffHour == 0) {
                    resume = context.getResources().getString(R.string.this_hour);
                } else if (diffHour == 1) {
                    resume = context.getResources().getString(R.string.hour_ago);
                } else if (diffHour < 24) {
                    resume = String.format(context.getResources().getString(R.string.hours_ago), Math.abs(diffHour));
                } else {
                    resume = Utils.formatShortDateNumeric(context, from, true);
                }
                return resume;
            }

            @Override
            public Calendar getStart() {
                Calendar calendar = Calendar.getInstance();
                Long timestamp = calendar.getTimeInMillis();
                // Align on the sampling period
                timestamp -= (timestamp % (this.getSampling() * 1000));
                // The remainder is taken on epoch milliseconds, so the start snaps back to the
                // last multiple of the period counted from the epoch. With a 300-second period and
                // a whole-hour zone offset, 10:07:42 becomes 10:05:00.
                calendar.setTimeInMillis(timestamp);
                return calendar;
            }
        });

        // Hourly view: ticks every three hours, captions counted in days.
        durations.put(DurationType.HOURS, new Duration(3600) {

            @Override
            public String getGraticule(Context context, Calendar date) {
                int hour = date.get(Calendar.HOUR_OF_DAY);
                String graduation = "";
                // At midnight both branches run because 0 % 3 == 0, giving the date, a comma and
                // the time. Hours 3, 6, 9 and so on show only the time, and other hours get just "
                // -".
                if (hour == 0) {
                    graduation = Utils.formatShortDate(context, date) + ", ";
                }
                if (hour % 3 == 0) {
                    graduation += Utils.formatShortTime(date);
                }
                return graduation + " -";
            }

            @Override
            public String getResume(Context context, Calendar from, Calendar to) {
                Calendar now = Calendar.getInstance();
                // Days are elapsed 24-hour blocks, not calendar days. A from 30 hours ago gives 1
                // and reads yesterday. Values 2 to 6 defer to Duration, and 7 or more show the
                // numeric date of to.
                int diffDay = (int) Math.floor((now.getTimeInMillis() - from.getTimeInMillis()) / 1000 / (60 * 60 * 24));
                String resume;
                if (diffDay == 0) {
                    resume = context.getResources().getString(R.string.this_day);
                } else if (diffDay == 1) {
                    resume = context.getResources().getString(R.string.yesterday);
                } else if (diffDay > 1 && diffDay < 7) {
                    resume = super.getResume(context, from, to);
                } else {
                    resume = Utils.formatShortDateNumeric(context, to, false);
                }
                return resume;
            }

            @Override
            public Calendar getStart() {
                Calendar calendar = Calendar.getInstance();
                // Clearing the smaller fields truncates to the start of the hour, e.g.
                // 14:37:12.345 becomes 14:00:00.000.
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                return calendar;
            }
        });

        durations.put(DurationType.DAYS, new Duration(86400) {

            @Override
            public String getGraticule(Context context, Calendar date) {
                return Utils.formatShortDate(context, date) + " -";
            }

            @Override
            public String getResume(Context context, Calendar from, Calendar to) {
                Calendar now = Calendar.getInstance();
                // A week is 7 × 24 elapsed hours, so a from 10 days ago gives 1 and reads
                // week_ago. 0 reads this_week, and 2 or more defers to Duration.
                int diffWeek = (int)Math.floor((now.getTimeInMillis() - from.getTimeInMillis())/1000/(60*60*24*7));
                String resume;
                if (diffWeek == 0) {
                    resume = context.getResources().getString(R.string.this_week);
                } else if (diffWeek == 1) {
                    resume = context.getResources().getString(R.string.week_ago);
                } else {
                    resume = super.getResume(context, from, to);
                }
                return resume;
            }

            @Override
            public Calendar getStart() {
                Calendar calendar = Calendar.getInstance();
                // Hour 0 plus the cleared fields gives local midnight today.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                return calendar;
            }
        });

        durations.put(DurationType.WEEKS, new Duration(604800) {

            @Override
            public String getGraticule(Context context, Calendar date) {
                return Utils.formatShortDate(context, date) + " -";
            }

            @Override
            public String getResume(Context context, Calendar from, Calendar to) {
                Calendar now = Calendar.getInstance();
                // A month here is a fixed 30 days, which is 2,592,000 seconds and fits in an int.
                // A from 45 days ago gives 1 and reads month_ago.
                int diffMonth = (int)Math.floor((now.getTimeInMillis() - from.getTimeInMillis())/1000/(60*60*24*30));
                String resume;
                if (diffMonth == 0) {
                    resume = context.getResources().getString(R.string.this_month);
                } else if (diffMonth == 1) {
                    resume = context.getResources().getString(R.string.month_ago);
                } else {
                    resume = super.getResume(context, from, to);
                }
                return resume;
            }

            @Override
            public Calendar getStart() {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                // After truncating to midnight, moving DAY_OF_WEEK to the locale's first weekday
                // stays in the current week and lands on its first day.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                return calendar;
            }
        });
    }

    /**
     * Returns the shared instance, or null for a type not put in the static block.
     */
    static public Duration get(DurationType durationType) {
        return durations.get(durationType);
    }


}
