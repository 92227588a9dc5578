package inprogress.foobot.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the pushes GCM sends to the app and posts each one as a notification.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras are passed on unchanged; for an intent without extras they are null.
        MessageReceivingService.createNotification(intent.getExtras(), context);
    }
}
