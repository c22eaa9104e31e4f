package com.zalmetec.lumina.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalmetec.lumina.R;
import com.zalmetec.lumina.activities.SplashActivity;

/**
 * A utility class to handle creating and managing notification channels and displaying notifications.
 */
public class NotificationHelper {

    /**
     * The builder below posts to this same id. Users' sound and importance settings are stored per
     * channel id, so a new id means a new channel.
     */
    private static final String CHANNEL_ID = "word_of_the_day_channel";
    private static final String CHANNEL_NAME = "Word of the Day";
    private static final String CHANNEL_DESC = "Daily notifications with a new word to learn.";
    /**
     * A fixed id makes each new notification replace the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Creates the notification channel.
     * This is safe to call multiple times; the system ignores it if the channel already exists.
     * @param context The application context.
     */
    public static void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(CHANNEL_DESC);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // If this id already exists, only the name and description are updated. The importance
        // chosen at creation stays as it was.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Displays a notification with the given word and definition.
     * @param context    The application context.
     * @param word       The word to display in the notification's title.
     * @param definition The definition to display in the notification's body.
     */
    public static void showWordOfTheDayNotification(Context context, String word, String definition) {
        // Create an intent that will open the app when the notification is tapped.
        Intent intent = new Intent(context, SplashActivity.class);

        // This flag clears the existing task and starts a new one for the app
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE is required when targeting Android 12 or later. With request code 0 and
        // the same intent, every call gets the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Build the notification using the NotificationCompat.Builder for backward compatibility.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_book)
                .setContentTitle("Word of the Day: " + word)
                .setContentText(definition)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(definition))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Display the notification.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
