/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * MainActivity. A message whose notification part has a title is shown as it is. Otherwise its
 * data map is read, and a status of CAR_ON_SITE or NEW becomes a fixed French or English title
 * chosen from the device language. The notification manager and its channel are set up lazily on
 * the first message.
 */
package com.briremex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

public class MTFirebaseMessagingService extends FirebaseMessagingService {

    private final static String CHANNEL_ID = "MtChannelId";

    private NotificationManager notificationManager;
    /**
     * Incremented on each notification so each one gets its own id and does not replace an earlier
     * one still on screen.
     */
    private int notificationId = 1;

    /**
     * Channels exist only on Android O and later; show() posts to CHANNEL_ID, which must match the
     * channel created here.
     */
    private void initIfNeeded() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Taxi", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        initIfNeeded();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            final String title = notification.getTitle();
            final String message = notification.getBody();
            // A notification with no title falls through to the data-payload handling below.
            if (title != null) {
                show(title, message);
                return;
            }
        }
        // process data messages
        final String lang = Locale.getDefault().getLanguage();
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            String status = data.get("status");
            // Status is matched case-insensitively. A vehicleId of "42" gives the message "Taxi
            // #42", and a missing vehicleId gives a title only.
            if (status != null && status.equalsIgnoreCase("CAR_ON_SITE")) {
                String vid = data.get("vehicleId");
                String title = lang.contains("fr") ? "Votre taxi arrive" : "Your Taxi Arrived";
                String message = vid != null ? "Taxi #" + vid : null;
                show(title, message);
            } else if (status != null && status.equalsIgnoreCase("NEW")) {
                String res = data.get("reservation");
                // A NEW status without a reservation entry shows nothing.
                if (res != null) {
                    String title = lang.contains("fr") ? "Votre réservation de taxi envoyée" : "Your Taxi Reservation Dispatched";
                    show(title, null);
                }
            }
        }
    }

    /**
     * Does nothing if the notification manager could not be obtained.
     */
    private void show(String title, String message) {
        if (notificationManager != null) {
            final Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // Request code 0 and no flags, so every notification shares the same PendingIntent to
            // MainActivity.
            final PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            notificationBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_MAX).setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentIntent(intent).setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate(new long[]{1000, 1000, 1000})
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
            if (message != null) {
                notificationBuilder.setContentText(message);
            }
            notificationManager.notify(notificationId++, notificationBuilder.build());
        }
    }
}
