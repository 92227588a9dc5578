/*
 * Registers a thermostat with the external-device service, then links it to the device identified
 * by quarorixUuid. Both steps run in order on one client built from the stored credentials. The
 * link step runs only when the add call returned normally. A failure in either step that is not an
 * authorization error reports onFailure, sets isDone and stops. Authorization errors skip the
 * listener and leave isDone unchanged, while host-resolution errors reach both the listener and
 * the caller.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.settings.externaldevices.model.AccessToken;
import inprogress.foobot.settings.externaldevices.model.Thermostat;

import java.util.Date;

/**
 * Adds a Nest thermostat as an external device of the Quarorix, then links it to that Quarorix. It
 * reports the outcome through the listener and marks itself done.
 */
public class AddNestThermostatRequest extends Request {
    public static final String TAG = AddNestThermostatRequest.class.getSimpleName();

    private final String quarorixUuid;
    private final Thermostat thermostat;
    private final AccessToken accessToken;
    /**
     * Set to true whenever the listener is told the outcome, success or failure. It stays false if
     * execute throws before that, as on an authorization error or when building the client fails.
     */
    private boolean isDone;

    public AddNestThermostatRequest(String quarorixUuid, Thermostat thermostat, AccessToken accessToken, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
        this.thermostat = thermostat;
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        // One client serves both the add call and the link call below.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), quarorixUuid);
        try {
            ExternalDevice externalDevice = new ExternalDevice();
            // The thermostat's device id becomes the external uuid here and again in the link
            // step, so the two records refer to the same id.
            externalDevice.setUuid(thermostat.getDeviceId());
            externalDevice.setUsername(getCredentials().getUserName());
            externalDevice.setVendor("Nest");
            externalDevice.setModel("thermostat");
            externalDevice.setAuthType("oauth");
            externalDevice.setAuth(accessToken.getAccessToken());
            // Each Date is taken separately, so created and updated may differ slightly.
            externalDevice.setCreated(new Date());
            externalDevice.setUpdated(new Date());
            externalDevice.setValidCredentials(1);
            extDeviceClient.addExternalDevice(externalDevice);
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            // An unauthorized error is rethrown without calling the listener, so the caller can
            // handle the expired session.
            throw ex;

        } catch (Exception ex) {
            isDone = true;
            Log.e(TAG, "Failure : "+ex.getMessage());
            if(mListener != null) {
                mListener.onFailure(ex);
            }
            // The listener has already heard of the failure. A host-resolution error is also
            // rethrown so the caller sees the network loss, while other errors end quietly here.
            if(ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            return;
        }
        {
            // The link is attempted once the device was added
            try {
                ExternalDeviceAssociation deviceAssociation = new ExternalDeviceAssociation();
                deviceAssociation.setActiveLink(true);
                deviceAssociation.setExternalUuid(thermostat.getDeviceId());
                deviceAssociation.setInternalUuid(quarorixUuid);
                // Passed exactly as written, trailing comma and space included.
                deviceAssociation.setSensorsTrigger("pm, voc, co2, ");
                deviceAssociation.setUsername(getCredentials().getUserName());
                deviceAssociation.setVendor("Nest");
                extDeviceClient.manageLink(deviceAssociation);
            } catch (UnauthorizedException ex) {
                Log.e(TAG, "Unauthorized");
                throw ex;

            } catch (Exception ex) {
                isDone = true;
                Log.e(TAG, "Failure : " + ex.getMessage());
                if (mListener != null) {
                    mListener.onFailure(ex);
                }
                if (ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                    throw ex;
                }
                return;
            }
            // Success is reported only after both calls returned without throwing.
            isDone = true;
            if(mListener != null) {
                mListener.onSuccess();
            }
        }
    }

    public boolean isDone() {
        return isDone;
    }
}
