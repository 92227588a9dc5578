/*
 * Loads everything the home screen needs for one device in a single composite request through the
 * user client. It then sorts the bundled sub-responses by URI and parses each one with Gson into
 * its field. Each of the four fields stays null if no matching sub-response arrives, and the
 * listener receives all four together in onSuccess. A null uuid or an empty composite result
 * triggers onFailure and an exception.
 */
package inprogress.foobot.connection.requests.quarorix;

import android.util.Log;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.Thresholds;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.google.gson.Gson;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;

public class LoadHomeTaskRequest extends Request {

    private static final String TAG = LoadHomeTaskRequest.class.getSimpleName();
    private String uuid;
    private User userClient;
    /**
     * Same object as the listener given to super, but used here without a null check, so this
     * request needs a non-null listener.
     */
    private RequestListener taskListener;

    private MapThresholds thresholdsMap;
    private DatapointStrip lastDatapointStrip;
    private DeviceInfoData deviceInfoData;
    private StompEndPointInfo stompInfo;

    public LoadHomeTaskRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.taskListener = listener;
    }

    @Override
    public void execute() throws Exception {
        userClient = ClientFactory.buildLoggedUserClient(getCredentials());
        Log.i(TAG, "loadHomeTask for "+uuid+" ...");
        CompositeResponse compositeResponse= null;

        if(uuid != null)
            compositeResponse = userClient.CompositeAppLoadHome(uuid);

        // A null uuid also ends here, since the composite call is skipped.
        if(compositeResponse==null){
            taskListener.onFailure();
            throw new Exception("No response");
        }

        Gson gson = new Gson();
        for(CompositeResponse.HttpResponse response : compositeResponse.responses){
            Log.i("LoadHomeTask", "URI: " + response.uri);
            Log.i("LoadHomeTask", "response: " + response.response);
            // String.matches must cover the whole URI, so a URI ending in /info without the
            // trailing slash would match none of these patterns and be skipped. A later
            // sub-response of the same kind overwrites an earlier one.
            if(response.uri.matches("^.*/user/.*/stomp/$")){
                stompInfo = gson.fromJson(response.response, StompEndPointInfo.class);
            } else if(response.uri.matches("^.*/device/.*/info/$")){
                deviceInfoData =  gson.fromJson(response.response, DeviceInfoData.class);
            } else if(response.uri.matches("^.*/device/.*/thresholds/.*$")){
                thresholdsMap = gson.fromJson(response.response, MapThresholds.class);

                Thresholds thresholds = thresholdsMap.get("allpollu");
                if (thresholds == null) {
                    // add a global threshold when none is provided
                    thresholds = new Thresholds();
                    thresholdsMap.put("allpollu", thresholds);
                }
                // These values overwrite whatever the server sent for allpollu, so this entry
                // always spans 0 to 100, with 50 as the threshold and a weight of 0.
                thresholds.setMinimum(0f);
                thresholds.setThreshold(50f);
                thresholds.setMaximum(100f);
                thresholds.setWeightAllpolu(0f);
            } else if(response.uri.matches("^.*/device/.*/datapoint/.*/last/.*$")){
                lastDatapointStrip = gson.fromJson(response.response, DatapointStrip.class);
            }

        }
        Log.i(TAG, "parsed device info data response, call onSuccess()");
        taskListener.onSuccess(deviceInfoData, thresholdsMap, stompInfo, lastDatapointStrip);
    }
}
