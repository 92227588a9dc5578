/*
 * Turns incoming push message extras into system notifications that open MainActivity, and
 * registers the device for push messaging when the service is created. createNotification reads
 * the message text and sorts the payload JSON into one of three intent extras by trying each
 * payload type's isJsonInstance in turn. It then hands the intent to postNotification, which wraps
 * it in a PendingIntent, posts the notification and advances a shared static id. Both methods are
 * static, so they work without a running service instance.
 */
package inprogress.foobot.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import inprogress.foobot.R;
import inprogress.foobot.helpers.Preferences;
import inprogress.foobot.main.MainActivity;

import java.io.IOException;

public class MessageReceivingService extends Service {

    public final static String NOTIFICATION_MESSAGE_EXTRA = "message";
    public final static String CONSUME_NOTIFICATION_ACTION = "inprogress.foobot.gcm.CONSUME_NOTIFICATION";
    public final static String LOCATION_NOTIFICATION_EXTRA = "inprogress.foobot.gcm.LOCATION_NOTIFICATION_EXTRA";
    public final static String POLLUTION_NOTIFICATION_EXTRA = "inprogress.foobot.gcm.POLLUTION_NOTIFICATION_EXTRA";
    public final static String TOC_NOTIFICATION_EXTRA = "inprogress.foobot.gcm.TOC_NOTIFICATION_EXTRA";

    private final static String TAG = MessageReceivingService.class.getSimpleName();
    private static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
    /**
     * Shared by every call to postNotification. Each notification takes the current value as its
     * id, so a new one does not replace an earlier one still shown.
     */
    private static Integer nextNotificationId = 0;

    private GoogleCloudMessaging gcm;

    @Override
    public void onCreate() {
        super.onCreate();
        gcm = GoogleCloudMessaging.getInstance(getBaseContext());
        // gcm must be set before this call, since the background task calls gcm.register.
        register();
    }

    public static void createNotification(Bundle extras, Context context) {
        Log.i(TAG, "createNotification: " + extras);
        for (String key : extras.keySet()) {
            Log.i(TAG, "createNotification - " + key + " => " + extras.get(key));
        }
        try {
            String message = extras.getString(NOTIFICATION_MESSAGE_EXTRA);
            Log.i(TAG, "createNotification -> parse message " + message);

            // A missing or empty message posts nothing, even if a payload is present.
            if (message != null && !message.isEmpty()) {
                Intent intent = new Intent(context, MainActivity.class);
                if (extras.keySet().contains("payload")){
                    String jsonPayload = extras.getString("payload");
                    // Order matters here. TocTocNotification accepts any JSON object with a uuid,
                    // which location and pollution payloads also have, so it is tried last. A
                    // payload matching none of the three still opens MainActivity, just without a
                    // payload extra.
                    if (LocationNotification.isJsonInstance(jsonPayload)){
                        intent.putExtra(LOCATION_NOTIFICATION_EXTRA, jsonPayload);
                    }
                    else if (PollutionNotification.isJsonInstance(jsonPayload)){
                        intent.putExtra(POLLUTION_NOTIFICATION_EXTRA, jsonPayload);
                    }
                    else if (TocTocNotification.isJsonInstance(jsonPayload)){
                        intent.putExtra(TOC_NOTIFICATION_EXTRA, jsonPayload);
                    }

                }
                intent.setAction(CONSUME_NOTIFICATION_ACTION);

                postNotification(intent, context, message);
            }
        } catch (NullPointerException e) {
            Log.w("bigint", "NullPointerException during createNotification : " + e);
            e.printStackTrace();
        }
    }

    public static void postNotification(Intent intentAction, Context context, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);

        // Setting the data to the intent's own URI form, which includes its extras, makes intents
        // with different payloads compare unequal. PendingIntent.getActivity with request code 0
        // and no flags therefore does not return an earlier PendingIntent with stale extras.
        intentAction.setData(Uri.parse(intentAction.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent contentIntent = PendingIntent
                .getActivity(context, 0, intentAction, 0);

        // Lollipop and later get the transparent icon tinted grey; older versions get the plain
        // launcher icon and no colour. Both variants auto-cancel when tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher_trans)
                    .setColor(0xff9e9e9e)
                    .setContentTitle("Quarorix (old)")
                    .setContentIntent(contentIntent)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(nextNotificationId, notification);
        } else {

            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Quarorix (old)")
                    .setContentIntent(contentIntent)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true).build();


            notificationManager.notify(nextNotificationId, notification);
        }
        // Wraps to 0 instead of overflowing: after id 2147483647 the next is 0.
        if (nextNotificationId == Integer.MAX_VALUE) {
            nextNotificationId = 0;
        } else {
            nextNotificationId++;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the blocking gcm.register call off the main thread and stores the token under
     * Preferences.NOTIFICATION_TOKEN, in the same preferences file Preferences uses. On
     * IOException only a log line is written and no token is saved. The returned value is not
     * used.
     */
    private void register() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(final Object... params) {
                String token;

                try {

                    token = gcm.register(GCM_PROJECT_NUMBER);
                    SharedPreferences settings = getSharedPreferences(Preferences.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(Preferences.NOTIFICATION_TOKEN, token);
                    editor.commit();

                    Log.i("registrationId", "registered");

                } catch (IOException e) {
                    Log.i("Registration Error", e.getMessage());
                }

                return true;
            }
        }.execute(null, null, null);
    }
}
