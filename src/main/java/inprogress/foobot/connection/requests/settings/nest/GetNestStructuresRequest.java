/*
 * Fetches the structures for an access token and parses the JSON object into a map of Structure
 * values keyed by the object's field names, then hands the map to the listener.
 */
package inprogress.foobot.connection.requests.settings.nest;

import android.util.Log;

import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import inprogress.foobot.connection.JSONRequest;
import inprogress.foobot.connection.Request;
import inprogress.foobot.helpers.NestHelper;
import inprogress.foobot.settings.externaldevices.model.AccessToken;
import inprogress.foobot.settings.externaldevices.model.Structure;

import java.lang.reflect.Type;
import java.util.Map;

public class GetNestStructuresRequest extends JSONRequest {
    private static final String TAG = GetNestStructuresRequest.class.getSimpleName();

    public GetNestStructuresRequest(AccessToken accessToken, RequestListener listener) {
        super("GET", NestHelper.getStructuresAPIURL(accessToken.getAccessToken()), listener);
    }

    @Override
    protected void onJSONStringReceived(String jsonString) {
        try {
            // A TypeToken is needed because a class literal cannot carry the generic arguments.
            // With a raw Map, Gson would fill the map with generic objects instead of Structure
            // instances.
            Type typeOfHashMap = new TypeToken<Map<String, Structure>>() {}.getType();
            Map<String, Structure> structures = new Gson().fromJson(jsonString, typeOfHashMap);
            if(mListener != null) {
                mListener.onSuccess(structures);
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception ex) {
            if(mListener != null) {
                mListener.onFailure(ex);
            }
            // Only failures naming an unresolvable host escape this method.
            if(ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : "+ex.getMessage());
        }
    }
}
