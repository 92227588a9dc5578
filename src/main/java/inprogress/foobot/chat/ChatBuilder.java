/*
 * Sets up the chat SDK with a pre-chat form that requires an email, then opens its chat screen
 * with the visitor's email prefilled when one is given. The constructor performs the SDK init, so
 * an instance must be created before openChat is called.
 */
package inprogress.foobot.chat;

import android.content.Context;
import android.content.Intent;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

public class ChatBuilder {
    private static final String ZOPIM_KEY = "YOUR_ZOPIM_ACCOUNT_KEY";
    private final Context context;

    public ChatBuilder(Context context){
        this.context = context;

        PreChatForm preChatForm = new PreChatForm.Builder()
                .email(PreChatForm.Field.REQUIRED)
                .build();

        ZopimChat.init(ZOPIM_KEY)
                .preChatForm(preChatForm);

    }

    public void openChat(String email){
        VisitorInfo.Builder visitorBuilder = new VisitorInfo.Builder();

        //Add the visitor's email to prefill it
        if (email != null && !email.isEmpty()) {
            visitorBuilder.email(email);
        }

        ZopimChat.setVisitorInfo(visitorBuilder.build());

        // The chat activity is started from the stored context; the flag clears it from the task
        // when the task is reset.
        Intent i = new Intent(context, ZopimChatActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(i);
    }
}
