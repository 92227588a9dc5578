/*
 * A Request that polls by re-queuing itself. After onRemove is called, it posts a delayed task
 * that adds this same instance back to the RequestService after interval milliseconds, as long as
 * shouldContinue is still true. Results reach subscribers through the notify methods. The
 * subscriber list is static, so it is shared by every DataStream: a listener subscribed through
 * one instance also receives the notifications of all the others.
 */
package inprogress.foobot.connection;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Can be used to notify a listener at a fixed rate
 */
public class DataStream extends Request {
    /**
     * Shared across all instances. Duplicates are allowed, and remove drops only one occurrence of
     * a listener.
     */
    protected static ArrayList<DataStreamListener> mSubscribed = new ArrayList<>();
    /**
     * Read when the delayed task fires, not when it is posted, so clearing it during the wait
     * still prevents the re-queue.
     */
    protected boolean shouldContinue = true;
    private long interval;

    public DataStream(long interval, RequestListener listener) {
        super(listener);
        this.interval = interval;
    }

    public void subscribe(DataStreamListener listener) {
        mSubscribed.add(listener);
    }

    public void unsubscribe(DataStreamListener listener) {
        mSubscribed.remove(listener);
    }

    public void unsubcribeAll() {
        mSubscribed.clear();
    }

    /**
     * Each notify loop iterates the live list, so a listener must not subscribe or unsubscribe
     * from inside its callback.
     */
    public void notifyDataChange(Object... newData) {
        for(DataStreamListener listener : mSubscribed) {
            listener.onDataChanged(newData);
        }
    }
    public void notifyError(Object... errors) {
        for(DataStreamListener listener : mSubscribed) {
            listener.onError(errors);
        }
    }
    
    public void notifyStop(Object... response) {
        for(DataStreamListener listener : mSubscribed) {
            listener.onStop(response);
        }
    }
    
    public void notifyNoInternet() {
        for(DataStreamListener listener : mSubscribed) {
            listener.onNoInternetConnection();
        }
    }

    public void notifyAuthenticationNeeded() {
        for(DataStreamListener listener : mSubscribed) {
            listener.onAuthenticationNeeded();
        }
    }

    @Override
    public void onRemove(final RequestService requestService) {
        // A no-argument Handler binds to the calling thread's Looper, so onRemove must be called
        // on a thread that has one, such as the main thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldContinue) {
                    requestService.addRequestToQueue(DataStream.this);
                }
            }
        }, interval);
    }

    public interface DataStreamListener {
        void onDataChanged(Object... newData);
        void onError(Object... errors);
        void onStop(Object... response);
        void onNoInternetConnection();
        void onAuthenticationNeeded();
    }
}
