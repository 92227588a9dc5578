/*
 * Sign-up choice screen: it records a screen view with the app analytics tracker, shows the
 * sign-up layout, and offers two button handlers. One of them only shows a "Not available" toast,
 * and the other opens CreateAccountActivity.
 */
package inprogress.foobot.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;

public class SignUpActivity extends Activity
{
    protected Tracker appTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState);

        // Get tracker.
        appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        // Set screen name.
        // Where path is a String representing the screen name.
        appTracker.setScreenName(getClass().getName());

        // Send a screen view.
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_sign_up);
    }

    /**
     * It is public and takes a View so the layout can bind it as an onClick handler; it shows a
     * short toast and navigates nowhere.
     */
    public void SignUpFacebook(View view)
    {   Toast toast = Toast.makeText(getApplicationContext(), "Not available", Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Starts CreateAccountActivity without finishing this one, so back returns here.
     */
    public void SignUp(View view)
    {   Intent nextScreen = new Intent(SignUpActivity.this, CreateAccountActivity.class);
        startActivity(nextScreen);
    }

}
