/*
 * Registers a thermostat as an external device of one Quarorix unit and then creates an active
 * link between the two, in that order and through the same client. The link step runs only after
 * the add returns normally. Each step sends a failure other than authorization to onFailure, logs
 * it and stops; an UnauthorizedException is rethrown without any listener call. onSuccess fires
 * once, and only after both calls succeed, while isDone records that the request has reached an
 * end.
 */
package inprogress.foobot.connection.requests.settings.luxgeo;

import android.util.Log;

import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import inprogress.foobot.connection.ClientFactory;
import inprogress.foobot.connection.Request;
import inprogress.foobot.settings.externaldevices.model.AccessToken;
import inprogress.foobot.settings.externaldevices.model.ThermostatList;

import java.util.Date;

/**
 * Request to add a link with a thermostat. It also set the valid date and link activation in two calls.
 */

public class AddLuxGEOThermostatRequest extends Request {

    public static final String TAG = AddLuxGEOThermostatRequest.class.getSimpleName();

    private final String quarorixUuid;

    private final ThermostatList thermostat;

    private final AccessToken accessToken;

    /**
     * Set true on success and on each handled failure, including those rethrown for host
     * resolution. It stays false when UnauthorizedException or a client-building error ends
     * execute.
     */
    private boolean isDone;

    /**
     * Basic constructor.
     *
     * @param quarorixUuid
     * @param thermostat
     * @param accessToken
     */
    public AddLuxGEOThermostatRequest(String quarorixUuid, ThermostatList thermostat,
                                      AccessToken accessToken, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
        this.thermostat = thermostat;
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try blocks, so an exception here reaches the caller directly, with no
        // onFailure call and isDone left false.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), quarorixUuid);

        try {
            ExternalDevice externalDevice = new ExternalDevice();
            externalDevice.setUuid(thermostat.getUuid());
            externalDevice.setUsername(getCredentials().getUserName());
            externalDevice.setVendor("LP");
            externalDevice.setModel("thermostat");
            externalDevice.setAuthType("oauth");
            // The access token string is stored as the device's auth value, which matches the
            // "oauth" auth type set above.
            externalDevice.setAuth(accessToken.getAccessToken());
            externalDevice.setCreated(new Date());
            externalDevice.setUpdated(new Date());
            externalDevice.setValidCredentials(1);

            extDeviceClient.addExternalDevice(externalDevice);

        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            // isDone is set before onFailure, so a listener that checks isDone() during the
            // callback already sees the request as finished.
            isDone = true;
            Log.e(TAG, "Failure : " + ex.getMessage());
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            if (ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            // The return skips the link step below, so no link is made after a failed add.
            return;
        }
        {
            // The link is managed once the device was added
            try {
                ExternalDeviceAssociation deviceAssociation = new ExternalDeviceAssociation();
                deviceAssociation.setActiveLink(true);
                // The association ties the external thermostat UUID to the internal Quarorix UUID,
                // the same pair used in the add step.
                deviceAssociation.setExternalUuid(thermostat.getUuid());
                deviceAssociation.setInternalUuid(quarorixUuid);
                deviceAssociation.setSensorsTrigger("pm, voc, co2, ");
                deviceAssociation.setUsername(getCredentials().getUserName());
                deviceAssociation.setVendor("LP");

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
            // Reached only when both calls returned normally, and onSuccess carries no payload.
            isDone = true;
            if (mListener != null) {
                mListener.onSuccess();
            }
        }
    }

    public boolean isDone() {
        return isDone;
    }
}
