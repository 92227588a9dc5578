/*
 * Fetches the air-quality index for one geographic point from the BreezoMeter HTTP API and passes
 * it to the request listener. execute builds the query URL from the stored location and API key,
 * opens an HTTPS connection with a freshly initialized TLS context, reads the whole body and
 * parses it with Gson into a BreezoMeterAQIDTO. Unauthorized errors and hosts that cannot be
 * resolved propagate to whoever runs execute. Other failures, and a response with no index, end in
 * onFailure, while a parsed index goes to onSuccess.
 */
package inprogress.foobot.connection.requests.breezometer;

import android.util.Log;

import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import inprogress.foobot.connection.Request;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class GetBreezoMeterAQIRequest extends Request {

    private static final String TAG = GetBreezoMeterAQIRequest.class.getSimpleName();

    /**
     * The host can be replaced through the BreezoMeterHost system property, read once when the
     * class loads; the two %.7f slots take latitude and longitude with seven decimals, and the %s
     * slot takes the key.
     */
    private final static String urlFormat = System.getProperty("BreezoMeterHost", "https://api.breezometer.com") + "/baqi/?lat=%.7f&lon=%.7f&fields=breezometer_aqi&key=%s";

    private final GeoLocation geoLocation;
    private final String breezoMeterAPIKey;

    public GetBreezoMeterAQIRequest(GeoLocation geoLocation, String breezometerAPIKey, RequestListener listener) {
        super(listener);
        this.geoLocation = geoLocation;
        this.breezoMeterAPIKey = breezometerAPIKey;
    }

    @Override
    public void execute() throws Exception {
        BreezoMeterAQIDTO breezoMeterAQIDTO = null;
        try {

            // Locale.ENGLISH keeps a dot as the decimal separator whatever the phone's locale, so
            // a latitude of 48.85 becomes 48.8500000 rather than 48,8500000, which would break the
            // query string.
            String url = String.format(Locale.ENGLISH, urlFormat, geoLocation.getLat(), geoLocation.getLon(), breezoMeterAPIKey );
            URL requestUrl = new URL(url);

            HttpsURLConnection urlConnection = (HttpsURLConnection)requestUrl.openConnection();


            SSLContext sslContext;
            sslContext = SSLContext.getInstance( "TLS" );

            // Default trust managers: server certificates are verified
            sslContext.init( null, null, null);

            urlConnection.setSSLSocketFactory( sslContext.getSocketFactory() );

            try {
                InputStream inputStream = urlConnection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                StringBuilder sb = new StringBuilder();


                // Lines are joined back with newlines; the body is only consumed as JSON, so the
                // exact line endings do not matter.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                bufferedReader.close();

                Gson gson = new Gson();
                breezoMeterAQIDTO = gson.fromJson(sb.toString(), BreezoMeterAQIDTO.class);

            }
            catch(UnauthorizedException ex) {
                Log.e(TAG, "Unauthorized");
                throw ex;
            }
            catch (Exception ex) {
                // A host error goes on to the outer catch, which tells the listener once.
                if (ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                    throw ex;
                }
                if (mListener != null) {
                    mListener.onFailure(ex);
                }
                Log.e(TAG, "Failure : " + ex.getMessage());
                return;
            }
            finally {
                // Runs on every exit from the inner try, including the early return and the
                // rethrows, so the connection is released before any outer handler runs.
                urlConnection.disconnect();
            }
        }
        catch(UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        }
        catch (Exception ex) {
            // Errors raised before the body is read, such as a malformed URL or a TLS setup
            // failure, also land here and are reported the same way.
            if (mListener != null) {
                mListener.onFailure(ex);
            }
            if (ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                throw ex;
            }
            Log.e(TAG, "Failure : " + ex.getMessage());
            return;
        }

        // A body that parses but lacks the index field still counts as a failure, so onSuccess
        // only ever receives a non-null value.
        if (breezoMeterAQIDTO == null || breezoMeterAQIDTO.getAqi() == null) {
            if (mListener != null) {
                mListener.onFailure(new IllegalStateException("BreezoMeter server response is empty."));
            }
        }
        else if (mListener != null) {
            mListener.onSuccess(breezoMeterAQIDTO.getAqi());
        }

    }
}
