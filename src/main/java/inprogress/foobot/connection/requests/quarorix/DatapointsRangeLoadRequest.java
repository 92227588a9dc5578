/*
 * Loads the datapoints of one device between two timestamps and turns each row into a Datapoint
 * model object for the listener. The constructor clamps the range to at most MAX_DAYS_INTERVAL
 * days before execute sends it through a device client authenticated with the stored JWT.
 * Unauthorized errors and unresolved hosts propagate; other server errors are reported through
 * onFailure.
 */
package inprogress.foobot.connection.requests.quarorix;

import android.util.Log;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.exception.core.ExceptionLab;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.model.Datapoint;

import java.util.ArrayList;
import java.util.List;

public class DatapointsRangeLoadRequest extends Request {

    private static final String TAG = DatapointsRangeLoadRequest.class.getSimpleName();
    public static final int MAX_DAYS_INTERVAL = 42;

    private String uuid;
    private long startTimestamp, endTimestamp;
    private int sampling;

    public DatapointsRangeLoadRequest(String uuid, long startTimestamp, long endTimestamp, int sampling, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.sampling = sampling;

        // Timestamps are in seconds: a 50-day span gives 50 > 42, so the start moves to end minus
        // 41 days. Because of the integer division, a span of 42 days and some hours is left
        // unchanged.
        if((endTimestamp - startTimestamp)/86400 > MAX_DAYS_INTERVAL)
            this.startTimestamp = endTimestamp - (MAX_DAYS_INTERVAL - 1)*86400;
    }

    @Override
    public void execute() throws Exception {
        DatapointStrip datapointStrip = null;
        // Built outside the try, so any failure while building the client propagates directly from
        // execute.
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(uuid,getCredentials().getJwt());

        try {
            datapointStrip = deviceClient.GetDatapoint(startTimestamp, endTimestamp, sampling);
        } catch (UnauthorizedException e){
            Log.e(TAG, "DatapointsRangeLoadRequest failed : "+e.getMessage());
            throw e;
        } catch (ExceptionLab e){
            if(e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
            Log.e(TAG, "Server exception: " + e.getHttpStatus() + " " + e.getMessage());
            if(mListener != null){
                mListener.onFailure(e);
            }
        }

        List<Datapoint> datapointList = new ArrayList<>();

        // Every row shares the same strip, which is passed to each Datapoint alongside its own
        // list of numbers.
        if(datapointStrip!=null){
            List<List<Number>> datapointInfo = datapointStrip.getDatapoints();
            int length = datapointInfo.size();
            for(int i=0;i<length;i++){
                Datapoint datapoint = new Datapoint(datapointStrip, datapointInfo.get(i));
                datapointList.add(datapoint);
            }
            if(mListener != null){
                mListener.onSuccess(datapointList);
            }
        }else{
            // Reached whenever no strip came back, including after a non-host ExceptionLab above,
            // which has already called onFailure once.
            if(mListener != null){
                mListener.onFailure(new Object[]{null});
            }
        }
    }
}
