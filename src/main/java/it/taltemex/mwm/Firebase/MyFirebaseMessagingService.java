/*
 * Turns each incoming Firebase push message into a system notification that reopens the app at
 * SplashActivity. The text comes from the data payload's "message" and "title" keys when a data
 * payload is present, and from the notification payload otherwise. sendNotification builds the
 * notification: on Android O and later it targets the "channel_myfitness" channel, which
 * setUpNotificationChannel creates just before posting. On older versions the notification carries
 * its own sound and vibration. Upstream send results are shown as toasts, posted to the main
 * thread.
 */
package it.taltemex.mwm.Firebase;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.taltemex.mwm.Activities.SplashActivity;
import it.taltemex.mwm.R;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Set by onMessageReceived just before each sendNotification call, which reads it, so the
     * decode must stay ahead of that call.
     */
    Bitmap largeIcon;
    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Log.e(TAG,remoteMessage.toString());
        //se è carico di dati
        if (remoteMessage.getData().size() > 0) {

            // Decoded for each message, data or notification payload alike.
            largeIcon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // A missing key yields null; a null title is replaced by the app name when the
            // notification is built.
            sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("title"));

        } else {

            largeIcon = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            // Assumes a notification payload whenever the data map is empty, because
            // getNotification() is dereferenced directly.
            sendNotification(remoteMessage.getNotification().getBody(),remoteMessage.getNotification().getTitle());

        }

    }




    private void sendNotification(final String messageBody, final String messageTitle) {
        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, the activities above it are cleared instead of
        // stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Marks the launch so SplashActivity can tell it was opened from a notification rather
        // than from the launcher.
        intent.putExtra("from_notification", true);
        // Every notification uses request code 0 and an equal Intent, so they resolve to the same
        // PendingIntent. It stays valid after a tap, so every notification still opens the app.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Used only by the pre-O builders; on O and later the sound comes from the channel's
        // settings.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //per vedere se il dispositivo è sbloccato
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        NotificationCompat.Builder notificationBuilder;
        // Both branches build identical notifications for each Android version; only the log line
        // tells locked from unlocked.
        if ( myKM.inKeyguardRestrictedInputMode()) {

            Log.e("ISLOCKED","YES");
            //device is locked
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a notification without a channel id is not shown, so this builder
                // names the channel created in setUpNotificationChannel.
                notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.mipmap.ic_launcher )
                                .setContentTitle(messageTitle != null ? messageTitle : getString(R.string.app_name))
                                .setLargeIcon(largeIcon)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                                .setContentText(messageBody)
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setContentIntent(pendingIntent)
                                .setChannelId("channel_myfitness");


            }else{
                // Before O there are no channels, so this builder sets sound and vibration itself.
                // The pattern alternates off and on: wait 100 ms, vibrate 50, pause 100, vibrate
                // 50, pause 100.
                notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.mipmap.ic_launcher )
                                .setContentTitle(messageTitle != null ? messageTitle : getString(R.string.app_name))
                                .setLargeIcon(largeIcon)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                                .setContentText(messageBody)
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setVibrate(new long[]{100, 50, 100, 50, 100})
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);
            }
        }
        //device is unlocked
        else {
            Log.e("ISLOCKED","NO");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(messageTitle != null ? messageTitle : getString(R.string.app_name))
                                .setLargeIcon(largeIcon)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                                .setContentText(messageBody)
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setContentIntent(pendingIntent)
                                .setChannelId("channel_myfitness");


            } else {
                notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(messageTitle != null ? messageTitle : getString(R.string.app_name))
                                .setLargeIcon(largeIcon)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                                .setContentText(messageBody)
                                .setAutoCancel(true)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setVibrate(new long[]{100, 50, 100, 50, 100})
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);
            }
        }


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before notify on O and later; creating it again on each message
        // leaves an existing channel in place.
        setUpNotificationChannel(notificationManager);

        Random rand = new Random();

        // A random id keeps each message as its own notification; two messages drawing the same id
        // would replace one another.
        notificationManager.notify(rand.nextInt(), notificationBuilder.build());
    }



    /**
     * Does nothing below O. Above it, a channel with this id that already exists keeps the
     * importance, lights and vibration it was created with.
     */
    public  void  setUpNotificationChannel(NotificationManager notificationManager){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("channel_myfitness", "channel_myfitness",
                            NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("notifiche my fitnesss");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Same alternating off/on pattern as the pre-O builders, so vibration matches across
            // versions.
            notificationChannel.setVibrationPattern(new long[]{100, 50, 100, 50, 100});
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    //solo per l'up stream
    @Override
    public void onMessageSent(String s) {
        // Called only for messages the app sends upstream; the message id is shown to the user in
        // a toast.
        super.onMessageSent(s);
        Log.d("fcm", "onMessageSent: message sent");
        toastOnMainThread("message:"+ s);
    }


    //solo per l'up stream
    @Override
    public void onSendError(String s, Exception e) {
        // Upstream send failure; the id of the failed message is shown in a toast.
        super.onSendError(s, e);
        Log.d("fcm", "onSendError: erroe");
        toastOnMainThread("error:"+ s);
    }

    /** Upstream reports arrive on a worker thread, which can't show a toast: the main thread does. */
    private void toastOnMainThread(final String shown) {
        // A Handler on the main Looper runs the toast on the UI thread, whatever thread the
        // callback arrived on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),shown,Toast.LENGTH_SHORT).show();
            }
        });
    }
}
