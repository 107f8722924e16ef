/*
 * Posts status-bar notifications through NotificationManager, all with the same small icon. The
 * hidden variants post a text-less notification under id 0 only for vibration. The visible
 * variants show a titled message that opens the caller's PendingIntent and is removed when tapped.
 * The rush variants replace the default vibration with a fixed pattern and also play the app's raw
 * notify sound directly through a Ringtone, separately from the notification.
 */
package com.lanvavex.shoppingguide.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lanvavex.shoppingguide.R;

public class N {

    /**
     * Vibration only, with no text. Id 0 is shared with showHiddenRushNotify, so each call
     * replaces the previous one.
     */
    public static void showHiddenNotification(Context context) {
        NotificationManager manger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        mBuilder.setSmallIcon(R.drawable.group_operatorhelper);
        Notification notification = mBuilder.build();
        manger.notify(0, notification);
    }

    public static void showVisiableNotification(Context context, String content ,int id,PendingIntent pi) {
        NotificationManager manger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // DEFAULT_ALL requests the system's default sound, vibration and lights together.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setSmallIcon(R.drawable.group_operatorhelper);
        mBuilder.setContentTitle("E店主");
        mBuilder.setContentText(content);
        mBuilder.setContentIntent(pi);
        mBuilder.setAutoCancel(true);
        // Posting again with the same id replaces the earlier notification instead of adding
        // another.
        manger.notify(id, mBuilder.build());
    }

    public static void showVisiableRushNotify(Context context,String content,int id ,PendingIntent pi) {
        NotificationManager manger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Android reads the pattern as delay, vibrate, pause in milliseconds: wait 500, vibrate
        // 500, then 500 off.
        long[] pattern = {500, 500, 500};
        mBuilder.setVibrate(pattern);
        mBuilder.setSmallIcon(R.drawable.group_operatorhelper);
        mBuilder.setContentTitle("E店主");
        mBuilder.setContentText(content);
        mBuilder.setContentIntent(pi);
        mBuilder.setAutoCancel(true);
        manger.notify(id, mBuilder.build());
        Uri notification;
        notification = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        r.play();
    }

    public static void showHiddenRushNotify(Context context) {
        NotificationManager manger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        long[] pattern = {500, 500, 500};
        mBuilder.setVibrate(pattern);
        mBuilder.setSmallIcon(R.drawable.group_operatorhelper);
        Notification notification = mBuilder.build();
        manger.notify(0, notification);
        Uri notificationsound;
        notificationsound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
        Ringtone r = RingtoneManager.getRingtone(context, notificationsound);
        r.play();
    }
}
