/*
 * Runs the screen that links an external device account, chosen by the EXT_DEVICE extra ("Nest" or
 * "LP"), before its settings can be opened. onCreate reads the launching extras and looks up a
 * stored access token under a key for that device. If a token is found, it goes straight on to
 * SettingsActivity; otherwise it shows texts and a logo for that device. The link button starts
 * OAuthActivity for a result. A successful result is saved under the same key and then forwarded
 * to SettingsActivity. The Nest key includes the user name, so each user keeps a separate token,
 * while the LP key is shared by all users.
 */
package inprogress.foobot.settings.externaldevices;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.model.UserAuthentication;
import inprogress.foobot.settings.externaldevices.model.AccessToken;

public class LoginActivity extends AppCompatActivity {

    /**
     * EXT_DEVICE has the same string value as OAuthActivity.EXT_DEVICE, so either constant reads
     * the same extra; the three keys here are also the ones goToSettings passes to
     * SettingsActivity.
     */
    public static final String EXT_DEVICE = "EXT_DEVICE";
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_LOCATION_DATA = "LOCATION_DATA";
    /**
     * Activity's TAG
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Lets onActivityResult tell the OAuth result apart from any other activity result.
     */
    private static final int RC_OAUTH_LOGIN = 1;

    private boolean isDangerous;
    private UserAuthentication userAuth;
    private DeviceInfoData deviceInfoData;
    private LocationData locationData;
    /**
     * Only "Nest" and "LP" are matched, with equals; any other value means no token is looked up
     * or saved and setView leaves the layout's own texts.
     */
    private String ext_device;

    private String accessToken;

    private Tracker appTracker;

    /**
     * TextViews
     */
    private TextView textViewHeader;
    private TextView textViewDescription;
    private TextView textViewBellow;

    /**
     * Buttons
     */
    private Button buttonLink;

    /**
     * Image Views
     */
    private ImageView imageViewLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GA
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        appTracker.setScreenName(getClass().getName());
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        initData();

        // The lookup keys here must match the ones onOAuthLoginSuccess writes, or a linked account
        // would be asked to log in again.
        if(ext_device.equals("Nest")) {
            accessToken = Preferences.getPreference(this, "NEST_ACCESS_TOKEN" + userAuth.getUserName());
        } else if(ext_device.equals("LP")) {
            accessToken = Preferences.getPreference(this, "LUXGEO_ACCESS_TOKEN");
        }
        // A null or empty preference means the account is not linked yet; a stored token is
        // rebuilt with only its string and a zero second argument.
        if(!(accessToken == null || accessToken.isEmpty())){
            goToSettings(new AccessToken(accessToken, Long.valueOf(0)));
        }

        setContentView(R.layout.activity_ext_login);

        initCloseButton();
        initLinkButton();
        initView();
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        // The flag defaults to false when absent and is not used here except to be passed on in
        // goToSettings.
        isDangerous = extras.getBoolean("IS_DANGEROUS", false);
        // userAuth is read only to build the Nest preference key.
        userAuth = (UserAuthentication) extras.getSerializable("USER_AUTH");
        deviceInfoData = (DeviceInfoData) extras.getSerializable(EXTRA_DEVICE_INFO_DATA);
        locationData = (LocationData) extras.getSerializable(EXTRA_LOCATION_DATA);
        ext_device = extras.getString(EXT_DEVICE);
    }

    /**
     * Must run after setContentView, since it looks up the views that setView fills in.
     */
    private void initView(){
        textViewHeader = (TextView) findViewById(R.id.title_header);
        textViewDescription = (TextView) findViewById(R.id.ext_quarorix_explanation_text_view);
        textViewBellow = (TextView) findViewById(R.id.text_bellow);
        buttonLink = (Button) findViewById(R.id.link_ext_account_button);
        imageViewLogo = (ImageView) findViewById(R.id.logo_ext);
        setView();
    }

    private void setView() {
        if(ext_device.equals("Nest")) {
            textViewHeader.setText(R.string.nest_login_header);
            textViewDescription.setText(R.string.nest_quarorix_explanation);
            buttonLink.setText(R.string.nest_link_account);
            textViewBellow.setText(R.string.nest_redirection);
            imageViewLogo.setImageDrawable(getResources().getDrawable(R.drawable.nest_home_circle));
        } else if(ext_device.equals("LP")) {
            textViewHeader.setText(R.string.luxgeo_login_header);
            textViewDescription.setText(R.string.luxgeo_quarorix_explanation);
            buttonLink.setText(R.string.luxgeo_link_account);
            textViewBellow.setText(R.string.luxgeo_redirection);
            imageViewLogo.setImageDrawable(getResources().getDrawable(R.drawable.luxgeo_home));
        }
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

    private void initLinkButton(){
        // This is the same view that initView later stores in buttonLink.
        Button linkButton = (Button) findViewById(R.id.link_ext_account_button);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkAccount();
            }
        });
    }



    /**
     * The device string is passed on so OAuthActivity loads the matching provider's authorization
     * page.
     */
    private void linkAccount() {
        Log.i(TAG, "Link Account");
        Intent intent = new Intent(this, OAuthActivity.class);
        intent.putExtra(OAuthActivity.EXT_DEVICE, ext_device);
        startActivityForResult(intent, RC_OAUTH_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only RC_LOGIN_OK_RESULT acts. The failure code 2, or the cancel code produced when
        // OAuthActivity is closed without setting a result, leaves this screen open so the user
        // can try again.
        if (requestCode == RC_OAUTH_LOGIN) {
            switch (resultCode) {
                case OAuthActivity.RC_LOGIN_OK_RESULT:
                    onOAuthLoginSuccess(resultIntent);
                    break;

            }
        }
    }

    /**
     * The token is saved before navigating, so the next onCreate finds it and skips this screen.
     */
    private void onOAuthLoginSuccess(Intent resultIntent) {
        AccessToken accessToken = (AccessToken) resultIntent.getSerializableExtra(
                OAuthActivity.EXTRA_ACCESS_TOKEN);
        if(ext_device.equals("Nest")) {
            Preferences.setPreference(this, "NEST_ACCESS_TOKEN" + userAuth.getUserName(), accessToken.getAccessToken());
        } else if(ext_device.equals("LP")) {
            Preferences.setPreference(this, "LUXGEO_ACCESS_TOKEN", accessToken.getAccessToken());
        }
        goToSettings(accessToken);
    }

    /**
     * finish() removes this screen from the back stack, so pressing back in settings does not
     * return to the login page.
     */
    private void goToSettings(AccessToken accessToken) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("IS_DANGEROUS", isDangerous);
        intent.putExtra(OAuthActivity.EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_DEVICE_INFO_DATA, deviceInfoData);
        intent.putExtra(EXTRA_LOCATION_DATA, locationData);
        intent.putExtra(EXT_DEVICE, ext_device);
        startActivity(intent);
        finish();
    }



}
