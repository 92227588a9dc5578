/*
 * Runs an Android service that owns one queue of network requests, runs them one at a time on a
 * background handler thread, and reports authentication, network and device state to registered
 * listeners on the UI thread. The user session (auth, user data, attributes, device list, selected
 * device, stomp endpoint) lives in a Bundle that is saved as JSON in preferences and read back at
 * creation, so a stored session can skip a server login. While the static authenticated flag is
 * not true, the only requests that leave the queue are a network test, an authentication, an
 * account creation or a password reset. An UnauthorizedException puts the failed request back on
 * top and queues a new authentication above it. Device data streams come from a StompService built
 * after authentication or session restore, with one shared DeviceListener per device uuid serving
 * many stream listeners.
 */
package inprogress.foobot.connection;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import inprogress.foobot.connection.requests.quarorix.LoadHomeTaskRequest;
import inprogress.foobot.connection.requests.gcm.AddPushDeviceRequest;
import inprogress.foobot.connection.requests.user.AuthenticationRequest;
import inprogress.foobot.connection.requests.user.CreateAccountRequest;
import inprogress.foobot.connection.requests.user.ForgottenPasswordRequest;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.main.StompService;
import inprogress.foobot.model.ActiveQuarorix;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.User;
import inprogress.foobot.model.UserAuthentication;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestService extends Service {

    /**
     * Interval in milliseconds handed to TestNetworkConnectionStream: 15000 ms is 15 s.
     */
    private static final long NETWORK_CHECK_INTERVAL = 15000;
    private static final String TAG = RequestService.class.getSimpleName();
    /**
     * Static three-state flag: null means no authentication outcome yet, which the queue gate and
     * sendAuthenticatedDataIfLoaded both treat like false.
     */
    public static Boolean isAuthenticated = null;
    /**
     * Null means not yet known. sendConnectionStateIfDetected treats null as connected, and
     * setNetworkAvailability always notifies on its first call because null differs from either
     * value.
     */
    public static Boolean isNetworkAvailable = null;
    /**
     * One DeviceListener per device uuid, created on the first registration for that uuid and
     * removed when its last listener leaves.
     */
    private HashMap<String, StompService.DeviceListener> mDeviceListeners = new HashMap<>();
    /**
     * Null until initStompConnection runs after authentication or a session restore;
     * registerDeviceDataStream and pullToRefresh both call into it.
     */
    private StompService stompService;
    /**
     * Index 0 is the head; it is read and changed only inside the synchronized queue methods.
     */
    private ArrayList<Request> mRequestQueue;
    private LocalBinder mBinder;
    /**
     * Created in onCreate with no looper argument, so it posts to the thread that ran onCreate,
     * which for a service is the main thread.
     */
    private Handler mUIThreadHandler;
    /**
     * Background thread whose looper drives ServiceHandler; every queued request executes here.
     */
    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    /**
     * Read on the UI thread by the notification runnables and on the caller's thread by
     * startListening.
     */
    private ArrayList<RequestServiceListener> mListeners;
    /**
     * Session keys used: USER_AUTH, USER_DATA, USER_ATTRIBUTES, DEVICE_INFO_DATA_LIST,
     * SELECTED_DEVICE_MAC, STOMP_INFO; saveUserData and loadUserData mirror them to the
     * JSON_SESSION preference.
     */
    private Bundle userData = new Bundle();
    /**
     * Cleared when a device load finds no active uuid and triggers a reauthentication; only while
     * it is false is a load failure reported to listeners. Set back to true after the next success
     * or reported failure.
     */
    private boolean firstTimeRetrievingFoobots = true;

    /**
     * Latest LoadHomeTaskRequest result per device uuid, replaced on every successful load.
     */
    private HashMap<String, DeviceContainer> mDevices = new HashMap<>();

    /**
     * Attaches the listener to the shared per-uuid DeviceListener, opening the stream through
     * stompService on first use. It then replays the last datapoint of the cached strip straight
     * away, so the listener has a value before the next push arrives.
     */
    public void registerDeviceDataStream(DeviceInfoData deviceInfoData,
                                         final DeviceDataStreamListener deviceDataStreamListener) {
        Log.i(TAG, Thread.currentThread().getId() + " > registerDeviceDataStream(" + deviceInfoData.getUuid() + ", " + deviceDataStreamListener + ")");
        String uuid = deviceInfoData.getUuid();
        StompService.DeviceListener deviceListener = mDeviceListeners
                .get(uuid);
        // Only the first registration for a uuid opens a stream; later ones share it.
        if (deviceListener == null) {
            deviceListener = stompService.newDeviceStream(deviceInfoData);
            mDeviceListeners
                    .put(uuid, deviceListener);
        }
        deviceListener.add(deviceDataStreamListener);
        // A container exists only once a LoadHomeTaskRequest for this uuid has succeeded.
        DeviceContainer container = mDevices.get(uuid);
        if (container != null){
            List<List<Number>> listDatapoint = container.lastDatapointStrip.getDatapoints();
            Log.i(TAG, Thread.currentThread().getId() + " > registerDeviceDataStream() and with already have datapoints " + listDatapoint);
            // The last row of the strip is replayed: with three rows, index 2 is used. An empty
            // strip sends nothing.
            if (listDatapoint.size() > 0){
                final Datapoint point =
                        new Datapoint(container.lastDatapointStrip, listDatapoint.get(listDatapoint.size()-1));
                Log.i(TAG, Thread.currentThread().getId() + " > registerDeviceDataStream() datapoint " + Math.round(System.currentTimeMillis() - point.getTime().getTimeInMillis()) / 100  + " s ago");
                if (point != null){
                    deviceDataStreamListener.onDeviceDatapoint(point);
                }
            }
        }
    }

    /**
     * Detaches the listener. When the shared DeviceListener has none left, it is dropped from the
     * map, so a later registration opens a new stream through stompService. An unknown uuid does
     * nothing.
     */
    public void unregisterDeviceDataStream(DeviceInfoData deviceInfoData,
                                           DeviceDataStreamListener deviceDataStreamListener) {
        Log.i(TAG, Thread.currentThread().getId() + " > unregisterDeviceDataStream(" + deviceInfoData.getUuid() + ", " + deviceDataStreamListener + ")");
        String uuid = deviceInfoData.getUuid();
        StompService.DeviceListener deviceListener = mDeviceListeners
                .get(uuid);
        if (deviceListener != null) {
            Log.i(TAG, Thread.currentThread().getId() + " > unregisterDeviceDataStream(" + deviceInfoData.getUuid() + ", " + deviceDataStreamListener + "), " +
                    "remove activity listener ");
            deviceListener.remove(deviceDataStreamListener);
            if (mDeviceListeners.get(uuid).size() == 0) {
                Log.i(TAG, Thread.currentThread().getId() + " > unregisterDeviceDataStream(" + deviceInfoData.getUuid() + ", " + deviceDataStreamListener + "), " +
                        "last listener removed, unset stomp");
                mDeviceListeners.remove(uuid);
            }
        }
    }

    /**
     * Applies resetBoundListeners to every open device stream.
     */
    public void resetBoundListeners() {
        for (Map.Entry<String, StompService.DeviceListener> entry : mDeviceListeners.entrySet()) {
            StompService.DeviceListener deviceListener = entry.getValue();
            deviceListener.resetBoundListeners();
        }
    }

    public StompService.DeviceListener getDeviceListener(String uuid) {
        return mDeviceListeners.get(uuid);
    }

    /**
     * Builds the StompService from USER_AUTH and USER_DATA, so it must run after authentication or
     * loadUserData has filled them. It replaces any earlier instance, and entries already in
     * mDeviceListeners stay as they are.
     */
    public void initStompConnection(){
        UserAuthentication userAuth = (UserAuthentication) userData.getSerializable("USER_AUTH");
        UserData user = (UserData) userData.getSerializable("USER_DATA");
        stompService =
                new StompService(this, user, userAuth);
    }

    public void pullToRefresh(DeviceInfoData deviceInfoData){
        // Uses the default timeout defined by StompService.
        pullToRefresh(deviceInfoData, StompService.PULL_TO_REFRESH_TIMEOUT);
    }
    public void pullToRefresh(DeviceInfoData deviceInfoData, long timeout){
        // The refresh request goes through the normal queue, so it waits for authentication and
        // for every request ahead of it.
        addRequestToQueue(stompService.makePullToRefreshRequest(deviceInfoData, timeout));
    }

    /**
     * Identity lookup: returns the argument itself only if that same instance is one of the
     * registered per-device listeners, else null.
     */
    public StompService.DeviceListener getListener(StompService.DeviceListener listener) {
        for (Map.Entry<String, StompService.DeviceListener> entry : mDeviceListeners.entrySet()) {
            if (entry.getValue() == listener) {
                return entry.getValue();
            }
        }
        return null;
    }

    public StompService.DeviceListener getListener(String uuid) {
        return mDeviceListeners.get(uuid);
    }

    @Override
    public void onCreate() {
        Log.e(TAG, Thread.currentThread().getId() + " > Creating Service");
        // The handler thread is created at most once per service instance.
        if (thread == null) {
            thread =
                    new HandlerThread("ServiceStartsArguments",
                            Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
        }
        Log.w(TAG, "Created thread " + thread.getId() + " from thread " + Thread.currentThread().getId());
        // Must exist before anything is queued, since executeNextRequest posts requests to this
        // handler.
        mServiceHandler = new ServiceHandler(thread.getLooper());
        mBinder = new LocalBinder(this);
        mUIThreadHandler = new Handler();
        mListeners = new ArrayList<>();
        mRequestQueue = new ArrayList<>();
        // A stored session may be restored from JSON without contacting the server. If the stored
        // session has no user data, the app falls back to full authentication.
        String session = Preferences.getPreference(this, "JSON_SESSION");
        if (session == null || session.isEmpty()){
            authenticateUser();
        } else {
            loadUserData();
            if (getUserData().getSerializable("USER_DATA") != null){
                Log.i(TAG, "session reloaded from JSON");
                isAuthenticated = true;
                initStompConnection();
                // A restored session counts as authenticated, so the device load is queued at once
                // without a server login.
                pushRequestLoadQuarorixInfo();
            } else {
                authenticateUser();
            }
        }
        // Appended behind whatever the steps above queued; it skips the authentication gate but
        // still runs only when it reaches the head.
        testNetworkConnection();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, Thread.currentThread().getId() + " > RequestService done");
        postOnServiceThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public
    @Nullable
    IBinder onBind(Intent intent) {
        Log.i(TAG, Thread.currentThread().getId() + " > bound to " + intent);
        // The same LocalBinder is returned to every client, and through it they get this service
        // instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, Thread.currentThread().getId() + " > unbound from " + intent);
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, Thread.currentThread().getId() + " > Starting request service");
        // START_REDELIVER_INTENT asks the system to restart the service after its process is
        // killed and to deliver the last intent again.
        return START_REDELIVER_INTENT;
    }

    public void addRequestToQueue(Request request) {
        addRequestToQueue(request, true);
    }

    /**
     * A size of 1 after adding means nothing else was waiting, so the new head is dispatched now.
     * Otherwise it waits for the executeNextRequest call made after each request finishes. With
     * executeAutomatically false it waits even on an empty queue.
     */
    public synchronized void addRequestToQueue(Request request, boolean executeAutomatically) {
        mRequestQueue.add(request);
        if (executeAutomatically && mRequestQueue.size() == 1) {
            executeNextRequest();
        }
    }

    public void addRequestToQueueTop(Request request) {
        addRequestToQueueTop(request, true);
    }

    /**
     * Besides the empty-queue case, an authentication request starts at once while not
     * authenticated, because a blocked head never leaves on its own. Example: unauthenticated
     * queue [Load] becomes [Auth, Load], size 2, and Auth is still dispatched.
     */
    public synchronized void addRequestToQueueTop(Request request, boolean executeAutomatically) {
        mRequestQueue.add(0, request);
        if (executeAutomatically &&
                (mRequestQueue.size() == 1
                        || ((isAuthenticated == null || !isAuthenticated) && request instanceof AuthenticationRequest))) {
            executeNextRequest();
        }
    }

    /**
     * Replays the current network, authentication and device-list state to the new listener before
     * adding it, so it learns what it missed. These callbacks run synchronously on the caller's
     * thread; later changes arrive through the UI-thread broadcasts.
     */
    public void startListening(@NonNull RequestServiceListener listener) {
        Log.i(TAG, Thread.currentThread().getId() + " > startListening(" + listener + ") (" + mListeners.size() + ")");
        sendConnectionStateIfDetected(listener);
        sendAuthenticatedDataIfLoaded(listener);
        sendQuarorixErrorIfNoQuarorix(listener);
        mListeners.add(listener);
    }

    /**
     * Reports onQuarorixError(null) when the session has no device list or an empty one.
     */
    private void sendQuarorixErrorIfNoQuarorix(@NonNull RequestServiceListener listener) {
        List<DeviceInfoData> deviceInfoDataList =
                (List<DeviceInfoData>) userData.getSerializable("DEVICE_INFO_DATA_LIST");
        if (deviceInfoDataList == null || deviceInfoDataList.isEmpty()) {
            listener.onQuarorixError(null);
        }
    }

    private void sendConnectionStateIfDetected(@NonNull RequestServiceListener listener) {
        // A state not yet tested (null) is reported as connected.
        if (isNetworkAvailable == null || isNetworkAvailable) {
            listener.onNetworkConnectionBack();
        } else {
            listener.onNetworkConnectionLost();
        }
    }

    /**
     * The listener hears onAuthenticated, user info and cached device info only when three things
     * hold: the flag is true, a static user client exists or can be rebuilt, and USER_DATA is in
     * the bundle or can be reloaded from the stored session. If any of them fails it gets
     * onUnauthorized.
     */
    private void sendAuthenticatedDataIfLoaded(@NonNull RequestServiceListener listener) {
        if (isAuthenticated == null || !isAuthenticated) {
            listener.onUnauthorized();
        } else {
            // The static user client may be gone while the flag still says authenticated. It is
            // rebuilt from the stored username and session token when both are present.
            if (User.getUserClient() == null) {
                String username = Preferences.getPreference(this, "username");
                UserAuthentication auth = (UserAuthentication) userData.getSerializable("USER_AUTH");
                String jwt = auth != null ? auth.getJwt() : null;
                if (username != null && !username.isEmpty() && jwt != null && !jwt.isEmpty()){
                    com.quarorix.liblabclient.User userClient =
                            ClientFactory.buildLoggedUserClient(username, jwt);
                    if (userClient != null) {
                        Log.i(TAG, "User.getUserClient() just rebuild with library for " + listener);
                        User.setUserClient(userClient);
                    }
                }
            }
            if (User.getUserClient() != null) {
                Log.i(TAG, "User.getUserClient() from static for " + listener);
                if (getUserData().getSerializable("USER_DATA") != null){
                    isAuthenticated = true;
                    listener.onAuthenticated();
                    // onUserInfo is skipped for a listener whose userInfoTriggered is true; null
                    // counts as not yet triggered.
                    if (listener.userInfoTriggered == null || !listener.userInfoTriggered){
                        listener.onUserInfo();
                    }
                    sendCurrentQuarorixInfoIfLoaded(listener);
                } else {
                    Log.i(TAG, "Previous bundle empty, try to reload");
                    // loadUserData reads the stored session only when USER_DATA is missing, which
                    // is the case on this branch.
                    loadUserData();
                    if (getUserData().getSerializable("USER_DATA") != null){
                        isAuthenticated = true;
                        listener.onAuthenticated();
                        if (listener.userInfoTriggered == null || !listener.userInfoTriggered){
                            listener.onUserInfo();
                        }
                        sendCurrentQuarorixInfoIfLoaded(listener);
                    } else {
                        Log.w(TAG, "Reload failed, finally unauthorized");
                        listener.onUnauthorized();
                    }
                }
            } else {
                listener.onUnauthorized();
            }
        }

    }

    /**
     * Sends the cached DeviceContainer of the active device, if it has been loaded. Resolving the
     * uuid may set ActiveQuarorix as a side effect.
     */
    private void sendCurrentQuarorixInfoIfLoaded(RequestServiceListener listener) {
        String uuid = getActiveQuarorixUuid();
        DeviceContainer device = mDevices.get(uuid);
        if (device != null){
            Log.i(TAG, "send recent quarorix info to just connected listener " + listener);
            listener.onQuarorixInfo(device);
        }
    }

    public void stopListening(RequestServiceListener listener) {
        Log.i(TAG, Thread.currentThread().getId() + " > stopListening(" + listener + ")");
        mListeners.remove(listener);
    }

    /**
     * Only the head of the queue is looked at. While not authenticated, only a network test, an
     * authentication, an account creation or a password reset may leave the queue; anything else
     * stays until authentication succeeds. Nothing runs ahead of a blocked head, so one blocked
     * request holds back all requests behind it. The UI thread and the service thread both reach
     * the queue, so it is only touched under the service's lock.
     */
    private synchronized void executeNextRequest() {
        if (!mRequestQueue.isEmpty() &&
                ((isAuthenticated != null && isAuthenticated)
                        || (mRequestQueue.get(0) instanceof TestNetworkConnectionStream)
                        || (mRequestQueue.get(0) instanceof AuthenticationRequest)
                        || (mRequestQueue.get(0) instanceof CreateAccountRequest)
                        || (mRequestQueue.get(0) instanceof ForgottenPasswordRequest))) {
            // The request is taken off the queue before it is posted, so a request is never handed
            // to the service thread twice. The queue moves on only when the service thread calls
            // executeNextRequest() after a request returns or fails, so at most one request is in
            // flight.
            final Request request = mRequestQueue.remove(0);
            request.onRemove(this);
            Message msg = mServiceHandler.obtainMessage();
            msg.obj = request;
            mServiceHandler.sendMessage(msg);
        }
    }


    /**
     * Notifies only on a change, or on the first call while the state is null, so repeated reports
     * of the same state stay silent. Each listener's callback is posted as its own UI runnable and
     * runs after the outer runnable finishes.
     */
    public void setNetworkAvailability(boolean availability) {
        if (isNetworkAvailable == null || isNetworkAvailable != availability){
            isNetworkAvailable = availability;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable){
                        for (final RequestServiceListener listener : mListeners){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onNetworkConnectionBack();
                                }
                            });
                        }
                    } else {
                        for (final RequestServiceListener listener : mListeners){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onNetworkConnectionLost();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Same change-only rule as setNetworkAvailability, but every listener is called inside the
     * single UI runnable.
     */
    public void setAuthenticationState(boolean authenticationState) {
        if (isAuthenticated == null || isAuthenticated != authenticationState){
            isAuthenticated = authenticationState;
            Log.e(TAG, "is Authenticated : " + isAuthenticated);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAuthenticated){
                        for (RequestServiceListener listener : mListeners){
                            listener.onAuthenticated();
                        }
                    } else {
                        for (RequestServiceListener listener : mListeners){
                            listener.onUnauthorized();
                        }
                    }
                }
            });
        }
    }

    public void runOnUiThread(Runnable runnable) {
        mUIThreadHandler.post(runnable);
    }

    public void postDelayedOnUiThread(Runnable runnable, long delay) {
        mUIThreadHandler.postDelayed(runnable, delay);
    }

    /**
     * Runs on the background request thread, in order with request execution.
     */
    public void postDelayedOnServiceThread(Runnable runnable, long delay) {
        mServiceHandler.postDelayed(runnable, delay);
    }

    public void postOnServiceThread(Runnable runnable) {
        mServiceHandler.post(runnable);
    }

    /**
     * Queues a network test with the 15 s interval. A failed test marks the network lost, and a
     * successful one requeues authentication only after an authentication has failed.
     */
    public void testNetworkConnection() {
        TestNetworkConnectionStream testNetworkConnectionStream =
                new TestNetworkConnectionStream(this, NETWORK_CHECK_INTERVAL,
                        new Request.RequestListener() {
                            @Override
                            public void onSuccess(Object... response) {
                                // A successful network test while unauthenticated queues a new
                                // authentication; while the state is still unknown (null) the
                                // first authentication is under way.
                                if (Boolean.FALSE.equals(isAuthenticated)) {
                                    authenticateUser();
                                }
                            }

                            @Override
                            public void onFailure(Object... errors) {
                                setNetworkAvailability(false);
                            }
                        });
        addRequestToQueue(testNetworkConnectionStream);
    }

    /**
     * Starts authentication with null username, password and receiver.
     */
    public void authenticateUser() {
        authenticateUser(null, null, null);
    }
    public void authenticateUser(String username, String password, final AuthenticationRequest.Receiver listener) {
        Log.i(TAG, "add AuthenticationRequest while "+getUserData().getSerializable("USER_DATA"));
        // Goes on top so it runs before requests already waiting; addRequestToQueueTop starts it
        // immediately while not authenticated.
        addRequestToQueueTop(new AuthenticationRequest(this,
                username,
                password,
                new AuthenticationRequest.Receiver() {
                    @Override
                    public void authenticated() {
                        // initStompConnection runs before the flag changes and before the device
                        // load, so registerDeviceDataStream, which needs stompService, works as
                        // soon as listeners react.
                        saveUserData();
                        initStompConnection();
                        setAuthenticationState(true);
                        setNetworkAvailability(true);
                        triggerUserDataLoaded();
                        // The device load is appended at the tail, while the push-token request
                        // goes to the head of the queue.
                        pushRequestLoadQuarorixInfo();
                        pushSaveNotificationToken();
                        if (listener != null) listener.authenticated();
                    }

                    @Override
                    public void failed(Exception e) {
                        // Setting the flag false keeps other requests blocked; the next successful
                        // network test then queues another authentication.
                        setAuthenticationState(false);
                        // A host-resolution message is taken as no network; any other failure is
                        // taken to mean the network is up, so it is marked available.
                        if (e != null && e.getMessage() != null &&
                                e.getMessage().contains("Unable to resolve host")) {
                            setNetworkAvailability(false);
                        } else {
                            setNetworkAvailability(true);
                            Log.e(TAG, Thread.currentThread().getId() + " > Authentication failure");
                            if (e != null) {
                                Log.e(TAG, Thread.currentThread().getId() + " > " + e.getMessage());
                            }
                        }
                        if (listener != null) listener.failed(e);
                    }
                }));
    }

    private void pushSaveNotificationToken() {
        // Placed at the head, so it runs before requests already waiting.
        addRequestToQueueTop(new AddPushDeviceRequest(this));
    }

    /**
     * Broadcasts onUserInfo on the UI thread, skipping listeners whose userInfoTriggered is true.
     */
    private void triggerUserDataLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (RequestServiceListener listener : mListeners){
                    if (listener.userInfoTriggered == null || !listener.userInfoTriggered) {
                        listener.onUserInfo();
                    }
                }
            }
        });
    }

    /**
     * Queues a load of the active device's info, caches it in mDevices and then tells listeners.
     * With no uuid on a first attempt, an authentication is put on top of the queue, and the load
     * is still appended with the null uuid.
     */
    public void pushRequestLoadQuarorixInfo() {
        String uuid = getActiveQuarorixUuid();
        if (uuid == null && firstTimeRetrievingFoobots){
            firstTimeRetrievingFoobots = false;
            Log.i(TAG, "no active Quarorix, reauthenticate ...");
            authenticateUser();
        }
        addRequestToQueue(new LoadHomeTaskRequest(uuid, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
                Log.i(TAG, Thread.currentThread().getId() + " > received device data for " + uuid);
                // The response is read by position: [0] device info, [1] thresholds, [2] stomp
                // endpoint, [3] latest datapoint strip. An array shorter than four throws
                // ArrayIndexOutOfBoundsException here.
                final DeviceInfoData deviceInfoData = (DeviceInfoData) response[0];
                MapThresholds thresholdsMap = (MapThresholds) response[1];
                StompEndPointInfo stompInfo = (StompEndPointInfo) response [2];
                DatapointStrip lastDatapointStrip = (DatapointStrip) response[3];
                final DeviceContainer container =
                        new DeviceContainer(uuid, deviceInfoData, thresholdsMap, stompInfo, lastDatapointStrip);
                // Stored before the broadcast, so a listener that starts later still gets it
                // through sendCurrentQuarorixInfoIfLoaded.
                mDevices.put(uuid, container);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, Thread.currentThread().getId() + " > call " + mListeners.size() + " listener for Quarorix info data");
                        for (RequestServiceListener listener : mListeners){
                            Log.i(TAG, Thread.currentThread().getId() + " > call callback " + listener);
                            listener.onQuarorixInfo(container);
                        }
                        // Resetting lets a later missing-uuid case trigger a reauthentication
                        // again.
                        firstTimeRetrievingFoobots = true;
                    }
                });
            }

            @Override
            public void onFailure(Object... errors) {
                Log.i(TAG, Thread.currentThread().getId() + " > Fail to load device info data");
                // Failures reach listeners only after a missing-uuid reauthentication cleared the
                // flag; otherwise they are only logged.
                if (!firstTimeRetrievingFoobots) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (RequestServiceListener listener : mListeners){
                                listener.onQuarorixError(uuid);
                            }
                            firstTimeRetrievingFoobots = true;
                        }
                    });
                }
            }
        }));
    }

    /**
     * When no device is active yet, the stored selection is looked up in the saved device list and
     * made active. If nothing matches, the temporary uuid from ActiveQuarorix is returned, which may
     * be null.
     */
    private String getActiveQuarorixUuid() {
        if (ActiveQuarorix.getInstance() == null){
            ArrayList<DeviceInfoData> deviceList =
                    (ArrayList<DeviceInfoData>) userData.getSerializable("DEVICE_INFO_DATA_LIST");
            String activeDevice = userData.getString("SELECTED_DEVICE_MAC");
            if (deviceList != null && activeDevice != null) {
                Log.i(TAG, "ActiveQuarorix: search for " + activeDevice + " in " + deviceList.size());
                // the stored selection may hold either the UUID or the MAC address
                for (DeviceInfoData item : deviceList) {
                    // Within one item the UUID is compared before the MAC; the loop returns at the
                    // first item that matches either one.
                    if (item.getUuid().equals(activeDevice)){
                        ActiveQuarorix.setInstance(this, item);
                        return item.getUuid();
                    } else if (item.getMac().equals(activeDevice)){
                        Log.w(TAG, "ActiveQuarorix: Warning: ActiveQuarorix reloaded by MAC address instead of UUID");
                        ActiveQuarorix.setInstance(this, item);
                        return item.getUuid();
                    }
                }
                Log.i(TAG, "ActiveQuarorix: " + activeDevice + " not found in " + deviceList.size());
            } else {
                Log.i(TAG, "ActiveQuarorix: active device and/or device list is null");
            }
        }
        return (ActiveQuarorix.getInstance() == null ? ActiveQuarorix.getTmpUuid() : ActiveQuarorix.getInstance().getUuid());
    }

    /**
     * Returns the live bundle, not a copy, so callers that change it change what saveUserData
     * writes.
     */
    public Bundle getUserData() {
        if (userData == null){
            loadUserData();
            if (userData == null){
                userData = new Bundle();
            }
        }
        return userData;
    }

    /**
     * Fills the bundle from JSON only when USER_DATA is missing, so a session already in memory is
     * never overwritten. Gson maps the JSON onto SaveObject fields by name.
     */
    public void loadUserData() {
        if (userData == null || userData.getSerializable("USER_DATA") == null){
            Gson gson = new Gson();
            String session = Preferences.getPreference(this, "JSON_SESSION");
            Log.i(TAG, "loadUserData ... trying from stored session");
            if (session != null){
                SaveObject load = gson.fromJson(session, SaveObject.class);
                if (this.userData == null){
                    this.userData = new Bundle();
                }
                if (load != null){
                    Log.i(TAG, "loadUserData: " +
                            (load.data != null ? "userId: " + load.data.getId() : "user: null") +
                            ", deviceList: " +
                            (load.deviceList != null ? "size: " + load.deviceList.size() : "null"));
                    // All six keys are overwritten from the loaded object, including with null
                    // where the stored session lacks a value.
                    this.userData.putSerializable("USER_AUTH", load.auth);
                    this.userData.putSerializable("USER_ATTRIBUTES", load.attributes);
                    this.userData.putSerializable("USER_DATA", load.data);
                    this.userData.putSerializable("DEVICE_INFO_DATA_LIST", load.deviceList);
                    this.userData.putString("SELECTED_DEVICE_MAC", load.activeDevice);
                    this.userData.putSerializable("STOMP_INFO", load.stompInfo);
                }
            }
        }
    }

    /**
     * Writes the six session values from the bundle as one JSON string under JSON_SESSION.
     */
    public void saveUserData() {
        Gson gson = new Gson();
        SaveObject save = new SaveObject();
        UserAuthentication auth = (UserAuthentication) this.userData.getSerializable("USER_AUTH");
        // The password is not kept: the stored session holds the user name and the token.
        save.auth = auth != null ? new UserAuthentication(auth.getUserName(), null, auth.getJwt()) : null;
        save.attributes = (ArrayList<Attribute>) this.userData.getSerializable("USER_ATTRIBUTES");
        save.data = (UserData) this.userData.getSerializable("USER_DATA");
        save.deviceList = (ArrayList<DeviceInfoData>)
                this.userData.getSerializable("DEVICE_INFO_DATA_LIST");
        save.activeDevice = this.userData.getString("SELECTED_DEVICE_MAC");
        save.stompInfo = (StompEndPointInfo)
                this.userData.getSerializable("STOMP_INFO");
        String session = gson.toJson(save);
        Log.i(TAG, "saveUserData");
        Preferences.setPreference(this, "JSON_SESSION", session);
    }

    /**
     * Clears every stream's listeners, empties the bundle and drops the stored session. The map
     * entries, mDevices and the authentication flag are left unchanged here.
     */
    public void clearSession(){
        for (Map.Entry<String, StompService.DeviceListener> listener : mDeviceListeners.entrySet()){
            listener.getValue().clear();
        }
        userData.clear();
        Preferences.setPreference(this, "JSON_SESSION", null);
    }

    /**
     * Stores the name and password in the in-memory USER_AUTH, creating it when absent.
     * saveUserData drops the password, so it lives only in this bundle.
     */
    public void updateCredentials(String username, String password) {
        UserAuthentication auth =
                (UserAuthentication) userData.getSerializable("USER_AUTH");

        if (auth == null){
            auth = new UserAuthentication();
        }
        auth.setUserName(username);
        auth.setPassword(password);
        this.userData.putSerializable("USER_AUTH", auth);
    }

    /**
     * An existing "temperature" attribute takes the given unit; otherwise a new one is created
     * with it and appended to the list.
     */
    public void setTemperatureAttribute(TemperatureUnit temperatureUnit, int userId) {
        ArrayList<Attribute> userAttributes =
                (ArrayList<Attribute>) userData.getSerializable("USER_ATTRIBUTES");
        Attribute temperatureAttribute = null;
        if (userAttributes == null){
            userAttributes = new ArrayList<>();
        }
        // The loop does not stop at a match, so with duplicate "temperature" attributes the last
        // one is the one updated.
        for (Attribute attribute : userAttributes){
            if (attribute.getName().equals("temperature")){
                temperatureAttribute = attribute;
            }
        }
        if (temperatureAttribute == null){
            // A new attribute takes the chosen unit plus the name of the default unit.
            temperatureAttribute = new Attribute(userId, "temperature",
                    temperatureUnit.getName(), TemperatureUnit.getDefaultUnit().getName());
            userAttributes.add(temperatureAttribute);
        } else {
            temperatureAttribute.setCurrentValue(temperatureUnit.getName());
        }
        // Put back because the list may have just been created.
        this.userData.putSerializable("USER_ATTRIBUTES", userAttributes);
    }

    /**
     * Returns the unit of the first "temperature" attribute, or the default unit when there are no
     * attributes or none match.
     */
    public TemperatureUnit getTemperatureUnit() {
        ArrayList<Attribute> userAttributes =
                (ArrayList<Attribute>) userData.getSerializable("USER_ATTRIBUTES");
        if (userAttributes != null && !userAttributes.isEmpty()){
            for (Attribute attribute : userAttributes){
                if (attribute.getName().equals("temperature")){
                    return TemperatureUnit.getByName(attribute.getCurrentValue());
                }
            }
        }
        return TemperatureUnit.getDefaultUnit();
    }

    /**
     * Gson shape of the stored session; each field mirrors one bundle key.
     */
    private static class SaveObject implements Serializable{
        String activeDevice;
        ArrayList<DeviceInfoData> deviceList;
        StompEndPointInfo stompInfo;
        UserData data;
        UserAuthentication auth;
        ArrayList<Attribute> attributes;
    }

    /**
     * Cache entry for one device, built from a successful LoadHomeTaskRequest; its fields are
     * public and can be changed.
     */
    public static class DeviceContainer {
        public String uuid;
        public DeviceInfoData deviceInfoData;
        public MapThresholds thresholdsMap;
        public StompEndPointInfo stompInfo;
        public DatapointStrip lastDatapointStrip;

        public DeviceContainer(String uuid, DeviceInfoData deviceInfoData,
                               MapThresholds thresholdsMap,
                               StompEndPointInfo stompInfo,
                               DatapointStrip lastDatapointStrip) {
            this.uuid = uuid;
            this.deviceInfoData = deviceInfoData;
            this.thresholdsMap = thresholdsMap;
            this.stompInfo = stompInfo;
            this.lastDatapointStrip = lastDatapointStrip;
        }

        @Override
        public String toString() {
            return "DeviceContainer{" +
                    "deviceInfoData=" + deviceInfoData +
                    ", uuid='" + uuid + '\'' +
                    ", thresholdsMap=" + thresholdsMap +
                    ", stompInfo=" + stompInfo +
                    ", lastDatapointStrip=" + lastDatapointStrip +
                    '}';
        }
    }

    /**
     * The weak reference means holding the binder does not keep the service from being
     * garbage-collected, so getService can return null afterwards.
     */
    public final class LocalBinder extends Binder {

        WeakReference<RequestService> requestService;

        public LocalBinder(RequestService requestService) {
            this.requestService = new WeakReference<RequestService>(requestService);
        }

        public RequestService getService() {
            return requestService.get();
        }
    }

    /**
     * Executes each dispatched request on the background thread with the current credentials.
     * Every outcome except an unauthorized one ends with executeNextRequest, which keeps the queue
     * moving.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final Request request = (Request) msg.obj;
            if (request != null){
                try {
                    UserAuthentication auth =
                            (UserAuthentication) userData.getSerializable("USER_AUTH");
                    // Credentials are read at execution time, so a request retried after
                    // reauthentication gets the updated USER_AUTH.
                    request.setCredentials(auth);
                    request.execute();
                } catch (UnauthorizedException e) {
                    // Example: B fails unauthorized, so the queue becomes [B, ...], then [Auth, B,
                    // ...], and Auth starts because the flag is now false. B is retried after
                    // Auth, and no executeNextRequest is needed here.
                    setAuthenticationState(false);
                    addRequestToQueueTop(request, false);
                    authenticateUser();
                    return;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    // The exception message is shown in a long toast and then passed to the
                    // request's listener.
                    Toast.makeText(RequestService.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    if (request.getListener() != null) request.getListener().onFailure(e);
                    executeNextRequest();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A host-resolution failure is rethrown by the requests themselves after they
                    // have reported it as they mean to; any other error is passed on here.
                    if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                        setNetworkAvailability(false);
                    } else if (request.getListener() != null) {
                        request.getListener().onFailure(e);
                    }
                    executeNextRequest();
                    return;
                }
                // Any completed request other than the network test shows the network is up.
                if (!(request instanceof TestNetworkConnectionStream)) {
                    setNetworkAvailability(true);
                }
                executeNextRequest();
            }
        }
    }
}
