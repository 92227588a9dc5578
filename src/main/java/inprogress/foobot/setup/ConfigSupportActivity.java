package inprogress.foobot.setup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zopim.android.sdk.api.ZopimChat;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.chat.ChatBuilder;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.model.User;

public class ConfigSupportActivity extends Activity {

    /**
     * Request code used by callers; the result codes below come back to onActivityResult.
     */
    public static final int ASK_SUPPORT_REQUEST = 1;
    public static final int GO_TO_SUPPORT_RESULT = 1;
    public static final int SUPPORT_NO_THANKS_RESULT = 2;
    private Tracker appTracker;
    private boolean online;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        setContentView(R.layout.config_support);

        // This has to run before the text is chosen below; online is read only once, when the
        // screen is created.
        checkOnlineSupport();

        final TextView hereForSupportText = (TextView) findViewById(R.id.hereForSupportText);
        Button goBackToConfigButton = (Button) findViewById(R.id.goBackToConfigButton);
        goBackToConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoBackToConfigClicked();
            }
        });

        final Button goToSupportButton = (Button) findViewById(R.id.goToSupportButton);
        goToSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoToSupportClicked();
            }
        });

        // set the correct text in the views: config (online or not)
        if (online) {
            hereForSupportText.setText(R.string.online_for_you);
            goToSupportButton.setText(R.string.chat_with_us);
        } else {
            hereForSupportText.setText(R.string.reply_shortly);
            goToSupportButton.setText(R.string.send_email);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Track this screen in the chat SDK
        ZopimChat.trackEvent("ConfigSupportActivity");
    }

    /**
     * Set boolean online to true if there's network connection available
     * (assumes this means supporter will be able to help you)
     */
    private void checkOnlineSupport() {
        // Only device connectivity is checked, not whether anyone from support is available.
        online = Utils.isConnectedToInternet(this);
    }

    /**
     * Clicked on Back to configuration -> return to previous activity using no thanks result
     */
    private void onGoBackToConfigClicked() {
        Log.i("Analytics", "Go to No thanks");
        // Send analytics event
        appTracker.send(new HitBuilders.EventBuilder().setCategory("Click")
                .setAction("SupportNoThanks").setLabel("No thanks").build());

        // Callers that only finish on GO_TO_SUPPORT_RESULT will stay on their screen when they get
        // this result.
        setResult(SUPPORT_NO_THANKS_RESULT);
        finish();
    }

    /**
     * Clicked on Go to support
     * - If already connected to internet: launch chat
     * - If offline: prepare email to send to support
     * Either way, finish this activity
     */
    private void onGoToSupportClicked() {
        // The result is set before starting chat or email so the caller receives it whichever
        // branch runs.
        setResult(GO_TO_SUPPORT_RESULT);

        // Now launch chat support if they are online
        if (online) {
            Log.i("Analytics", "Go to Chat with us");
            // Send analytics event
            appTracker.send(new HitBuilders.EventBuilder().setCategory("Click")
                    .setAction("GoToChat").setLabel("Chat with us").build());

            launchChat();
        } else {
            sendEmail();
        }

        // This activity finishes right after starting chat or email, so back navigation skips it.
        finish();
    }

    private void launchChat() {
        // Open the chat with the user email
        ChatBuilder chatBuilder = new ChatBuilder(this);

        // The chat is opened with the stored user email so that support can identify the user.
        String email = User.getEmail();
        chatBuilder.openChat(email);
    }

    private void sendEmail() {
        Log.d("ConfigSupportActivity", "send email");
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        // The message/rfc822 type asks for email apps; setType clears the mailto data set on the
        // line before.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Manual_config_android]");
        startActivity(emailIntent);
    }
}
