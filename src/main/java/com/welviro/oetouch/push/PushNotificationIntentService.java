/*
 * Turns an incoming cloud message intent into a status-bar notification and releases the wake lock
 * taken by the broadcast receiver on every path. onHandleIntent asks GoogleCloudMessaging for the
 * message type and builds a PushNotification for send errors and ordinary messages. It then hands
 * that notification to showNotification, which wraps it in a PendingIntent that opens MainActivity
 * with the notification as an extra.
 */
package com.welviro.oetouch.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.welviro.oetouch.ui.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.usgsainc.oetouch.R;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 *
 */
public class PushNotificationIntentService extends IntentService {

    public PushNotificationIntentService() {
        super("OETouchPushNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent with no extras carries nothing to show, so the lock is released here and no
        // GCM lookup is made.
        if (extras == null || extras.isEmpty()) {
            PushNotificationBroadcastReceiver.completeWakefulIntent(intent);
            return;  // releases the wake lock
        }

        // The finally block releases the lock even if building or posting the notification throws;
        // any other message type falls through without a notification.
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            String messageType = gcm.getMessageType(intent);

            PushNotification notification = null;

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // The whole extras bundle, in its toString form, becomes the message text after an
                // "Error: " prefix.
                notification = PushNotification.fromError("Error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                notification = PushNotification.fromIntent(intent);
            }

            if (notification != null) {
                showNotification(notification);
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            PushNotificationBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void showNotification(PushNotification notif) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The enum name becomes part of the action, e.g. "NOVO.PUSH.Campaign". PendingIntents are
        // matched on action but not on extras, so each type gets its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a later push of the same type replaces the earlier PendingIntent's extras.
        intent.setAction("NOVO.PUSH." + notif.getType());
        intent.putExtra("push_notification", notif);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = getResources();
        String appTitle = res.getString(R.string.app_name);
        // The title string is a format resource filled in with the app name.
        String title = res.getString(R.string.notification_title, appTitle);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(notif.getMessage());

        Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.ic_logo);

        // setAutoCancel dismisses the notification when it is tapped; the message text serves both
        // as the collapsed content text and as the expanded big text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(notif.getMessage())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon)
                .setStyle(style)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND);

        // A fixed id of 0 means each new push replaces the notification already shown rather than
        // stacking beside it.
        mNotificationManager.notify(0, builder.build());
    }
}
