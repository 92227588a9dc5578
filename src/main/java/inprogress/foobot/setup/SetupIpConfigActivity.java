/*
 * Collects the module's Wi-Fi credentials and static network settings (IP, netmask, gateway, DNS),
 * checks the four addresses and sends everything through TCPClient while a count-down dialog runs.
 * The user and device data arrive in the starting intent or saved state and are passed on to the
 * next screen. A reply carrying both a mac and a uuid is stored on the device data and
 * ActiveQuarorix, then the flow moves to SetupActivityFive. If the count-down ends first, an error
 * dialog appears instead. A help dialog can open a mail chooser, and the RC_CASCADE_FINISH result
 * is passed back so earlier setup screens can close too.
 */
package inprogress.foobot.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.regex.Matcher;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.ActiveQuarorix;
import inprogress.foobot.model.UserAuthentication;

/**
 * Implements TCPClient.MessageReceiver so the module's reply comes back to this screen through
 * onMessageFromServerReceived.
 */
public class SetupIpConfigActivity extends Activity implements TCPClient.MessageReceiver{

    EditText ipQuarorix;
    EditText netmask;
    EditText gateway;
    EditText dnsServer;
    /**
     * Created anew on each valid onNext. Both the timeout path and the reply path dismiss it.
     */
    CountDownDialog countDownDialog;
    /**
     * Kept in a field so the OK button's listener can dismiss the dialog it belongs to.
     */
    AlertDialog alertDialogError;
    /**
     * Its callbacks are empty, so here it is used only to call switchToAPMode.
     */
    QuarorixConnection quarorixConnection;

    EditText ssid;
    EditText password;

    /**
     * This and deviceInfoData use the keys USER_AUTH and DEVICE_INFO_DATA in the intent, the saved
     * state and the next screen's intent alike. A rename must change all of them.
     */
    UserAuthentication userAuth;
    DeviceInfoData deviceInfoData;
    /**
     * Analytics
     */
    protected Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * ANALYTICS
         */
        this.appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        // The screen is reported under the fully qualified class name.
        this.appTracker.setScreenName(this.getClass().getName());
        this.appTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // A null bundle means a first start, so the values come from the launching intent.
        // Otherwise they come from what onSaveInstanceState wrote.
        if(savedInstanceState==null){
            initData();
        }else{
            restoreData(savedInstanceState);
        }


        setContentView(R.layout.activity_setup_ip_config);
        // Both callbacks are left empty, so any connection result from this object is ignored
        // here.
        quarorixConnection = new QuarorixConnection(this, new QuarorixConnection.Receiver() {
            @Override
            public void onConnectionOK(String mac,String uuid) {

            }

            @Override
            public void timeout() {

            }
        });

        ssid = (EditText)findViewById(R.id.editTextCreateUsername);
        password = (EditText)findViewById(R.id.editTextCreatePassword);

        ipQuarorix = (EditText) findViewById(R.id.editTextIPQuarorix);
        netmask = (EditText) findViewById(R.id.editTextNetMask);
        gateway = (EditText) findViewById(R.id.editTexGateway);
        dnsServer = (EditText) findViewById(R.id.editTextDNSServer);

        password.setTypeface(Typeface.DEFAULT);
        // The counter label stays hidden from the start, and both outcome paths hide it again.
        findViewById(R.id.textViewCounter).setVisibility(View.INVISIBLE);

