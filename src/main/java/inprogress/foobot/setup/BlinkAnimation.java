/*
 * Drives three LED images from a background thread, blinking them in the order bottom, middle,
 * top, middle, 100 ms apart. Each LED has its own Animation loaded from the same resource, so
 * resetting one does not rewind another. Every start is posted to the UI thread, and the
 * background thread only sleeps and resets.
 */
package inprogress.foobot.setup;

import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import inprogress.foobot.R;

/**
 * Turns the leds on and off (alternating), assuming 3 leds in a column.
 * The loop never ends on its own, so animations keep being started until the task is interrupted.
 */
class BlinkAnimation extends AsyncTask<Void, Integer, Void> {

    SetupActivityThree activity;

    public BlinkAnimation(SetupActivityThree activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Animation middleBlink = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        final Animation bottomBlink = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        final Animation topBlink = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.blink_led_quarorix);
        ImageView ledTop;
        ImageView ledMiddle;
        ImageView ledBottom;

        // The views are looked up once, before the loop, and the Runnables capture them, so the
        // activity's layout must already be set when the task runs.
        ledTop = (ImageView) activity.findViewById(R.id.imageViewTop);
        ledMiddle = (ImageView) activity.findViewById(R.id.imageViewMiddle);
        ledBottom = (ImageView) activity.findViewById(R.id.imageViewBottom);

        try {
            while (true) {

                // One cycle takes about 400 ms, four steps of 100 ms each, and then starts again
                // at the bottom LED.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ledBottom.startAnimation(bottomBlink);
                    }
                });
                Thread.sleep(100);
                // Resetting after each sleep lets the same Animation start again on the next pass.
                bottomBlink.reset();


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ledMiddle.startAnimation(middleBlink);
                    }
                });
                Thread.sleep(100);
                middleBlink.reset();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ledTop.startAnimation(topBlink);
                    }
                });
                Thread.sleep(100);
                topBlink.reset();

                // The middle LED reuses middleBlink; it was reset after the first middle step
                // so it plays again.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ledMiddle.startAnimation(middleBlink);
                    }
                });
                Thread.sleep(100);
                middleBlink.reset();

            }
        } catch (InterruptedException e) {
            // An interrupt during any of the sleeps ends the loop, and the task then returns null.
            e.printStackTrace();
        }

        return null;
    }
}
