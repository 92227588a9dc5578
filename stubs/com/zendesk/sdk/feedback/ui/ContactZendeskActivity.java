// A stand-in for the Zendesk SDK's contact screen, for running the app here.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/** Shows the identity the app set, which a support request from here would be sent under. */
public class ContactZendeskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZendeskConfig config = ZendeskConfig.INSTANCE;
        Identity identity = config.getIdentity();
        StringBuilder text = new StringBuilder("Contact support (stand-in)\n");
        if (identity instanceof AnonymousIdentity) {
            AnonymousIdentity anonymous = (AnonymousIdentity) identity;
            text.append("Name: ").append(anonymous.getName()).append('\n');
            text.append("E-mail: ").append(anonymous.getEmail());
        } else {
            text.append("No identity");
        }
        // Shows text only, while the SDK's screen is a form that sends requests.
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
