/*
 * Carries out an OAuth authorization in a WebView for the device named by EXT_DEVICE, then
 * exchanges the returned code for an access token. The WebViewClient checks each redirect with the
 * device's helper. When a success URL appears, the code is taken from it and login queues the
 * matching token request on the bound RequestService. On success the token goes back to the caller
 * with RC_LOGIN_OK_RESULT. On failure a dialog that cannot be cancelled ends with
 * RC_LOGIN_FAILURE_RESULT. The service is bound in onCreate and unbound in onDestroy, and
 * requestService stays null until onServiceConnected runs.
 */
package inprogress.foobot.settings.externaldevices;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.FoobotApplication;
import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.connection.Request;
import inprogress.foobot.connection.RequestService;
import inprogress.foobot.connection.RequestServiceListener;
import inprogress.foobot.connection.requests.settings.luxgeo.GetLuxGEOAccesTokenRequest;
import inprogress.foobot.connection.requests.settings.nest.GetNestAccesTokenRequest;
import inprogress.foobot.helpers.LuxGEOHelper;
import inprogress.foobot.helpers.NestHelper;
import inprogress.foobot.settings.externaldevices.model.AccessToken;

import java.util.HashMap;
import java.util.Map;

public class OAuthActivity extends AppCompatActivity {

    /**
     * Activity's TAG
     */
    private static final String TAG = OAuthActivity.class.getSimpleName();

    /**
     * The value 1 equals Activity.RESULT_FIRST_USER and differs from RESULT_CANCELED (0), which is
     * the result when the close button or back ends the activity without setResult.
     */
    public static final int RC_LOGIN_OK_RESULT = 1;
    public static final int RC_LOGIN_FAILURE_RESULT = 2;

    /**
     * LoginActivity reads the token under this key and forwards it to SettingsActivity under the
     * same key.
     */
    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXT_DEVICE = "EXT_DEVICE";

    private Tracker appTracker;

    /**
     * Here the device is matched with contains rather than equals, and the "Nest" test comes
     * first: a value such as "Nest2" still counts as Nest, and a value holding both strings takes
     * the Nest branch.
     */
    private String ext_device;

    /**
     * Service that will be executing requests.
     */
    private RequestService requestService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestFeature has to be called before any content is set; calling it later throws, so
        // it sits ahead of super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        //GA
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ext_device = getIntent().getExtras().getString(OAuthActivity.EXT_DEVICE);

        setContentView(R.layout.activity_ext_web_view);

        initCloseButton();
        initWebView();
        // Binding is asynchronous; BIND_AUTO_CREATE starts the service if needed, and
        // requestService is assigned only later, in onServiceConnected.
        bindService(new Intent(this, RequestService.class), requestServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initCloseButton(){
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWebView(){
        final WebView webView = (WebView) findViewById(R.id.ext_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "Ext redirect to: " + url);
                // Returning true keeps the WebView from loading the success redirect and hands its
                // code to login; returning false lets every other URL load as usual.
                if(ext_device.contains("Nest")) {
                    if (NestHelper.isOAUTHSuccessURL(url)) {
                        login(NestHelper.extractCode(url));
                        return true;
                    }
                } else if(ext_device.contains("LP")) {
                    if (LuxGEOHelper.isOAUTHSuccessURL(url)) {
                        login(LuxGEOHelper.extractCode(url));
                        return true;
                    }
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The window progress bar runs from 0 to 10000, while WebView reports 0 to 100,
                // hence the factor of 100.
                OAuthActivity.this.setProgress(progress * 100);
            }
        });
        // If ext_device matches neither string, no page is loaded and the WebView stays blank.
        if(ext_device.contains("Nest")) {
            webView.loadUrl(NestHelper.getWebOAuthURL());
        } else if(ext_device.contains("LP")) {
            webView.loadUrl(LuxGEOHelper.getWebOAuthURL());
        }
    }

    /**
     * Both branches queue one request, whose callback later either returns the token or shows the
     * error dialog; the result is reported only through those callbacks.
     */
    private void login(String code){
        if(ext_device.contains("Nest")) {
            requestService.addRequestToQueue(new GetNestAccesTokenRequest(code, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    // The first response element is cast to AccessToken, so the request must
                    // deliver the token as response[0].
                    AccessToken accessToken = (AccessToken) response[0];
                    onAccessTokenObtained(accessToken);
                }

                @Override
                public void onFailure(Object... errors) {
                    showErrorAndExit();
                }
            }));
        } else if(ext_device.contains("LP")) {
            // LP's token request uses HTTP Basic auth: "Basic " followed by base64 of
            // "clientId:clientSecret", on one line with no trailing newline.
            String secret = FoobotApplication.getLuxGEOClientId() + ":" + FoobotApplication.getLuxGEOClientSecret();
            // The Basic header is handed to the request in a map under the "auth" key, alongside
            // the code.
            Map<String, String> map = new HashMap<>();
            String auth = "Basic " + Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP);
            map.put("auth", auth );
            requestService.addRequestToQueue(new GetLuxGEOAccesTokenRequest(code, map, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... response) {
                    AccessToken accessToken = (AccessToken) response[0];
                    onAccessTokenObtained(accessToken);
                }

                @Override
                public void onFailure(Object... errors) {
                    Log.e(TAG, String.valueOf(errors[0]));
                    showErrorAndExit();
                }
            }));
        }

    }

    /**
     * setResult must come before finish so that LoginActivity.onActivityResult receives the token
     * with the OK code.
     */
    private void onAccessTokenObtained(AccessToken accessToken){
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        setResult(RC_LOGIN_OK_RESULT, resultIntent);
        finish();
    }

    private void showErrorAndExit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.connection_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RC_LOGIN_FAILURE_RESULT);
                finish();
            }
        });
        // With cancelling turned off, the OK button is the only way to dismiss the dialog, so the
        // failure result is always set before the activity closes.
        builder.setCancelable(false);
        try{
            builder.show();
        }catch (Exception ex){
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection requestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for RequestService's in-process LocalBinder, which gives direct
            // access to the service object.
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();
            // The same listener instance is removed in onDestroy.
            requestService.startListening(requestServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This runs only when the service connection is lost unexpectedly, not on
            // unbindService; later queue calls would then find requestService null.
            requestService = null;
        }
    };

    /**
     * It is kept in a field so that stopListening receives the exact object that startListening
     * registered.
     */
    private RequestServiceListener requestServiceListener = new RequestServiceListener() {
    };

    @Override
    protected void onDestroy() {
        // The check covers an activity destroyed before the service connected, when requestService
        // is still null.
        if(requestService != null){
            requestService.stopListening(requestServiceListener);
        }
        // This call balances the bindService in onCreate.
        unbindService(requestServiceConnection);
        super.onDestroy();
    }



}
