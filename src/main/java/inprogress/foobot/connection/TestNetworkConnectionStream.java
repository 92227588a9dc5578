package inprogress.foobot.connection;

import java.io.IOException;

import inprogress.foobot.helpers.Utils;

/**
 * Network check queued by RequestService; as a DataStream it queues itself again after each
 * interval. A connected network is reported as available and to onSuccess, none to onFailure.
 */
public class TestNetworkConnectionStream extends DataStream {

    private final RequestService requestService;

    /**
     * Without a listener a check has no effect other than setting the availability flag on
     * success.
     */
    public TestNetworkConnectionStream(RequestService requestService, long interval, RequestListener listener) {
        super(interval, listener);
        this.requestService = requestService;
    }

    @Override
    public void execute() {
        if (Utils.isConnectedToInternet(requestService)) {
            // This flag is only ever set to true here. The no-network branch leaves it as it was.
            requestService.setNetworkAvailability(true);
            if (mListener != null) {
                mListener.onSuccess();
            }
        } else if (mListener != null) {
            mListener.onFailure(new IOException("No network connection"));
        }
    }
}
