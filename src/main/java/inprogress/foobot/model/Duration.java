/*
 * Base for time ranges that supply a start date, a sampling step and axis labels, plus a shared
 * "days ago" text.
 */
package inprogress.foobot.model;

import android.content.Context;

import inprogress.foobot.R;

import java.util.Calendar;

public abstract class Duration {

    private int sampling;

    public Duration(int sampling) {
        this.sampling = sampling;
    }

    public abstract Calendar getStart();

    public int getSampling() {
        return this.sampling;
    }

    public String getResume(Context context, Calendar start, Calendar end) {
        Calendar now = Calendar.getInstance();

        // Milliseconds are cut to whole seconds and then whole days by integer division, so 3.5
        // days ago gives 3. A start in the future gives a negative count, which abs turns
        // positive.
        int timeInDays = (int) Math.floor(((now.getTimeInMillis() - start.getTimeInMillis()) / 1000) / 86400);

        return String.format(context.getResources().getString(R.string.days_ago), Math.abs(timeInDays));
    }

    public abstract  String getGraticule(Context context, Calendar date);

}
