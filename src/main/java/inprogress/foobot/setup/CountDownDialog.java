package inprogress.foobot.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import inprogress.foobot.R;

/**
 * Dialog showing a progress bar that follows a count down in seconds
 */
public class CountDownDialog extends AlertDialog {
    int duration;
    int elapsedTime;
    private OnDoneListener onDoneListener;

    // Handler over which we will send messages to tell the view to update
    // (this needs to run on the main thread instead of on the timer thread)
    private Handler viewUpdateHandler;
    // This handler will be used to notify the OnDoneListener of events (it uses the main thread)
    private Handler listenerHandler;
    ProgressBar progressBar;
    private SecondsTimer timer;


    public CountDownDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A duration of 0 means no duration was set before creation, so 100 seconds is used.
        if (duration == 0) {
            duration = 100;
        }

        elapsedTime = 0;

        // Handler updating the progress bar
        viewUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Update with new value (seconds)
                if (progressBar != null) {
                    progressBar.setProgress(elapsedTime);
                }
            }
        };

        listenerHandler = new Handler();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.count_down_dialog, null);
        setView(layout);

        progressBar = (ProgressBar) layout.findViewById(R.id.timerProgressBar);
        // The max is set in seconds, so the progress counts up one unit per second until it
        // reaches the duration.
        progressBar.setMax(duration);

        onProgressChanged();

        // The layout has to be set with setView before super.onCreate, because AlertDialog builds
        // its content there.
        super.onCreate(savedInstanceState);
    }

    /**
     * Notify the handler that it needs rerun to handle messages (to know being notified to update)
     */
    private void onProgressChanged() {
        // One pending message is enough, because the handler reads the latest elapsedTime when the
        // message is handled.
        if (viewUpdateHandler != null && !viewUpdateHandler.hasMessages(0)) {
            viewUpdateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Show the dialog and set the timer which is counting down
     */
    @Override
    public void show() {
        // Shown first, so that onCreate has set the default duration before the timer takes it.
        super.show();

        // Set timer and start it
        timer = new SecondsTimer(duration, this);
        // A new timer thread is started on every show; the timer runs on its own thread while the
        // UI updates go through the handlers.
        Thread thread = new Thread(timer);
        thread.start();
    }

    /**
     * listenerHandler is created in onCreate, so the listener is called on the thread that created
     * the dialog.
     */
    private void notifyOnDoneListener() {
        if (onDoneListener != null) {
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDoneListener.onCountDownDone();
                }
            });
        }
    }

    public void setOnDoneListener(OnDoneListener onDoneListener) {
        this.onDoneListener = onDoneListener;
    }

    private void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
        onProgressChanged();
    }

    /**
     * If this is called before onCreate, the value is kept and applied there; if called after, it
     * updates the bar's max directly.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        if (progressBar != null) {
            progressBar.setMax(duration);
        }
    }

    @Override
    protected void onStop() {
        // Stop timer if any
        if (timer != null) {
            // Stopping ends the loop early, but the done listener is still notified after the loop
            // exits.
            timer.setStopped(true);
        }
        super.onStop();
    }

    public interface OnDoneListener {
        void onCountDownDone();
    }

    private class SecondsTimer implements Runnable {
        volatile boolean stopped = false;
        int duration;
        CountDownDialog dialog;

        public SecondsTimer(int duration, CountDownDialog dialog) {
            this.duration = duration;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // The loop runs from 0 to duration inclusive, so it makes duration+1 updates, about
            // duration+1 seconds in all.
            for (int i = 0; i <= duration && !stopped; i++) {
                dialog.setElapsedTime(i);
                try {
                    // An interrupted sleep is only logged, and the count continues.
                    Thread.sleep(1000); // wait 1 second
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            dialog.notifyOnDoneListener();
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }
    }
}
