/*
 * Turns received Firebase Cloud Messaging messages that carry a notification payload into local
 * notifications. onMessageReceived extracts the title and body, and showNotification makes sure
 * the channel exists before posting a big-text notification that opens NotificationActivity when
 * tapped.
 */
package com.zennotor.igneous;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message)
    {
        super.onMessageReceived(message);
        // A notification is shown only when the message's notification, its title and its body are
        // all non-null; title and body become the notification's title and text.
        if(message.getNotification() != null)
            if(message.getNotification().getTitle() != null)
                if(message.getNotification().getBody() != null)
                {
                    showNotification(message.getNotification().getTitle(),message.getNotification().getBody());
                }
    }

    public final void createChannel()
    {
        // Channels exist only from API 26 on; older releases post without one and ignore the
        // channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The id "service" must match the id given to the builder; creating a channel that
            // already exists with this id does not add a second one.
            NotificationChannel notificationChannel = new NotificationChannel("service",getResources().getString(R.string.bundle_notification), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    public final void showNotification(String title, String msg)
    {
        // Called on every show, so the channel exists before the first post.
        createChannel();
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(),"service")
        .setSmallIcon(R.drawable.ic_launcher_512_1)
        .setContentTitle(title)
        .setContentText(msg)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setPriority(0)
        // A tap opens the Console through NotificationActivity.
        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, NotificationActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // The fixed id 123 means each new notification replaces the one still showing.
        NotificationManagerCompat.from(this).notify(123,notification.build());
    }


}
