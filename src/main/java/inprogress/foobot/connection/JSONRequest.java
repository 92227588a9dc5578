/*
 * A Request that makes one HTTPS call with the given method and URL. When the map is present, it
 * adds an Authorization header taken from the map's "auth" entry. On status 200 it reads the whole
 * body as text and passes it to onJSONStringReceived, which subclasses override to parse the body
 * and report results. The base version only logs the body and never calls onSuccess. Non-200
 * codes, connection errors and read or parse errors each reach mListener.onFailure as a single
 * Exception.
 */
package inprogress.foobot.connection;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper class to perform HTTP requests from some specific url expecting to
 * receive a JSON string, which is then handed to onJSONStringReceived().
 */

public class JSONRequest extends Request {
    private static final String TAG = JSONRequest.class.getSimpleName();
    private final String url;
    private final Map<String, String> map;
    private final String method;

    public JSONRequest(String method, String url, RequestListener listener) {
        super(listener);
        this.method = method;
        this.url = url;
        this.map = null;
    }

    public JSONRequest(String method, String url,RequestListener listener, Map<String, String> map) {
        super(listener);
        this.method = method;
        this.url = url;
        this.map = map;
    }

    @Override
    public void execute() throws Exception {


        try {
            Log.i(TAG, "JSONRequest execute()");
            URL requestUrl = new URL(url);
            // The cast requires an https URL. An http URL produces a plain HttpURLConnection, so
            // the cast throws and the outer catch reports the failure.
            HttpsURLConnection urlConnection = (HttpsURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod(method);
            urlConnection.setDoInput(true);

            if (map != null) {
                // Only the "auth" entry is read; other map entries are ignored.
                urlConnection.setRequestProperty("Authorization", map.get("auth"));
            }
            // Sends the request and blocks until the status line arrives, so execute must run off
            // the main thread.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (mListener != null) {
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // The message combines the code with the server's reason phrase, for
                        // example "error 401:Unauthorized".
                        mListener.onFailure(new Exception("error 401:" + urlConnection.getResponseMessage()));
                    } else {
                        mListener.onFailure(new Exception("Response code is not 200: " + urlConnection.getResponseCode()));
                    }
                }
            } else {
                try {
                    // Open InputStream
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings and each line gets "\n" appended, so a body
                        // "a\r\nb" becomes "a\nb\n".
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    // Hand the JSON string over for parsing
                    onJSONStringReceived(sb.toString());
                } catch (Exception e) {
                    // This also catches exceptions thrown by an overriding onJSONStringReceived,
                    // so a subclass parse error becomes onFailure.
                    Log.e(TAG, this.method + " " + this.url + " failure : " + e.getMessage());
                    if (mListener != null) {
                        mListener.onFailure(e);
                    }
                }  finally {
                    // Releases the connection after the body has been read or the read has failed.
                    urlConnection.disconnect();
                }



            }
        } catch (Exception e) {
            // Catches failures before the status check, such as a malformed URL, the https cast,
            // or an I/O error while connecting.
            Log.e(TAG, this.method + " " + this.url + " failure 2 : " + e.getMessage());
            if (mListener != null) {
                mListener.onFailure(e);
            }
        }



    }

    protected void onJSONStringReceived(String jsonString) { Log.i(TAG, "JSONRequest onJSONStringReceived() : " + jsonString);}
}
