package com.zennotor.igneous;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;

import notifications.NotificationHelper;
import notifications.NotificationPublisher;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message)
    {
        super.onMessageReceived(message);
        // A notification is shown only when b(), b().c() and b().a() are all non-null; c() becomes
        // the title and a() the text.
        if(message.b() != null)
            if(message.b().c() != null)
                if(message.b().a() != null)
                {
                    showNotification(message.b().c(),message.b().a());
                }
    }

    public final void createChannel()
    {
        // Channels exist only from Android O. This runs before every notification, and re-creating
        // an existing channel keeps the importance the user set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("service",getResources().getString(R.string.bundle_notification), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    public final void showNotification(String title, String msg)
    {
        createChannel();
        // The channel id must match the "service" id used in createChannel.
        NotificationHelper.Builder notification = new NotificationHelper.Builder(getApplicationContext(),"service")
        .setSmallIcon(R.drawable.ic_launcher_512_1)
        .setContentTitle(title)
        .setContentText(msg)
        .setStyle(new NotificationHelper.BigTextStyle().bigText(msg))
        .setPriority(0);
        // The id is always 123, so each new message replaces the previous notification.
        NotificationPublisher.from(this).notify(123,notification.build());
    }


}