        // Runs on every creation, including recreation after a configuration change.
        quarorixConnection.switchToAPMode();
    }

    private void initData() {
        userAuth = (UserAuthentication)getIntent().getSerializableExtra("USER_AUTH");
        deviceInfoData = (DeviceInfoData)getIntent().getSerializableExtra("DEVICE_INFO_DATA");
    }

    private void restoreData(Bundle savedInstanceState){
        userAuth = (UserAuthentication)savedInstanceState.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData)savedInstanceState.getSerializable("DEVICE_INFO_DATA");
    }

    public void onBack(View view) {
        finish();
    }
    /**
     * All four fields are checked even after one fails, and the error strings are appended so the
     * toast lists every bad field at once. Matcher.find accepts a field whose text merely contains
     * an address somewhere.
     */
    public void onNext(View view) {
        Resources res = getResources();

        String errorMessage = "";
        Matcher matcher;

        matcher = Patterns.IP_ADDRESS.matcher(ipQuarorix.getText());
        if (!matcher.find()) {
            errorMessage += res.getString(R.string.error_setup_ip_invalid);
        }
        matcher = Patterns.IP_ADDRESS.matcher(netmask.getText());
        if (!matcher.find()) {
            errorMessage += res.getString(R.string.error_setup_netmask_invalid);
        }

        matcher = Patterns.IP_ADDRESS.matcher(gateway.getText());
        if (!matcher.find()) {
            errorMessage += res.getString(R.string.error_setup_gateway_invalid);
        }

        matcher = Patterns.IP_ADDRESS.matcher(dnsServer.getText());
        if (!matcher.find()) {
            errorMessage += res.getString(R.string.error_setup_dns_server_invalid);
        }

        // An empty message means all four addresses passed.
        if (errorMessage.length() > 0) {
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        } else {
            countDownDialog = new CountDownDialog(this);
            countDownDialog.setDuration(120);
            // Not cancelable, so the wait can only end through a reply or the count-down
            // finishing.
            countDownDialog.setCancelable(false);
            countDownDialog.setOnDoneListener(new CountDownDialog.OnDoneListener() {
                @Override
                public void onCountDownDone() {
                    onCounterDone();
                }
            });
            countDownDialog.show();

            // The argument order must match TCPClient's six-argument constructor, which joins them
            // with ';' after a leading "w". The ssid value is read from the editTextCreateUsername
            // field.
            TCPClient tcpClient = new TCPClient(ssid.getText().toString(),password.getText().toString(),ipQuarorix.getText().toString(),netmask.getText().toString(),
                    gateway.getText().toString(),dnsServer.getText().toString());
            // Returns at once; the reply later arrives on a background thread through
            // onMessageFromServerReceived.
            tcpClient.connect(this,this);
        }
    }

    /**
     * Called by the count-down's done listener. It builds the error dialog here and shows it on
     * the UI thread.
     */
    private void onCounterDone() {
        // Dismissing the count-down on success also ends it: no error once the module answered.
        if (isFinishing()) {
            return;
        }
        // Inflate the connection error layout
        LayoutInflater li = LayoutInflater.from(this);
        // No parent is given because the AlertDialog supplies the container for this view.
        @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.dialog_quarorix_connection_error, null);
        //Create AlertDialog Builder
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        //Set Layout View to AlertDialog
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialogError.dismiss();
                    }
                });

        // Posted to the UI thread because the done listener's calling thread is not known here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownDialog.dismiss();
                findViewById(R.id.textViewCounter).setVisibility(View.INVISIBLE);
                alertDialogError = alertDialogBuilder.create();
                alertDialogError.show();
            }
        });


    }

    /**
     * Runs on TCPClient's background thread, so all view work is posted to the UI thread. If mac
     * or uuid is empty, for example after a parse failure or the "No Data" fallback, only the
     * count-down is removed and the screen stays open.
     */
    @Override
    public void onMessageFromServerReceived(final String mac, final String uuid) {
        Log.e("bigint IP CONFIG", "mac: "+mac +" uuid: "+uuid);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownDialog.dismiss();
                findViewById(R.id.textViewCounter).setVisibility(View.INVISIBLE);
                if(!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(mac)){
                    Log.e("bigint IP CONFIG2", "mac: "+mac +" uuid: "+uuid);
                    // In Wi-Fi setup mode the active device, if one exists, and deviceInfoData
                    // both get the new mac and uuid. In any other mode the uuid is kept only as
                    // ActiveQuarorix's temporary uuid. The uuid is written to deviceInfoData in
                    // both cases.
                    if ("SETUP_MODE_WIFI".equals(getIntent().getStringExtra("SETUP_MODE"))) {
                        if (ActiveQuarorix.getInstance() != null) {
                            ActiveQuarorix.getInstance().setMac(mac);
                            ActiveQuarorix.getInstance().setUuid(uuid);
                        }
                        deviceInfoData.setMac(mac);
                    } else {
                        ActiveQuarorix.getInstance();
                        ActiveQuarorix.setTmpUuid(uuid);
                    }
                    deviceInfoData.setUuid(uuid);
                    // USER_AUTH, DEVICE_INFO_DATA and SETUP_MODE are passed on under the same keys
                    // this screen reads.
                    Intent myIntent = new Intent(SetupIpConfigActivity.this, SetupActivityFive.class);
                    myIntent.putExtra("USER_AUTH",userAuth);
                    myIntent.putExtra("DEVICE_INFO_DATA",deviceInfoData);
                    myIntent.putExtra("SETUP_MODE",getIntent().getStringExtra("SETUP_MODE"));
                    startActivityForResult(myIntent, SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                    // Sets RC_CASCADE_FINISH before finishing, so the screen that started this one
                    // can close as well.
                    setResult(SetupConstants.RC_CASCADE_FINISH);
                    finish();
                }

            }
        });
    }


    /**
     * Full-screen help dialog whose email button calls back into the activity. showInfos sets that
     * reference through setContext right after constructing the dialog.
     */
    public static class SetupHelpDialog
            extends DialogFragment
            implements View.OnClickListener {
        SetupIpConfigActivity setupIpConfigActivity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogSetting);
        }

        @Override
        public void onStart() {
            super.onStart();
            // safety check
            Dialog d = getDialog();
            // getDialog returns null when the fragment is not shown as a dialog, and then the
            // layout is left as it is.
            if (d != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                // Stretches the dialog window to the whole screen, matching the DialogSetting
                // style set in onCreate.
                d.getWindow().setLayout(width, height);
            }
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View root = inflater.inflate(R.layout.dialog_help_setup_login, container, false);

            root.findViewById(R.id.back_button).setOnClickListener(this);
            root.findViewById(R.id.buttonEmail).setOnClickListener(this);

            return root;
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.back_button :
                    dismiss();
                    break;
                case R.id.buttonEmail :
                    // Uses the activity reference from setContext.
                    setupIpConfigActivity.SendEmail();
                default : break;
            }
        }

        public void setContext(SetupIpConfigActivity setupIpConfigActivity) {
            this.setupIpConfigActivity = setupIpConfigActivity;
        }
    }

    /**
     * Shows the help dialog in a new fragment transaction under the tag "txn_tag".
     */
    public void showInfos(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        SetupIpConfigActivity.SetupHelpDialog frag = new SetupIpConfigActivity.SetupHelpDialog();
        frag.setContext(this);
        frag.show(ft, "txn_tag");
    }

    /**
     * Opens a chooser for a message/rfc822 send intent with the support recipient and a fixed
     * subject filled in.
     */
    public void SendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        String[] recipients = {"support@vendor.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[ManualConf_android]");

        Intent mailer = Intent.createChooser(emailIntent, null);
        startActivity(mailer);
    }

    /**
     * When the next screen reports RC_CASCADE_FINISH, this screen passes the same code up and
     * closes, so the whole setup chain unwinds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            if (resultCode == SetupConstants.RC_CASCADE_FINISH) {
                setResult(SetupConstants.RC_CASCADE_FINISH);
                finish();
            }
        }
    }

    /**
     * Writes under the same keys restoreData reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("USER_AUTH",userAuth);
        outState.putSerializable("DEVICE_INFO_DATA",deviceInfoData);
    }
}
