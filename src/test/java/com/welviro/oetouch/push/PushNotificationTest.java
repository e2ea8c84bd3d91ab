/*
 * Checks that a push message delivered as an ordered broadcast ends up as a notification. The
 * receiver passes the push to PushNotificationIntentService, which is then run by hand. The
 * notification's tap intent opens MainActivity and carries the parsed push. A campaign push and a
 * send error are shown, while a deleted-messages notice posts nothing.
 */
package com.welviro.oetouch.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welviro.oetouch.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void campaignPushPostsNotificationThatOpensMainActivity() {
        // This is the receive action that GCM messages arrive with.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("type", "campaign");
        push.putExtra("alert", "Spring sale: 10% off fasteners");
        push.putExtra("campaignId", "c-42");

        deliver(push);

        // The notification is read back by id 0 with no tag.
        Notification posted = notifications.getNotification(0);
        assertNotNull(posted);
        assertEquals("Spring sale: 10% off fasteners",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pending intent's saved intent is what a tap would launch.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("NOVO.PUSH.Campaign", tap.getAction());
        // The parsed push travels as a parcelable extra, and the campaign id becomes its extra.
        PushNotification carried = tap.getParcelableExtra("push_notification");
        assertEquals(PushNotification.NotificationType.Campaign, carried.getType());
        assertEquals("c-42", carried.getExtra());
    }

    @Test
    public void sendErrorIsShownAndOtherMessageTypesAreNot() {
        Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE");
        deleted.putExtra("message_type", "deleted_messages");
        // A deleted-messages notice still starts the service, but no notification is posted.
        deliver(deleted);
        assertEquals(0, notifications.size());

        Intent error = new Intent("com.google.android.c2dm.intent.RECEIVE");
        error.putExtra("message_type", "send_error");
        deliver(error);
        Notification posted = notifications.getNotification(0);
        // A send error is posted as text beginning with "Error: ".
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Error: "));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("NOVO.PUSH.Error", tap.getAction());
    }

    /** GCM's ordered broadcast reaches the receiver, which starts the service with the push. */
    private void deliver(Intent push) {
        app.sendOrderedBroadcast(push, null);
        // Idling the main looper lets the ordered broadcast reach the receiver, which records the
        // service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationIntentService.class.getName(), started.getComponent().getClassName());
        // The service is created and onHandleIntent is called directly on the test thread, so the
        // notification is posted before the assertions run.
        Robolectric.buildService(PushNotificationIntentService.class, started).create().get().onHandleIntent(started);
    }
}
