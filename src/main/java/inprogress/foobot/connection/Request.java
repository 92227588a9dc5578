/*
 * Base unit of work for RequestService. Subclasses override execute to do the work and report
 * through the optional RequestListener, and onRemove receives the service so a request can react
 * to its removal, as DataStream does by re-queuing itself. Credentials can be attached to a
 * request and read back.
 */
package inprogress.foobot.connection;

import android.support.annotation.Nullable;

import inprogress.foobot.model.UserAuthentication;

public class Request {
    /**
     * Static: setPriority on any instance changes the value getPriority returns for every request.
     */
    private static int mPriority = 0;
    @Nullable
    protected RequestListener mListener;
    private UserAuthentication mCredentials;

    public Request(RequestListener listener) {
        mListener = listener;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        Request.mPriority = priority;
    }

    public RequestListener getListener() {
        return mListener;
    }

    public void setListener(RequestListener listener) {
        this.mListener = listener;
    }
    
    public UserAuthentication getCredentials() {
        return mCredentials;
    }
    
    public void setCredentials(UserAuthentication credentials) {
        this.mCredentials = credentials;
    }



    public void execute() throws Exception {
    }

    public void onRemove(RequestService requestService) {
    }

    public interface RequestListener {
        void onSuccess(Object... response);

        void onFailure(Object... errors);

    }
}
