// A stand-in for the Zopim chat SDK's chat screen, for running the app here.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

/** Shows the visitor details the app handed over, and whether the pre-chat form still asks for an e-mail. */
public class ZopimChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        String email = visitor == null ? null : visitor.getEmail();
        ZopimChat.DefaultConfig config = ZopimChat.getConfig();
        boolean emailRequired = config != null && config.getPreChatForm() != null
                && config.getPreChatForm().getEmail() == PreChatForm.Field.REQUIRED;
        StringBuilder text = new StringBuilder("Chat (stand-in)\n");
        text.append(config == null ? "Chat not set up" : "Account: " + config.getAccountKey()).append('\n');
        if (email != null && !email.isEmpty()) {
            text.append("Visitor e-mail: ").append(email);
        } else {
            text.append(emailRequired ? "Visitor e-mail: required, please enter it" : "Visitor e-mail: none");
        }
        // Shows text only, while the SDK's screen holds a live chat with support.
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
