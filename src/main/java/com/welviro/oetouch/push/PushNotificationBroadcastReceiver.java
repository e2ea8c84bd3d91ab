package com.welviro.oetouch.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push notification intents and hands them to
 * {@link com.welviro.oetouch.push.PushNotificationIntentService PushNotificationIntentService}.
 *
 * The WakefulBroadcastReceiver keeps the device awake while the service is starting.
 *
 */
public class PushNotificationBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Setting the component sends the same intent, extras included, to
     * PushNotificationIntentService. The wake lock taken here is released by completeWakefulIntent
     * in that service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that PushNotificationIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                PushNotificationIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        // Reports success as the result of the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
