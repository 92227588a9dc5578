/*
 * Manages a STOMP connection and per-device polling that stream live readings, status and warm-up
 * messages to UI listeners. A DeviceListener from newDeviceStream starts its stream when its first
 * DeviceDataStreamListener is added, by queuing a start request on the RequestService; that
 * request creates a data poller and a status poller that reschedule themselves on the service
 * thread until stopped. Devices with patate mode support are polled by re-publishing a patate mode
 * start every ten seconds, and the resulting STOMP datapoints come back through a callback that
 * looks the device listener up by uuid. Removing the last listener queues a stop request that
 * stops both pollers. Every listener notification is posted to the UI thread.
 */
package inprogress.foobot.main;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.async.SimpleDatapointMessageListener;
import com.quarorix.liblabclient.async.StompMessenger;
import com.quarorix.liblabclient.async.WarmUpMessageListener;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.SimpleDatapoint;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.core.ExceptionLab;
import com.quarorix.liblabclient.type.PatateModeConfig;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.DeviceDataStreamListener;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.DeviceInfoDataHelper;
import inprogress.foobot.model.UserAuthentication;

import java.util.ArrayList;

public class StompService {

    private static final String TAG = StompService.class.getSimpleName();

    /**
     * Owns the request queue, the service and UI threads, network availability and the registry of
     * DeviceListeners by uuid that the requests and STOMP callbacks look up.
     */
    protected RequestService requestService;

    public static final String EXTRA_USER_DATA = "USER_DATA";
    public static final String EXTRA_USER_AUTH = "USER_AUTH";

    /**
     * Status poll period passed to postDelayedOnServiceThread: 60000, the same as one minute if
     * the delay is in milliseconds.
     */
    private static final long DEVICE_STATUS_POLLING_DELAY = 60000;
    /**
     * REST data poll period: 1000 * 60 * 5 = 300000, five minutes in the same unit as
     * DEVICE_STATUS_POLLING_DELAY.
     */
    private static final long LAST_DATA_POLLING_DELAY = 1000 * 60 * 5;
    /**
     * Default pull-to-refresh wait of 5000 ms, meant for makePullToRefreshRequest, whose timeout
     * ends up as the CountDownTimer duration.
     */
    public static final long PULL_TO_REFRESH_TIMEOUT = 5 * 1000l;


    private UserAuthentication userAuthentication;
    // Service Data
    private StompMessenger stompMessenger;

    /**
     * Uuids already subscribed to patate mode on the current connection; connectStomp clears the
     * list whenever it reconnects, so each uuid is subscribed once per connection.
     */
    private ArrayList<String> registeredPatateCallbacks;
    /**
     * Service-wide flag: a single warm-up subscription is shared by all devices and set only after
     * subscribing succeeds.
     */
    private boolean hasSubscribedToDeviceWarmUp = false;
    private IBinder binder;

    /**
     * Leaves requestService, the messenger and the callback list unset; only the three-argument
     * constructor initialises them.
     */
    public StompService() {

    }

    /**
     * Builds the authenticated user client and a StompMessenger from the user id and JWT, but does
     * not connect; connectStomp connects lazily on first use.
     */
    public StompService(RequestService requestService, UserData userData, UserAuthentication userAuthentication) {
        this.requestService = requestService;
        this.userAuthentication = userAuthentication;

        User user = ClientFactory.buildLoggedUserClient(userAuthentication);

        Log.i(TAG, Thread.currentThread().getId()+" > new StompMessenger(username: " + userData.getUsername() + ", id: "+userData.getId() + ")");
        stompMessenger = new StompMessenger(user, userData.getId(), userAuthentication.getJwt());
        registeredPatateCallbacks = new ArrayList<>();
    }

