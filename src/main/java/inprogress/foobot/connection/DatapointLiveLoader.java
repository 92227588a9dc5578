/*
 * Fetches the most recent datapoint for a device, skipping the network when the caller's last
 * datapoint is recent enough. Each load creates a RequestAsync. Its constructor either answers at
 * once with lastDatapoint or starts the task on a new thread. The background step builds a
 * JWT-based Device client through ClientFactory and calls GetDatapointLast. onPostExecute turns
 * the first row of the returned strip into a Datapoint, records it with Datapoint.setLast and
 * passes it to the Receiver.
 */
package inprogress.foobot.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.exception.ForbiddenException;
import com.quarorix.liblabclient.exception.InternalServerErrorException;

import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.User;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

public class DatapointLiveLoader {
    /**
     * Freshness window in milliseconds. With now at 100000, a last datapoint timed 95000 is reused
     * because 95000 >= 95000, while one timed 94999 is fetched again.
     */
    private static final long MINIMUM_REFRESH_INTERVAL = 5000; //  maxActualRefreshRate : 1/5s = 0.2eventPerSec

    public void load(String uuid, Datapoint lastDatapoint, final Receiver callback) {
        new RequestAsync(uuid,lastDatapoint, callback);
    }

    public interface Receiver {
        void loaded(final Datapoint datapoint);
        void failed();
    }

    private class RequestAsync extends AsyncTask<Void, Integer, Void> {

        private String uuid;
        private Datapoint lastDatapoint;
        private Receiver callback;
        private boolean isError = false;
        private Object answer;

        public RequestAsync(String uuid,Datapoint lastDatapoint, final Receiver callback) {
            this.callback = callback;
            this.uuid = uuid;
            Calendar now = Calendar.getInstance();
            // On reuse, loaded runs synchronously on the caller's thread before load returns, and
            // no task is started.
            if (lastDatapoint != null && lastDatapoint.getTime().getTimeInMillis() >= now.getTimeInMillis() - MINIMUM_REFRESH_INTERVAL) {
                if (callback != null) { callback.loaded(lastDatapoint); }
            }
            else {
                // start here
                executeOnExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Each task gets its own new thread instead of AsyncTask's shared
                        // executor, so several loads can run at the same time. onPostExecute is
                        // still delivered on the main thread.
                        new Thread(command).start();
                    }
                });
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            Log.w("bigint DataptLiveLoader", "OK");
            Log.w("bigint", "DatapointLiveLoader: " + uuid);
            // A new client is built on every run, using the stored JWT and whatever environment
            // ClientFactory holds at that moment.
            Device device = ClientFactory.buildLoggedDeviceClient(uuid, User.getJwt());
            try {
                answer = device.GetDatapointLast(0, 0);
            } catch (InternalServerErrorException e) {
                Log.w("bigint", "DatapointLiveLoader: InternalServerErrorException " + e.toString());
                isError = true;
                // failed is called here from the background thread, not the main thread. isError
                // stops onPostExecute from reporting a second time.
                if (callback != null) { callback.failed(); }
            } catch (ForbiddenException e) {
                isError = true;
                if (callback != null) { callback.failed(); }
            } catch (Exception e) {
                isError = true;
                if (callback != null) { callback.failed(); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (!isError) {
                    DatapointStrip datapointStrip = (DatapointStrip) answer;
                    List<List<Number>> dataStrip = datapointStrip.getDatapoints();
                    // Only the first row is used. An empty strip is reported as loaded(null), so
                    // receivers must handle a null datapoint.
                    if (dataStrip.size() > 0) {
                        Datapoint datapoint = new Datapoint(datapointStrip, dataStrip.get(0));
                        Datapoint.setLast(datapoint);
                        if (callback != null) { callback.loaded(datapoint); }
                    }
                    else {
                        if (callback != null) { callback.loaded(null); }
                    }
                }
            } catch (Exception e) {
                // Any exception while unpacking the answer, such as a failed cast, is reported as
                // failed on the main thread.
                isError = true;
                if (callback != null) { callback.failed(); }
            }
        }

    }


}
