/*
 * Runs the Wi-Fi credential step of setup: the user enters a prefilled network name and a
 * passphrase, and the device is configured through the connection helper or, in manual mode, a TCP
 * client. A five-minute page timer runs on a background thread, and a modal countdown dialog runs
 * during each attempt. onCounterDone weighs which of these expired and switches to manual
 * configuration if the normal path has not succeeded. Success on either path stores the MAC and
 * UUID and moves on, while a cascade-finish result from later screens closes this one.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.helpers.TextUtils;
import inprogress.foobot.model.ActiveQuarorix;
import inprogress.foobot.model.UserAuthentication;

import java.util.concurrent.Executor;

public class SetupActivityLogin extends Activity implements TCPClient.MessageReceiver {
    DeviceInfoData deviceInfoData;
    UserAuthentication userAuth;
    protected Tracker appTracker;

    EditText editSSID = null;
    EditText editPassword = null;
    TextView textViewCounter = null;

    /**
     * Page timer started in onCreate; its reaching zero is one of the two triggers onCounterDone
     * weighs.
     */
    CountDownTimer countDownTimer = null;
    /**
     * Dialog of the latest attempt; each accepted tap on Next replaces it with a new one.
     */
    CountDownDialog countDownDialog;
    QuarorixConnection quarorixConnection;

    ImageView wifiCounterImage;

    /**
     * Becomes true once switchToManualConfig runs and is never reset here, so later attempts go
     * through the TCP client.
     */
    private boolean manualConfig = false;
    /**
     * Lets an empty passphrase through on the second tap, since the first tap only shows the
     * warning.
     */
    private boolean emptyPasswordWarned = false;

    /**
     * Completion flags for the page timer and the two kinds of attempt dialog; onCounterDone reads
     * them together to decide what a finished countdown means.
     */
    private boolean mainCounterDone = false;
    private boolean manualDialogCounterDone = false;
    private boolean normalDialogCounterDone = false;
    /**
     * Set by the normal connection callback so that a countdown ending afterwards does not switch
     * to manual mode.
     */
    private boolean normalConfigSuccess = false;

    private static final String TAG = SetupActivityLogin.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(this.getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }

        setContentView(R.layout.activity_setup_activity_login);

        editSSID = (EditText)findViewById(R.id.editTextSetupSSID);
        // The SSID field is prefilled from QuarorixConnection; the passphrase is left for the user.
        editSSID.setText(QuarorixConnection.getSSID(getBaseContext()));
        editPassword = (EditText)findViewById(R.id.editTextSetupPassphrase);
        textViewCounter = (TextView)findViewById(R.id.textViewCounter);
        wifiCounterImage=(ImageView)findViewById(R.id.wifiCounterImage);

        /*
            Allows to switch on manual config if you click and hold down the icon for 5 seconds
         */
        wifiCounterImage.setClickable(true);
        // Long-press detector: ACTION_DOWN records the time, and ACTION_UP more than 5000 ms later
        // switches to manual mode. A finger moving off the icon resets the start so the press no
        // longer counts; for example, a press held 6000 ms inside the icon switches, while one
        // held 4000 ms does nothing.
        wifiCounterImage.setOnTouchListener(new View.OnTouchListener() {

            private long lastMotionDown = -1;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    lastMotionDown = System.currentTimeMillis();
                }else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (lastMotionDown > 0 && System.currentTimeMillis() - lastMotionDown > 5000) {
                        switchToManualConfig();
                    }
                    lastMotionDown = -1;
                }else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // The rectangle is in parent coordinates, while MotionEvent gives the point
                    // relative to the view, so the point is shifted by the view's left and top
                    // before the test.
                    Rect r = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    if (!r.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())) {
                        lastMotionDown = -1;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal touch and
                // click handling still runs.
                return false;
            }
        });

        quarorixConnection = new QuarorixConnection(getBaseContext(), new QuarorixConnection.Receiver() {
            @Override
            public void onConnectionOK(String macAddr, String uuid) {
                // Marked first so that onCounterDone will not switch to manual mode once this
                // attempt has succeeded.
                normalConfigSuccess = true;
                countDownDialog.dismiss();
                countDownTimer.cancel(true);
                textViewCounter.setVisibility(View.INVISIBLE);
                deviceInfoData.setMac(macAddr);
                deviceInfoData.setUuid(uuid);
                // In Wi-Fi-only mode the setup chain is closed with the cascade code; otherwise
                // setup continues on the connected screen with the updated device data.
                if ("SETUP_MODE_WIFI".equals(getIntent().getStringExtra("SETUP_MODE"))) {
                    setResult(SetupConstants.RC_CASCADE_FINISH);
                    finish();
                } else {
                    Intent intent = new Intent(SetupActivityLogin.this, SetupConnectedActivity.class);
                    intent.putExtra("USER_AUTH", userAuth);
                    intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
                    intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
                    startActivityForResult(intent, SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                }
            }

            @Override
            public void timeout() {
            }
        });

        textViewCounter.setVisibility(View.VISIBLE);

        // Counts down from five minutes and zero seconds; the executor gives the timer its own
        // thread so its sleep loop does not hold up other AsyncTasks.
        countDownTimer = new CountDownTimer(this, 5, 0);
        countDownTimer.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                new Thread(r).start();
            }
        });
        editPassword.requestFocus();
    }

    private void initData() {
        userAuth = (UserAuthentication) getIntent().getSerializableExtra("USER_AUTH");
        deviceInfoData = (DeviceInfoData) getIntent().getSerializableExtra("DEVICE_INFO_DATA");
    }


    private void restoreData(Bundle savedInstanceState) {
        userAuth = (UserAuthentication) savedInstanceState.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) savedInstanceState.getSerializable("DEVICE_INFO_DATA");
    }

    public void onNext(View view){
        // An empty passphrase is stopped once with a warning; a second tap goes ahead with it
        // empty.
        if (!emptyPasswordWarned && editPassword.getText().toString().isEmpty()) {
            showEmptyPasswordWarning();
            emptyPasswordWarned = true;
        } else {
            if (!manualConfig) {
                // The matching dialog flag is cleared for the new attempt so onCounterDone does
                // not act on the previous attempt's expiry.
                normalDialogCounterDone = false;
                startCountDownDialog(120, false);
                quarorixConnection.initConnection(editSSID.getText().toString(), editPassword.getText().toString());
            } else {
                manualDialogCounterDone = false;
                startCountDownDialog(120, true);
                // Manual mode sends the credentials through a TCP client instead, and its reply
                // arrives in onMessageFromServerReceived.
                TCPClient tcpClient = new TCPClient(editSSID.getText().toString(), editPassword.getText().toString());
                tcpClient.connect(this, this);
            }
        }
    }

    /**
     * Builds a fresh non-cancelable dialog for each attempt; the manual flag is captured so the
     * done callback sets the right completion flag.
     */
    private void startCountDownDialog(int duration, final boolean manual) {
        countDownDialog = new CountDownDialog(this);
        countDownDialog.setDuration(duration);
        countDownDialog.setCancelable(false);

        countDownDialog.setOnDoneListener(new CountDownDialog.OnDoneListener() {
            @Override
            public void onCountDownDone() {
                onDialogCounterDone(manual);
            }
        });

        countDownDialog.show();
    }

    private void showEmptyPasswordWarning() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(true);
        View dialogView = getLayoutInflater().inflate(R.layout.setup_empty_password_dialog, null);
        TextView message = (TextView) dialogView.findViewById(R.id.emptyPasswordMessage);

        String txt = getString(R.string.empty_password_warning_message);
        // Text between b tags in the warning string is rendered bold through this filter.
        TextUtils.StyleTagFilter styleTagFilter = new TextUtils.StyleTagFilter("b") {
            @Override
            public void applyTagStyle(SpannableString string, int start, int end) {
                string.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            }
        };
        SpannableString textWithStyle = TextUtils.treatTags(txt, styleTagFilter);
        message.setText(textWithStyle);
        dialog.setView(dialogView);
        dialog.setTitle(R.string.empty_password_warning_title);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.empty_password_warning_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void onIpConfig(View view) {
        Intent intent = new Intent(this, SetupIpConfigActivity.class);
        intent.putExtra("USER_AUTH", userAuth);
        intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
        startActivityForResult(intent, SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
    }

    private void onDialogCounterDone(boolean manual) {
        if (manual) {
            manualDialogCounterDone = true;
        } else {
            normalDialogCounterDone = true;
        }
        onCounterDone();
    }

    private void onMainCounterDone() {
        mainCounterDone = true;
        onCounterDone();
    }

    /**
     * In manual mode, an expired attempt dialog that is still showing is closed and the support
     * screen opened. In normal mode the branch runs when exactly one of the page timer and the
     * normal dialog has expired. The first to expire closes the dialog and, unless the connection
     * already succeeded, switches to manual mode. The second finds both flags set and does
     * nothing, so the switch happens once.
     */
    private synchronized void onCounterDone() {
        if (manualConfig && manualDialogCounterDone && countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
            showSupportActivity();
        } else if (!manualConfig && ((mainCounterDone && !normalDialogCounterDone) || (!mainCounterDone && normalDialogCounterDone))) {
            if (countDownDialog != null && countDownDialog.isShowing()) {
                countDownDialog.dismiss();
            }

            if (!normalConfigSuccess) {
                switchToManualConfig();
            }
        }
    }

    private void showSupportActivity() {
        Intent intent = new Intent(this, ConfigSupportActivity.class);
        startActivity(intent);
    }

    private void showConnectionErrorDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_quarorix_connection_error, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialogError = alertDialogBuilder.create();

        alertDialogError.show();
    }

    /**
     * Sets manual mode and uses a throwaway connection helper with empty callbacks only to tell
     * the device to switch to AP mode. It then stops the page timer, swaps the icon, hides the
     * countdown and opens the manual configuration help.
     */
    private void switchToManualConfig() {
        manualConfig = true;
        QuarorixConnection quarorixConnection = new QuarorixConnection(this, new QuarorixConnection.Receiver() {
            @Override
            public void onConnectionOK(String macAddr, String uuid) {
            }

            @Override
            public void timeout() {
            }
        });

        quarorixConnection.switchToAPMode();

        // Cancelling interrupts the timer's sleep, so onMainCounterDone is not posted and cannot
        // re-enter onCounterDone.
        if (!countDownTimer.isCancelled()) {
            countDownTimer.cancel(true);
        }

        wifiCounterImage.setImageResource(R.drawable.ic_wifi_bold);
        textViewCounter.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(this,ManualConfigHelpActivity.class);
        startActivity(intent);
    }

    /**
     * Counts down once per second on a background thread and pushes each value to the counter text
     * on the UI thread. Reaching 0:00 posts onMainCounterDone through a Handler made on the
     * constructing thread, which is the UI thread when the timer is built in onCreate.
     */
    class CountDownTimer extends AsyncTask<Void, Integer, Void> {
        int minutes = 2;
        int seconds = 0;
        SetupActivityLogin setupActivityLogin;
        Handler listenerHandler;

        public CountDownTimer(SetupActivityLogin activity, int minutes, int seconds) {
            super();
            setupActivityLogin = activity;
            this.minutes = minutes;
            this.seconds = seconds;
            listenerHandler = new Handler();
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Trace from 5:00: after one second, seconds becomes -1, so minutes drops to 4 and
                // seconds to 59, shown as 4:59; from 0:01 the next tick shows 0:00 and the loop
                // ends.
                while (minutes != 0 || seconds != 0) {
                    Thread.sleep(1000);
                    --seconds;
                    if (seconds == -1) {
                        if (minutes == 0) {
                            break;
                        }
                        --minutes;
                        seconds = 59;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewCounter.setText(String.format("%d:%02d", minutes, seconds));
                        }
                    });
                }
                listenerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupActivityLogin.onMainCounterDone();
                    }
                });
            } catch (InterruptedException e) {
                // An interrupt from cancel(true) lands here and skips the post, so a cancelled
                // timer never reports that it is done.
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onMessageFromServerReceived(final String mac, final String uuid) {
        Log.e("bigint INPROGRESSDEBUG", "mac : " + mac + ", uuid : " + uuid);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownDialog.dismiss();
                countDownTimer.cancel(true);
                textViewCounter.setVisibility(View.INVISIBLE);
                if (!android.text.TextUtils.isEmpty(uuid) && !android.text.TextUtils.isEmpty(mac)) {
                    Log.e("bigint INPROGRESSDEBUG2", "mac : " + mac + ", uuid : " + uuid);
                    // In Wi-Fi-only mode the active device, if there is one, and the device data
                    // both get the new MAC and UUID. In other modes only the UUID is kept, as the
                    // temporary value and in the device data.
                    if ("SETUP_MODE_WIFI".equals(getIntent().getStringExtra("SETUP_MODE"))) {
                        if (ActiveQuarorix.getInstance() != null) {
                            ActiveQuarorix.getInstance().setMac(mac);
                            ActiveQuarorix.getInstance().setUuid(uuid);
                        } else {
                            Log.i(TAG, "No Quarorix set on active Quarorix");
                        }
                        deviceInfoData.setMac(mac);
                        deviceInfoData.setUuid(uuid);
                    } else {
                        ActiveQuarorix.getInstance();
                        ActiveQuarorix.setTmpUuid(uuid);
                        deviceInfoData.setUuid(uuid);
                    }
                    Intent intent = new Intent(SetupActivityLogin.this, SetupActivityFive.class);
                    intent.putExtra("USER_AUTH", userAuth);
                    intent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
                    intent.putExtra("SETUP_MODE", getIntent().getStringExtra("SETUP_MODE"));
                    startActivityForResult(intent, SetupConstants.RC_DO_CASCADE_FINISH_RESULT);
                    // The next screen is started before this one finishes with the cascade code,
                    // so the screen that opened this one closes as well.
                    setResult(SetupConstants.RC_CASCADE_FINISH);
                    finish();
                }
            }
        });
    }

    public void showInfos(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        HelpDialogFragment helpDialog = new HelpDialogFragment();
        helpDialog.show(ft, "txn_tag");
        // The activity reference is handed over right after show so the help dialog's email button
        // can call sendEmail.
        helpDialog.setContext(this);
    }

    /**
     * Full-screen help dialog whose back button dismisses it and whose email button calls back
     * into the activity given through setContext.
     */
    public static class HelpDialogFragment extends DialogFragment implements View.OnClickListener {
        SetupActivityLogin setupActivityLogin;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setStyle(STYLE_NORMAL, R.style.DialogSetting);

        }

        @Override
        public void onStart() {
            super.onStart();

            final Dialog dialog = getDialog();

            if (dialog != null) {
                int width = ViewGroup.LayoutParams.FILL_PARENT;
                int height = ViewGroup.LayoutParams.FILL_PARENT;
                // Sizing the window in onStart, once the dialog exists, makes it fill the screen.
                dialog.getWindow().setLayout(width, height);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View layout = inflater.inflate(
                    R.layout.dialog_help_setup_login, container,
                    false);
            layout.findViewById(R.id.back_button).setOnClickListener(
                    this);
            layout.findViewById(R.id.buttonEmail).setOnClickListener(
                    this);


            return layout;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.buttonEmail:
                    setupActivityLogin.sendEmail();
                    break;
                case R.id.back_button:
                    dismiss();
                    break;

            }
        }

        public void setContext(SetupActivityLogin setupActivityLogin) {
            this.setupActivityLogin = setupActivityLogin;
        }
    }

    /**
     * Opens a mail composer addressed to support, with a subject that shows whether manual
     * configuration was active.
     */
    public void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822"); // or use "vnd.android.cursor.item/email" or "text/plain"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
        if(manualConfig){
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Manual_config_android]");
        }else{
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Smartlink_Android]");
        }

        startActivity(emailIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved under the same keys that restoreData reads on recreation.
        outState.putSerializable("USER_AUTH", userAuth);
        outState.putSerializable("DEVICE_INFO_DATA", deviceInfoData);
    }

    /**
     * The page timer would otherwise run on after the screen is left and, at zero, switch the
     * device to AP mode from a finished screen; a recreated screen starts its own.
     */
    @Override
    protected void onDestroy() {
        countDownTimer.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only a cascade code from a screen started here closes this one, and it passes the same
        // code upward.
        if (requestCode == SetupConstants.RC_DO_CASCADE_FINISH_RESULT) {
            if (resultCode == SetupConstants.RC_CASCADE_FINISH) {
                setResult(SetupConstants.RC_CASCADE_FINISH);
                finish();
            }
        }
    }

}
