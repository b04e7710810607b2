/*
 * Robolectric tests of MyFirebaseMessagingService. A data message and a notification-payload
 * message are each fed to onMessageReceived. The shadow NotificationManager is then checked for
 * exactly one notification, with its title, text, icon, auto-cancel flag, channel, and a content
 * intent to SplashActivity marked from_notification. Further tests check that several posted
 * notifications each keep a working content intent, and that the upstream callbacks can be called
 * from a worker thread without throwing, with the error toasted once the main looper runs.
 */
package it.taltemex.mwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import it.taltemex.mwm.Activities.SplashActivity;
import it.taltemex.mwm.Firebase.MyFirebaseMessagingService;

/** The messaging service turns each kind of incoming message into a posted notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    @Test
    public void dataMessageIsPostedAsNotification() {
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Nuovo video")
                .addData("message", "Guarda il nuovo video")
                .build();

        assertPosted(message, "Nuovo video", "Guarda il nuovo video");
    }

    @Test
    public void notificationMessageIsPostedAsNotification() {
        // The payload as the push server delivers a notification message.
        Bundle payload = new Bundle();
        // The e flag set to 1 marks the bundle as carrying a notification, so RemoteMessage
        // exposes the title and body keys through getNotification.
        payload.putString("gcm.notification.e", "1");
        payload.putString("gcm.notification.title", "Promemoria");
        payload.putString("gcm.notification.body", "Allenati oggi");

        assertPosted(new RemoteMessage(payload), "Promemoria", "Allenati oggi");
    }

    @Test
    public void everyNotificationStillOpensTheAppAfterAnotherWasTapped() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Neither message has a title, so each posted notification is expected to fall back to the
        // app name.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Uno").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Due").build());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
            // send() throws CanceledException if the PendingIntent was cancelled. Sending each one
            // proves that posting the second did not invalidate the first.
            notification.contentIntent.send();
        }
    }

    @Test
    public void upstreamReportsArriveOnAWorkerThreadAndAreToastedOnTheMainThread() throws Exception {
        final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A one-element array lets the anonymous handler hand a Throwable back to the test thread.
        final Throwable[] thrown = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onMessageSent("m1");
                service.onSendError("m2", new Exception("not sent"));
            }
        });
        // Without this handler, an exception on the worker would only be printed and the test
        // would still pass.
        worker.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                thrown[0] = e;
            }
        });
        worker.start();
        // join waits for both callbacks, and idle then runs whatever they posted to the main
        // looper; the toast only appears after that.
        worker.join();
        TestSupport.idle();

        assertNull(thrown[0]);
        // Only the failure is expected as the latest toast, in the form "error:" plus the message
        // id.
        assertEquals("error:m2", ShadowToast.getTextOfLatestToast());
    }

    private void assertPosted(RemoteMessage message, String title, String text) {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh service is set up for each message.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification per message; a duplicate post would fail this check.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // FLAG_AUTO_CANCEL makes the notification disappear when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("channel_myfitness", notification.getChannelId());
        // The channel must actually exist in the manager, not merely be named on the notification.
        assertNotNull(manager.getNotificationChannel("channel_myfitness"));

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent must start an activity, not a broadcast or a service.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_notification", false));
    }
}
