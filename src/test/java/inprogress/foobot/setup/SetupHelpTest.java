/*
 * Checks the help offered during setup: the subject each step's help dialog puts on its e-mail,
 * where the support screen sends the user with and without an active network, and that leaving
 * step five in add mode restarts setup from step one. Steps are started through
 * SetupWifiTest.start after setSsid fixes the current network name.
 */
package inprogress.foobot.setup;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import inprogress.foobot.AppTest;
import inprogress.foobot.R;

import static inprogress.foobot.setup.SetupWifiTest.setSsid;
import static inprogress.foobot.setup.SetupWifiTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: help during the setup - the help dialogs' e-mail, the support screen, restarting the setup. */
public class SetupHelpTest extends AppTest {

    /** Opens the step's help dialog, presses its e-mail button and returns the subject of the mail started. */
    static String mailSubject(Activity step) throws Exception {
        // Reflection lets any step class with a public showInfos(View) be used; the view argument
        // is passed as null.
        step.getClass().getMethod("showInfos", android.view.View.class).invoke(step, (Object) null);
        // Idling commits the fragment transaction, so the dialog can be found by its tag.
        ShadowLooper.idleMainLooper();
        ((DialogFragment) step.getFragmentManager().findFragmentByTag("txn_tag")).getView().findViewById(R.id.buttonEmail).performClick();
        Intent mail = shadowOf(step).getNextStartedActivity();
        // The mail may come wrapped in a chooser; unwrapping it gives the same ACTION_SEND intent
        // in both cases.
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail.getStringExtra(Intent.EXTRA_SUBJECT);
    }

    @Test
    public void helpDialogsSupportAndRestart() throws Exception {
        setSsid("home");
        assertEquals("[Automatic configuration Android]", mailSubject(start(SetupActivityThree.class, SetupConstants.SETUP_MODE_SETUP)));
        assertEquals("[Smartlink_Android]", mailSubject(start(SetupActivityLogin.class, SetupConstants.SETUP_MODE_SETUP)));
        assertEquals("[ManualConf_android]", mailSubject(start(SetupIpConfigActivity.class, SetupConstants.SETUP_MODE_SETUP)));

        ConfigSupportActivity support = start(ConfigSupportActivity.class, null);
        support.findViewById(R.id.goToSupportButton).performClick();
        // With a network the support button opens the chat activity and sets GO_TO_SUPPORT_RESULT
        // as the result.
        assertEquals(ZopimChatActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ConfigSupportActivity.GO_TO_SUPPORT_RESULT, shadowOf(support).getResultCode());
        // With the default network inactive, a new support screen falls back to an e-mail intent.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        support = start(ConfigSupportActivity.class, null);
        support.findViewById(R.id.goToSupportButton).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(support).getNextStartedActivity().getAction());

        SetupActivityFive five = start(SetupActivityFive.class, SetupConstants.SETUP_MODE_ADD_QUARORIX_CONNECTED);
        // In add-connected mode, back ends the chain with RC_CASCADE_FINISH and starts step one
        // again in SETUP_MODE_SETUP.
        five.onBack(null);
        assertTrue(five.isFinishing());
        assertEquals(SetupConstants.RC_CASCADE_FINISH, shadowOf(five).getResultCode());
        Intent again = shadowOf(five).getNextStartedActivity();
        assertEquals(SetupActivityOne.class.getName(), again.getComponent().getClassName());
        assertEquals(SetupConstants.SETUP_MODE_SETUP, again.getStringExtra("SETUP_MODE"));
    }
}
