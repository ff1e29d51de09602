/*
 * Builds a silent notification with the given title and message, posts it, and returns it. The
 * flag picks one of two channel ids, and that channel is registered on Android 8 and later before
 * building. The notification is always posted under the fixed id 8. When the host object is a
 * Service, the same notification also makes that service a foreground service.
 */
package app.map.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import gmin.app.p2proadinfo.free.R;

public class DownloadNotifier {
    public static Notification buildDownloadNotification(Object hostActivityOrService
            , Context context
            ,String title, String msg, boolean blAreaOrPath
    ) {

        String chanid = "";
        // The flag selects the channel: false gives the area id, true gives the path id. The same
        // string is passed to the builder, so it must match the id registered below.
        if (blAreaOrPath == false) {
            chanid = "Map4Trip download4area";
        } else {
            chanid = "Map4Trip download4path";
        }

        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);


        // Notification channels exist only from API 26; on older systems the builder's priority
        // and sound settings take their place.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(chanid
                    , context.getString(R.string.app_name)
                    , importance);
            mChannel.setShowBadge(false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NotificationBubbleHelper.setBubblesAllowed(mChannel, false);
            }
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            // A null sound URI makes the channel silent; the attributes only matter when a sound
            // is set.
            mChannel.setSound(null,att);
            // This runs on every call. Registering an id that already exists keeps any settings
            // the user changed for that channel.
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);

        }

        Intent intentOK = new Intent();
        PendingIntent pendingIntentOK = PendingIntent.getBroadcast(context.getApplicationContext(), 0 /* Request code */, intentOK,  PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent();
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, chanid)
                .setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
                .setContentTitle(title)
                .setContentText(msg).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setOngoing(false)
                .setAutoCancel(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(chanid);
        }
        Notification notification = notificationBuilder.build();
        // Because the id is fixed, each call replaces the previous notification instead of adding
        // another. startForeground below uses the same id, so only one entry is shown.
        notificationManagerCompat.notify(8, notification);
        // Only a Service can be promoted; any other host only gets the posted notification. An
        // exception from startForeground is printed and ignored, and the caller still receives the
        // notification.
        if (hostActivityOrService instanceof Service) {
            try {
                ((Service) hostActivityOrService).startForeground(8, notification);
            } catch (Exception foreErr) {
                foreErr.printStackTrace();
            }
        }
        return notification;
    }

}
