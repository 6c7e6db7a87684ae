/*
 * Posts and removes Android status-bar notifications about ship faults and low battery. setChannel
 * creates the channels that the notify methods name on Android O and later. notifyErr and
 * notifyLinuxErr turn an error index into a display name, then look that name up in ERROR and
 * JINGAO to pick the wording and channel. Fault notifications use an id built from the ship id and
 * the error name, so cancelErr can later remove that exact notification.
 */
package com.cn.dormeza.cleanshipone.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cn.dormeza.cleanshipone.R;

public class NotificationUtils {
    /**
     * notifyErr and cancelErr index this by error code; the name found here is also the key for
     * the id hash and for the ERROR and JINGAO lookups.
     */
    private static final String[] ERR_NAME = {"驱动1掉线", "驱动2掉线", "电量检测模块掉线", "IMU掉线","","电机异常","雷达过流","温湿度检测模块掉线","电子仓超温","电池超温","电池过流","单向门过流","电子仓过流","偏航","网络错误","卡位","雷达错误","","摄像头错误","gps错误"};
    private static final String[] LINUX_ERR_NAME={"偏航","网络错误","卡位","雷达错误","","摄像头错误","gps错误"};
    /**
     * Names posted as errors on channel "1"; none of them is also in JINGAO, so one call posts at
     * most one notification.
     */
    private static final String[] ERROR = {"电池过流","电子仓过流","驱动1掉线","驱动2掉线","电机异常","IMU掉线","雷达过流","gps错误","网络错误","卡位"};
    /**
     * Names posted as warnings on channel "2"; a name found in neither list posts nothing.
     */
    private static final String[] JINGAO = {"单向门过流","偏航","雷达错误","电池超温","电子仓超温","摄像头错误","温湿度检测模块掉线","电量检测模块掉线"};


    /**
     * Call before notifying on Android O and later, or notifications on these ids have no channel;
     * calling again with the same ids adds no duplicates.
     */
    public static void setChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel errChannel = new NotificationChannel("1", "错误", NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel jingaoChannel = new NotificationChannel("2", "警告", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel groundChannel = new NotificationChannel("3", "通知", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(errChannel);
            notificationManager.createNotificationChannel(jingaoChannel);
            notificationManager.createNotificationChannel(groundChannel);
        }
    }

    /**
     * Rebuilds the id notifyErr used for this ship and error, so passing the same id and err
     * removes exactly that notification.
     */
    public static void cancelErr(Context context, int id, int err) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // Notification id is derived from the ship id and the error name
            int notification_id = (String.valueOf(id).hashCode()) * (ERR_NAME[err].hashCode());
            notificationManager.cancel(notification_id);

        }catch (ArrayIndexOutOfBoundsException e) {

        }
    }

    /**
     * cancelAll also removes the low-battery notifications, which the per-error overload cannot
     * reach.
     */
    public static void cancelErr(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

    }

    /**
     * err must be a valid ERR_NAME index; the array read throws before anything is posted.
     */
    public static void notifyErr(Context context, int id, String name, int err) {
        String error = ERR_NAME[err];
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "1");
        } else {
            // Before Android O there are no channels, so the builder is made without one.
            builder = new NotificationCompat.Builder(context);
        }

        // Because the names are unique and the lists share none, at most one branch below fires.
        for (int i=0; i<ERROR.length; i++) {
            if (error.equals(ERROR[i])) {
                notification = builder.setContentTitle(name).setContentText("错误：" + error).setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification)
                        .build();
                // FLAG_NO_CLEAR keeps the notification when the user clears all, while auto-cancel
                // still removes it on tap.
                notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
                // The product of the two string hashes may overflow int and wrap, which is
                // harmless because only equality with cancelErr's id matters.
                int notification_id = (String.valueOf(id).hashCode()) * (ERR_NAME[err].hashCode());
                notificationManager.notify(notification_id, notification);
            }
        }

        for (int i=0; i<JINGAO.length; i++) {
            if (error.equals(JINGAO[i])) {
                // The builder was made with channel "1", so the channel is switched to "2" for
                // warnings.
                notification = builder.setChannelId("2").setContentTitle(name).setContentText("警告：" + error).setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification)
                        .build();
                notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
                int notification_id = (String.valueOf(id).hashCode()) * (ERR_NAME[err].hashCode());
                notificationManager.notify(notification_id, notification);
            }
        }
    }
    /**
     * LINUX_ERR_NAME[k] equals ERR_NAME[k + 13], so index 2 (卡位) hashes to the same id as
     * notifyErr index 15, and cancelErr(context, id, 15) removes it.
     */
    public static void notifyLinuxErr(Context context, int id, String name, int err) {
        // err indexes LINUX_ERR_NAME, so 0 means 偏航, unlike in notifyErr.
        String error = LINUX_ERR_NAME[err];
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "1");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        for (int i=0; i<ERROR.length; i++) {
            if (error.equals(ERROR[i])) {
                notification = builder.setContentTitle(name).setContentText("错误：" + error).setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification)
                        .build();
                notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
                // Hashing the name rather than the index keeps this id equal to the one notifyErr
                // gives the same fault.
                int notification_id = (String.valueOf(id).hashCode()) * (LINUX_ERR_NAME[err].hashCode());
                notificationManager.notify(notification_id, notification);
            }
        }

        for (int i=0; i<JINGAO.length; i++) {
            if (error.equals(JINGAO[i])) {
                notification = builder.setChannelId("2").setContentTitle(name).setContentText("警告：" + error).setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification)
                        .build();
                notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
                int notification_id = (String.valueOf(id).hashCode()) * (LINUX_ERR_NAME[err].hashCode());
                notificationManager.notify(notification_id, notification);
            }
        }
    }

    /**
     * Builds the notification directly, without name lists; bat is shown as a percentage.
     */
    public static void notifyLowPd(Context context, int id, String name, int bat) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        Notification notification;
        String channelId;
        // A level of 10 or below goes to the high-importance channel "1", so bat 8 uses "1" and
        // bat 25 uses "2".
        if (bat <= 10) {
            channelId="1";
        }else {
            channelId="2";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // No FLAG_NO_CLEAR is set here, so unlike fault notifications this one goes away when the
        // user clears all.
        notification = builder.setContentTitle(name).setContentText("低电量：" + bat + "%").setAutoCancel(true)
                .setColor(context.getResources().getColor(R.color.themeColor))
                .setColorized(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.notification)
                .build();


        // Adding bat to 101 times the id's hash makes each ship's battery level its own
        // notification; cancelErr(context, id, err) cannot remove these, only cancelAll can.
        notificationManager.notify((String.valueOf(id).hashCode()) * 101 + bat, notification);
    }
}