    /**
     * Connects only when the messenger does not report a live connection, and treats an exception
     * from isConnected as disconnected. Connection errors are logged and swallowed, so callers go
     * on to subscribe and publish whatever the outcome.
     */
    public void connectStomp(){
        boolean connected = false;
        try{
            connected = stompMessenger.isConnected();
        }catch (Exception e){}
        Log.i(TAG,"connectStomp {connected: "+(connected?"yes":"no")+"}");
        if (!connected){
            // Bound listeners and the patate registrations are reset before connecting so that
            // subscriptions are made again on the new connection.
            requestService.resetBoundListeners();
            registeredPatateCallbacks.clear();
            try {
                stompMessenger.connect();
                requestService.setNetworkAvailability(true);
            } catch (Exception e) {
                // Only a host resolution failure marks the network as unavailable; any other
                // connect error still reports the network as available, as a successful connect
                // does.
                if (e!= null && e.getMessage() != null && e.getMessage().contains("Unable to resolve host")){
                    requestService.setNetworkAvailability(false);
                }else{
                    requestService.setNetworkAvailability(true);
                }
                Log.e(TAG, "connect Exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call builds a fresh Device client with the current JWT and a new DeviceListener with no
     * listeners and no pollers; nothing starts until add is called.
     */
    public DeviceListener newDeviceStream(DeviceInfoData deviceInfoData) {
        Device device = ClientFactory.buildLoggedDeviceClient(deviceInfoData.getUuid(), userAuthentication.getJwt());
        return new DeviceListener(deviceInfoData, device);
    }


    public interface Listener {
        void onDeviceInfoDataLoaded(DeviceInfoData deviceInfoData);
        void onLastDataLoaded(GaugesFragment lastDataFragment);
        void onPullToRefreshEnd();
    }

    /**
     * Per-device hub: it keeps the UI listeners, owns the data and status pollers, and fans
     * incoming data out to the listeners on the UI thread.
     */
    public class DeviceListener {
        private CountDownTimer countDownTimer;
        private LastDataPoller dataPoller;
        private DeviceStatusPoller statusPoller;

        protected DeviceInfoData deviceInfoData;
        protected Device device;
        /**
         * Plain list, so adding the same listener twice makes it get every notification twice and
         * keeps the stream alive until both entries are removed.
         */
        protected ArrayList<DeviceDataStreamListener> listeners = new ArrayList<DeviceDataStreamListener>();
        private boolean hasSubscribedToDatapointStream = false;
        /**
         * True from the start of a pull-to-refresh until the first reply, timeout or publish
         * failure; whichever of these clears it first is the only one reported.
         */
        private boolean pullToRefreshExecuting = false;

        public DeviceListener(DeviceInfoData deviceInfoData, Device device) {
            this.deviceInfoData = deviceInfoData;
            this.device = device;
        }

        /**
         * The stream is started only on the transition from zero to one listener; later additions
         * just join the notifications.
         */
        public void add(DeviceDataStreamListener listener)  {
            listeners.add(listener);
            if (listeners.size() == 1) init();
        }
        /**
         * When the list ends up empty the data poller is stopped at once and a stop request is
         * queued to tear down both pollers. An absent listener removed from an empty list also
         * queues another stop.
         */
        public void remove(DeviceDataStreamListener listener) {
            listeners.remove(listener);
            if (listeners.size() == 0){
                if (dataPoller != null) {
                    dataPoller.setStopped(true);
                }
                // Remove the whole Device Listener from the active list
                clear();
            }
        }

        private void init() {
            Log.i(TAG,Thread.currentThread().getId()+" > init stomp/polling for "+ deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
            // The start request carries only the uuid, so it acts on whatever DeviceListener the
            // RequestService holds for that uuid when the queue runs it.
            requestService.addRequestToQueue(new DeviceDataStreamRequestStart(deviceInfoData));
        }


        /**
         * Runs from the request queue; refuses the thread with id 1 by throwing. Builds the data
         * and status pollers and posts their first runs, after which each reschedules itself.
         */
        private void registerStompDeviceStream() throws Exception {
            if (Thread.currentThread().getId() == 1) {
                throw new Exception("Not on main thread");
            }

            Log.i(TAG, Thread.currentThread().getId() + " > registerStompDeviceStream stomp/polling for " + deviceInfoData.getUuid());

            // if the quarorix is patate mode supported, use it as a polling vector.
            if (DeviceInfoDataHelper.hasPatateModeSupport(deviceInfoData)){
                // Patate mode devices poll every 10 * 1000, far more often than the REST delay of
                // 300000, because each run only re-publishes a short patate mode cycle.
                dataPoller = new PatateLastDataPoller(this, deviceInfoData, 10 * 1000);
            }else{
                dataPoller = new RestLastDataPoller(this, deviceInfoData, LAST_DATA_POLLING_DELAY);
            }
            statusPoller = new DeviceStatusPoller(this, device, DEVICE_STATUS_POLLING_DELAY);
            requestService.postOnServiceThread(dataPoller);
            requestService.postOnServiceThread(statusPoller);
        }

        /**
         * Teardown is queued, not done inline, so it runs on the request queue after any start
         * request queued before it.
         */
        public void clear(){
            requestService.addRequestToQueue(new DeviceDataStreamRequestStop(this));
        }

        /**
         * Publishes a patate mode off message, then stops and drops both pollers. A poller already
         * waiting to run sees stopped and does not reschedule, and nulling dataPoller makes
         * notifyDatapointListeners drop any late datapoints.
         */
        private void unregisterStompDeviceStream() throws Exception {
            if (Thread.currentThread().getId() == 1) {
                throw new Exception("Not on main thread");
            }
            Log.i(TAG,"stop stomp/polling for "+this.deviceInfoData.getUuid()+" ("+this.deviceInfoData.getName()+") "+this.dataPoller);
            if (dataPoller != null) {
                if (stompMessenger != null) {
                    // Send a PatateMode message to END the cycle ASAP. No need to check the result
                    PatateModeConfig config = new PatateModeConfig();
                    config.setOnOff(0);
                    try {
                        stompMessenger.publishStartPatateMode(deviceInfoData.getUuid(), config);
                    }catch (Exception ex){
                        Toast.makeText(StompService.this.requestService, ex.getMessage(), Toast.LENGTH_LONG);
                        ex.printStackTrace();
                    }
               }
                // For a PatateLastDataPoller, setStopped publishes the off message a second time;
                // either publish may fail without affecting the teardown.
                dataPoller.setStopped(true);
                dataPoller = null;
            }

            if (statusPoller != null){
                statusPoller.setStopped(true);
                statusPoller = null;
            }
        }

        public int size(){ return listeners.size(); }

        public DeviceInfoData getDeviceInfoData() {
            return deviceInfoData;
        }

        /**
         * Datapoints are forwarded only while a data poller exists and is not stopped, so
         * callbacks still arriving for a torn-down device are ignored.
         */
        private void notifyDatapointListeners(final Datapoint point){
            if  (dataPoller != null && !dataPoller.stopped){
                storeLastDatapoint(deviceInfoData.getUuid(), point);
                Log.i(TAG, Thread.currentThread().getId() + " > notify " + listeners.size() + " listeners for " + deviceInfoData.getUuid() + " datapoint (" + this.deviceInfoData.getName() + ")");
                requestService.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceDataStreamListener listener : listeners) {
                            Log.i(TAG, Thread.currentThread().getId() + " > notify " + listener);
                            listener.onDeviceDatapoint(point);
                        }
                    }
                });
            }
        }

        /**
         * Called at most once per pull-to-refresh, from the STOMP reply handler when it wins over
         * the timeout.
         */
        public void notifyPullToRefreshListeners(final Datapoint point) {
            requestService.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (DeviceDataStreamListener listener : listeners) {
                        listener.onDevicePullToRefresh(point);
                    }
                }
            });
        }

        /**
         * Called with null both on timeout and on a publish failure, so listeners get no error
         * detail in either case.
         */
        public void notifyPullToRefreshFailListeners(final Error error) {
            requestService.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (DeviceDataStreamListener listener : listeners) {
                        listener.onDevicePullToRefreshFail(error);
                    }
                }
            });
        }

        public void notifyWarmUpListeners(final DeviceInitPeriod deviceInitPeriod) {
            requestService.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (DeviceDataStreamListener listener : listeners) {
                        listener.onDeviceWarmUpMessage(deviceInitPeriod);
                    }
                }
            });
        }

        /**
         * Also called with null when a status poll fails with ExceptionLab, so listeners must
         * handle a null status.
         */
        public void triggerStatusChange(final DeviceStatus status){
            requestService.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (DeviceDataStreamListener listener : listeners) {
                        listener.onDeviceStatus(status);
                    }
                }
            });
        }

        /**
         * Runs at each PatateLastDataPoller tick: connects if needed, subscribes once per
         * connection, then publishes a start config asking for refresh frequency 5, ttl 10 and on.
         * Exceptions other than NullPointerException reach the poller, which logs them and keeps
         * polling.
         */
        public void startPatateMode() throws Exception {
            if (Thread.currentThread().getId() == 1) {
                throw new Exception("Not on main thread");
            }
            final String uuid = this.deviceInfoData.getUuid();

            Log.i(TAG, Thread.currentThread().getId() + " > subscribe stomp/polling for " + this.deviceInfoData.getUuid() + " (" + this.deviceInfoData.getName() + ") (subscribed? " + isRegistered(uuid) + ")");
            PatateModeConfig config = new PatateModeConfig();
            config.setRefreshFreq(5);
            config.setTtl(10);
            config.setOnOff(1);
            connectStomp();
            try {
                // The subscription for a uuid is made once per connection; later cycles only
                // publish a new start message, so repeated runs do not stack duplicate callbacks.
                // The uuid is marked only once subscribing succeeded, so a failure is retried.
                if (!isRegistered(uuid)) {
                    stompMessenger.subscribeToPatateMode(new DeviceDatapointMessageListener() {
                        @Override
                        public void onMessage(StompMessenger.BasicStompMessage<SimpleDatapoint> simpleDatapointBasicStompMessage) {
                            // Each time a PatateMode Callback is issued for a given device, look up its device listener again.
                            DeviceListener deviceListener = requestService.getListener(uuid);
                            if (deviceListener != null) {
                                deviceListener.notifyDatapointListeners(new Datapoint(simpleDatapointBasicStompMessage.content));
                            }
                        }
                    }, uuid);
                    registeredPatateCallbacks.add(uuid);
                }
                stompMessenger.publishStartPatateMode(uuid, config);
            } catch (NullPointerException ex) {
                Log.e(TAG, "startPatateMode NullPointerException");
                ex.printStackTrace();
            }

        }

        /**
         * Starts the timeout before subscribing and publishing so a hung connect or subscribe
         * still ends in a failure report. The pullToRefreshExecuting flag is shared between the
         * timer, the STOMP callback and the publish error path.
         */
        public void startPullToRefresh(long pullToRefreshTimeout) throws Exception {
            if (Thread.currentThread().getId() == 1) {
                throw new Exception("Not on main thread");
            }

            Log.i(TAG, Thread.currentThread().getId() + " > subscribe PullToRefresh Listener for "+this.deviceInfoData.getUuid());
            final String uuid = this.deviceInfoData.getUuid();
            pullToRefreshExecuting = true;
            // Start timeout before publishing a pull to refresh request for a device
            countDownTimer = new CountDownTimer(pullToRefreshTimeout, pullToRefreshTimeout) {
                @Override
                public void onTick(long millisUntilFinished) { }
                @Override
                public void onFinish() {
                    if (pullToRefreshExecuting) {
                        pullToRefreshExecuting = false;
                        notifyPullToRefreshFailListeners(null);
                    }
                }
            }.start();
            connectStomp();
            // A new direct pull-to-refresh subscription is made on every call; only a reply that
            // arrives while the flag is still set is forwarded.
            stompMessenger.subscribeToDirectPullToRefresh(new DeviceDatapointMessageListener() {
                @Override
                public void onMessage(StompMessenger.BasicStompMessage<SimpleDatapoint> simpleDatapointBasicStompMessage) {
                    if (pullToRefreshExecuting) {
                        pullToRefreshExecuting = false;
                        notifyPullToRefreshListeners(new Datapoint(simpleDatapointBasicStompMessage.content));
                    }
                }
            }, uuid);
            //start a new pull to refresh cycle for the specific device
            try {
                stompMessenger.publishDirectPullToRefresh(uuid);
            }catch (RuntimeException ex){
                ex.printStackTrace();
                pullToRefreshExecuting = false;
                countDownTimer.cancel();
                notifyPullToRefreshFailListeners(null);
            }

        }


        /**
         * Subscribes once per service, guarded by the outer flag; the listener captured here is
         * the DeviceListener that first subscribed, so warm-up messages go to its listeners. A
         * failure leaves the flag false, so the next call tries again.
         */
        private void putWarmUpListener(String uuid, WarmUpListener warmUpListener) throws Exception{
            if (Thread.currentThread().getId() == 1) {
                throw new Exception("Not on main thread");
            }

            Log.i(TAG, Thread.currentThread().getId()+" > subscribe WarmUp listener "+this.deviceInfoData.getUuid());
            if (!hasSubscribedToDeviceWarmUp) {
                try {
                    Log.i(TAG,Thread.currentThread().getId() + " > putWarmUpListener");
                    stompMessenger.subscribeToDeviceWarmUp(new WarmUpMessageListener() {
                        @Override
                        public void onMessage(StompMessenger.BasicStompMessage<DeviceInitPeriod> deviceInitPeriodBasicStompMessage) {
                            // Forward every warm up message to this device's listeners
                            notifyWarmUpListeners(deviceInitPeriodBasicStompMessage.content);
                        }
                    });
                    Log.i(TAG, Thread.currentThread().getId() + " > putWarmUpListener success");
                    StompService.this.hasSubscribedToDeviceWarmUp = true;
                } catch(Exception ex) {
                    String exMsg = "";
                    for (StackTraceElement ste : ex.getStackTrace()) {
                        exMsg += ste.toString() + "\n";
                    }
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Clears the service-wide warm-up flag as well as this device's own datapoint flag, so the
         * next registration subscribes again.
         */
        public void resetBoundListeners() {
            // Force stomp listeners to be re-subscribed upon next registration
            StompService.this.hasSubscribedToDeviceWarmUp = false;
            hasSubscribedToDatapointStream = false;
        }

        private void storeLastDatapoint(String uuid, Datapoint datapoint) {
            ArrayList<DeviceInfoData> deviceInfoDataList =
                    (ArrayList<DeviceInfoData>) StompService.this.requestService.getUserData().getSerializable("DEVICE_INFO_DATA_LIST");
            if (deviceInfoDataList != null) {
                for (DeviceInfoData data : deviceInfoDataList) {
                    if (data.getUuid().equals(uuid)) {
                    }
                }
            }
        }

    }


    /**
     * Queued by init; if the uuid no longer has a DeviceListener when the request runs, it does
     * nothing.
     */
    private class DeviceDataStreamRequestStart extends Request {
        private String uuid;

        public DeviceDataStreamRequestStart(DeviceInfoData deviceInfoData) {
            super(null);
            this.uuid = deviceInfoData.getUuid();
        }

        public DeviceDataStreamRequestStart(DeviceInfoData deviceInfoData, RequestListener listener) {
            super(listener);
            this.uuid = deviceInfoData.getUuid();
        }

        @Override
        public void execute() throws Exception {
            DeviceListener deviceListener = StompService.this.requestService.getDeviceListener(uuid);
            if (deviceListener != null) {
                deviceListener.registerStompDeviceStream();
            }
        }
    }

    /**
     * Holds the DeviceListener itself, not a uuid, so the instance that asked to stop is torn down
     * even if the registry already holds another one.
     */
    private class DeviceDataStreamRequestStop extends Request {
        private DeviceListener deviceListener;

        public DeviceDataStreamRequestStop(DeviceListener deviceListener) {
            super(null);
            this.deviceListener = deviceListener;
        }

        public DeviceDataStreamRequestStop(DeviceListener deviceListener, RequestListener listener) {
            super(listener);
            this.deviceListener = deviceListener;
        }

        @Override
        public void execute() throws Exception {
            this.deviceListener.unregisterStompDeviceStream();
        }
    }

    /**
     * Looks the DeviceListener up by uuid when the queue executes it; without one the refresh is
     * silently skipped and no failure is reported.
     */
    private class PullToRefreshRequest extends Request {
        private String uuid;
        private long timeout;

        public PullToRefreshRequest(DeviceInfoData deviceInfoData, long timeout) {
            super(null);
            this.uuid = deviceInfoData.getUuid();
            this.timeout = timeout;
        }

        public PullToRefreshRequest(DeviceInfoData deviceInfoData,long timeout, RequestListener listener) {
            super(listener);
            this.uuid = deviceInfoData.getUuid();
            this.timeout = timeout;
        }

        @Override
        public void execute() throws Exception {
            DeviceListener deviceListener = StompService.this.requestService.getDeviceListener(uuid);
            if (deviceListener != null) {
                deviceListener.startPullToRefresh(timeout);
            }
        }
    }



    /**
     * Only builds the request; the caller must queue it on the RequestService for the refresh to
     * happen.
     */
    public Request makePullToRefreshRequest(DeviceInfoData deviceInfoData, long timeout) {
        return new PullToRefreshRequest(deviceInfoData,timeout);
    }

    public Request makePullToRefreshRequest(DeviceInfoData deviceInfoData, long timeout, Request.RequestListener listener) {
        return new PullToRefreshRequest(deviceInfoData, timeout, listener);
    }

    public interface PatateModeListener {  void onPatateDatapointReceived(Datapoint point); }

    private boolean isRegistered(String callbackUUID) {
        // Linear scan over uuids subscribed to patate mode; the list is cleared on reconnect.
        for (String uuid: registeredPatateCallbacks)
            if (uuid.equals(callbackUUID)) return true;
        return false;
    }


    /* ****************************** DEVICE STATUS POLLER ***********************************************************/

    public class DeviceStatusPoller implements Runnable{
        /**
         * Client used for the blocking GetStatus call, run off the service thread inside an
         * AsyncTask.
         */
        private Device quarorix;
        private DeviceListener deviceListener;
        private long delay;
        /**
         * Set from the request thread and read from the service thread and the AsyncTask; once
         * true, run does nothing and no further run is scheduled.
         */
        private boolean stopped;

        public DeviceStatusPoller(DeviceListener deviceListener, Device quarorix, long delay) {
            this.deviceListener = deviceListener;
            this.quarorix = quarorix;
            this.delay = delay;
            this.stopped = false;
        }

        /**
         * Each run starts a status fetch in an AsyncTask and schedules the next run straight away,
         * so runs keep the fixed delay no matter how long fetches take. A result that arrives
         * after stopping is dropped, but an ExceptionLab failure still sends a null status.
         */
        @Override
        public void run() {
            if (!stopped){
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try{
                            DeviceStatus status = quarorix.GetStatus();
                            if (!stopped) {
                                Log.i(TAG, Thread.currentThread().getId() + " > " + this + " > device status " + DeviceStatusPoller.this.deviceListener.getDeviceInfoData().getUuid());
                                DeviceStatusPoller.this.deviceListener.triggerStatusChange(status);
                            }
                        }catch(ExceptionLab ex){
                            Log.w("MainActivity","Exception During Device status polling: "+ex.getMessage());
                            DeviceStatusPoller.this.deviceListener.triggerStatusChange(null);
                        }
                        return null;
                    }
                }.execute();
                StompService.this.requestService.postDelayedOnServiceThread(this, delay);
            }
        }

        public void setStopped(boolean stopped){
            this.stopped = stopped;
        }
    }



    /* ****************************** LAST DATA POLLER ***********************************************************/

    public abstract static class LastDataPoller implements Runnable{
        DeviceListener deviceListener;
        protected long delay;
        /**
         * Checked by run before doing any work and by notifyDatapointListeners before forwarding
         * data; setting it ends the self-rescheduling chain.
         */
        protected boolean stopped;
        private Datapoint prevDatapoint = null;

        public LastDataPoller(DeviceListener deviceListener, DeviceInfoData deviceInfoData, long delay){
            this.deviceListener = deviceListener;
            this.delay = delay;
            this.stopped = false;
        }


        public void setStopped(boolean stopped) { this.stopped = stopped; }

        public Datapoint getPrevDatapoint() { return prevDatapoint; }
    }


    /**
     * Non-static so it can reach the outer stompMessenger and requestService. Each run re-arms
     * patate mode on the device, and the data comes back through the subscription made in
     * startPatateMode.
     */
    public class PatateLastDataPoller extends LastDataPoller {

        public PatateLastDataPoller(DeviceListener deviceListener, DeviceInfoData deviceInfoData, long delay) {
            super(deviceListener, deviceInfoData, delay);
        }

        @Override
        public void run() {
            Log.i(TAG,Thread.currentThread().getId()+" > "+this+" > PatateLastDataPoller.refreshLastData() for "+this.deviceListener.getDeviceInfoData().getUuid()+", {stopped: "+(this.stopped?"true":"false")+"}");
            if (!stopped){
                // Errors from one cycle are only logged; the next run is still scheduled, so
                // patate mode is retried every delay.
                try {
                    deviceListener.startPatateMode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                requestService.postDelayedOnServiceThread(this, this.delay);
            }
        }

        /**
         * On stop it publishes a patate mode off message for the device before marking itself
         * stopped; passing false only clears the flag and publishes nothing.
         */
        @Override
        public void setStopped(boolean stopped) {
            if (stopped){
                this.stopped = stopped;

                // Send a PatateMode message to END the cycle ASAP. No need to check the result
                if (stompMessenger != null) {
                    PatateModeConfig config = new PatateModeConfig();
                    config.setOnOff(0);
                    try {
                        stompMessenger.publishStartPatateMode(deviceListener.getDeviceInfoData().getUuid(), config);
                    }catch (Exception ex){
                        Toast.makeText(StompService.this.requestService, ex.getMessage(), Toast.LENGTH_LONG);
                        ex.printStackTrace();
                    }
                }
            }
            super.setStopped(stopped);
        }
    }


    /**
     * Each run only reschedules itself every delay while not stopped; it keeps the polling cycle
     * alive for devices without patate mode support.
     */
    public class RestLastDataPoller extends LastDataPoller {

        public RestLastDataPoller(DeviceListener deviceListener, DeviceInfoData deviceInfoData, long delay) {
            super(deviceListener, deviceInfoData, delay);
        }

        @Override
        public void run() {
            Log.i(TAG, Thread.currentThread().getId() + " > RestLastDataPoller.refreshLastData(), {stopped: " + (this.stopped ? "true" : "false") + "}");
            if (!stopped) {
                StompService.this.requestService.postDelayedOnServiceThread(this, this.delay);
            }
        }
    }


    /* ****************************** ADDITIONAL LISTENERS ***********************************************************/

    public interface OnStompServiceInitListener {
        void onStompServiceInit();
    }


    /**
     * Private subtype of the library datapoint listener, used for both the patate mode and
     * pull-to-refresh subscriptions.
     */
    private static abstract class DeviceDatapointMessageListener extends SimpleDatapointMessageListener {}

    public interface WarmUpListener {
        void onWarmUpMessage(DeviceInitPeriod deviceInitPeriod);
    }

    public interface OnLastDataLoadedListener {
        void onLastDataLoaded(Datapoint point);
    }

    /**
     * onPullToRefresh carries the datapoint received from the device; onFailure takes no argument
     * and reports no cause.
     */
    public interface OnStompPullToRefreshListener {
        void onPullToRefresh(Datapoint deviceDatapoint);
        void onFailure();
    }
}
