/*
 * Posts a tap-to-open notification that launches MainActivity with its parent back stack. Both
 * overloads create the notification channel on Android O and later, use a time-based notification
 * id, and dismiss the notification when tapped. The second overload also passes a geofence uid to
 * MainActivity.
 */
package tw.com.lordelia.smartdoorlock.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.util.Pair;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.activities.MainActivity;

public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void sendNotification(@NonNull Context context, @NonNull Pair<String, String> message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh id per call makes each notification appear alongside earlier ones instead of
        // replacing them, unless two calls fall on the same millisecond.
        int id = Constants.getId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);
            // Calling this again for an existing channel id does not reset the channel's
            // importance, so it can run on every send.
            notificationManager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent resultIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds the parent activities declared for MainActivity in the manifest, so
        // Back from the opened screen follows that chain.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 makes every notification from this overload share one PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes with the latest intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.app_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.app_icon))
                .setContentTitle(message.first)
                .setContentText(message.second)
                .setContentIntent(resultPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL_ID);
        }
        // Tapping the notification removes it.
        builder.setAutoCancel(true);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Same as the first overload, except MainActivity is started with the geofence uid as an int
     * extra.
     */
    public static void sendNotification(@NonNull Context context, @NonNull Pair<String, String> message, int geofenceUid) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = Constants.getId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);
            notificationManager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent resultIntent = new Intent(context, MainActivity.class);
        // MainActivity receives the uid under the key GeoFenceUid.
        resultIntent.putExtra("GeoFenceUid", geofenceUid);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The notification id is the request code, so a later notification, which uses request
        // code 0 or its own id, does not replace this one's GeoFenceUid.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.app_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.app_icon))
                .setContentTitle(message.first)
                .setContentText(message.second)
                .setContentIntent(resultPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL_ID);
        }
        builder.setAutoCancel(true);

        // The same time-based id serves as both the notification id and the PendingIntent request
        // code.
        notificationManager.notify(id, builder.build());
    }
}
