/*
 * Turns each incoming push message into one notification that opens this app's store listing, and
 * saves each new messaging token through Global. onMessageReceived first builds the intent to
 * open, using the market scheme when some app can handle it and the web listing otherwise. On
 * Android 8 and later it then sets up the "me_status" channel. Last, it builds the notification on
 * that channel and posts it under a fixed id.
 */
package com.renvaren.mystatus.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.R;

public class FireIDService extends FirebaseMessagingService {
    @Override
    public void onNewToken(final String token) {
        // The token is only stored under the "RefreshedToken" preference key; nothing here sends
        // it anywhere.
        Global.storePreference("RefreshedToken",token);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent;
        String appPackageName = getPackageName();
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            // Without a store app the web page opens instead.
            if (intent.resolveActivity(getPackageManager()) == null) {
                // Constructing the intent does not throw, so this throw is how the
                // missing-resolver case reaches the catch block below and gets the web URL.
                throw new ActivityNotFoundException();
            }
        } catch (ActivityNotFoundException e) {
            // Any device with a browser can open this https form of the same listing, keyed by the
            // same package name.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be sent only once, so
        // a tap opens the listing a single time.
        PendingIntent notf_pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android reads this as wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
        long[] vibrationPattern = {0, 1000, 500, 1000};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "me_status"; // The id of the channel.
            CharSequence name = "Your Notifications";
            String description = "";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(vibrationPattern);
            mChannel.enableVibration(true);
            // This runs on every message; for an id that already exists, Android keeps the user's
            // channel settings and does not reset them.
            mNotificationManager.createNotificationChannel(mChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel("me_status");
            mChannel.canBypassDnd();
        }
        // This id must match CHANNEL_ID above, or on Android 8+ the notification has no channel
        // and is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "me_status");
        // The body comes from the notification payload; getNotification() is null for data-only
        // messages, which show the title alone.
        builder
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(remoteMessage.getNotification() == null ? null : remoteMessage.getNotification().getBody())
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.app_logo)
                .setContentIntent(notf_pintent)
                .setAutoCancel(true);

        // Because the id is fixed at 1000, each new message replaces the previous notification
        // instead of adding another.
        mNotificationManager.notify(1000, builder.build());
    }


}
