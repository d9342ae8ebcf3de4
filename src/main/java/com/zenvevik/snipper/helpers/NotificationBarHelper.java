package com.zenvevik.snipper.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvevik.snipper.R;

/**
 * Posts the app's notifications in the notification bar.
 */
public class NotificationBarHelper {
    private static final String TAG = NotificationBarHelper.class.getSimpleName();

    private static final String CHANNEL_ID = "snipper_notifications";

    /**
     * Posts (or replaces) notification {@code id}.
     *
     * @param caption      the notification's title
     * @param largeIcon    picture shown beside the text, e.g. the actor's round profile picture;
     *                     may be null
     * @param still        picture shown when the notification is expanded, e.g. a clip's still;
     *                     may be null
     * @param expandedText text under the caption, e.g. a clip title or a comment; may be null
     * @param contentIntent what a tap opens
     */
    public static void sendNotification(Context context, int id, String caption, Bitmap largeIcon,
                                        Bitmap still, String expandedText, PendingIntent contentIntent) {
        if (DBGConfig.allowLogs) Log.d(TAG, "sendNotification " + id + ": " + caption);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without a channel nothing is posted on API 26 and later
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(caption)
                .setContentText(expandedText)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true);

        if (still != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(still)
                    .setBigContentTitle(caption)
                    .setSummaryText(expandedText));
        } else if (expandedText != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(caption)
                    .bigText(expandedText));
        }

        manager.notify(id, builder.build());
    }
}
