/*
 * Restarts a fade animation on one image every five seconds from a background thread, until an
 * exception such as an interrupt during the sleep ends the loop.
 */
package inprogress.foobot.setup;

import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import inprogress.foobot.R;

/**
 * Adds a fade animation to the image R.id.imageViewBlink every 5 seconds
 * Runs in background
 */
class AnimationTaskFive extends AsyncTask<Void, Integer, Void> {

    SetupActivityFive activity;

    public AnimationTaskFive(SetupActivityFive setupActivity) {
        this.activity = setupActivity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Animation animation = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.fade_5_times);
        final ImageView imageBlink = (ImageView) activity.findViewById(R.id.imageViewBlink);
        try {
            while (true) {
                // View work has to happen on the UI thread, so the start is posted there and this
                // thread only waits.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        imageBlink.startAnimation(animation);
                    }
                });
                Thread.sleep(1000 * 5); // Wait 5 seconds
                // Rewinds the shared Animation so the next start plays it from the beginning.
                animation.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
