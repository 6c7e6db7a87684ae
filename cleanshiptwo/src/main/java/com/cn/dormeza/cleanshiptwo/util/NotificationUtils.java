/*
 * Posts and clears the app's notifications about ship faults and low battery. On Android 8.0 and
 * later, setChannel must run first, because the builders below name channels "1" and "2", which it
 * creates; CleanShipApplication calls it in onCreate. notifyErr turns a fault code into an
 * ERR_NAME text and posts it under an id built from the ship id and that text. cancelErr with a
 * ship id and code rebuilds the same id to remove it, so ERR_NAME's order and texts tie the two
 * methods together. Low-battery notices use a separate id scheme and go away only through
 * cancelAll or a tap.
 */
package com.cn.dormeza.cleanshiptwo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cn.dormeza.cleanshiptwo.R;

/**
 * 通知工具类
 */
public class NotificationUtils {
    /**
     * 预定义异常
     */
    private static final String[] ERR_NAME = {
            "电机1掉线",    //0
            "电机2掉线",    //1
            "电量检测模块掉线", //2
            "IMU掉线",     //3
            "GPS掉线",     //4
            "电机损坏",     //5
            "垃圾过多",     //6
            "温度检测模块掉线", //7
            "温度过高",     //8
            "过流",        //9
            "遥控器接收机出错",  //10
    };

    /**
     * 设置渠道(Android 8.0+)
     *
     * @param context context
     */
    public static void setChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 (O), so older versions skip this block and the builders
        // below use the constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //设置渠道
            notificationManager.createNotificationChannel(new NotificationChannel("1", "错误", NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel("2", "警告", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("3", "通知", NotificationManager.IMPORTANCE_LOW));

        }
    }

    /**
     * 自动清除异常通知
     *
     * @param context context
     * @param shipId  船的设备ID
     * @param errCode 异常的代码
     */
    public static void cancelErr(Context context, int shipId, int errCode) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Same formula as notifyErr, so the id matches the posted notice: shipId 5 and code 0
            // give 53 times the hash of ERR_NAME[0], and int overflow wraps the same way in both
            // methods.
            int nId = String.valueOf(shipId).hashCode() * ERR_NAME[errCode].hashCode();
            notificationManager.cancel(nId);
        } catch (ArrayIndexOutOfBoundsException e) {
            //未知的异常代码，忽略
        }
    }

    /**
     * 清除所有通知
     *
     * @param context context
     */
    public static void cancelErr(Context context) {
        // cancelAll removes every notification this app has posted, including the FLAG_NO_CLEAR
        // fault notices and the low-battery notices.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static void notifyErr(Context context, int shipId, String shipName, int code) {
        // Codes above 10 fall past ERR_NAME's last index, so nothing is posted for them.
        if (code > 10) {
            //不发送通知
        } else {
            String msg = ERR_NAME[code];

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channel "1" is the high-importance channel created in setChannel.
                builder = new NotificationCompat.Builder(context, "1");
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            //如果是GPS 掉线的报错 就暂时先不提示了
            if (!msg.equals("GPS掉线")) {
                // With auto-cancel off and FLAG_NO_CLEAR set, the notice survives a tap and the
                // user's clear-all, so it stays until cancelErr removes it. Code 4 (GPS) is never
                // posted, so cancelling it finds nothing.
                Notification notification = builder.setContentTitle(shipName).
                        setContentText("错误：" + msg).setAutoCancel(false).
                                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification).build();
                //不轻易被清掉
                notification.flags |= Notification.FLAG_NO_CLEAR;

                //设备ID乘错误类型的哈希
                int nId = String.valueOf(shipId).hashCode() * msg.hashCode();
                // Posting again with the same id replaces the earlier notice, so a repeated fault
                // on one ship shows only once.
                notificationManager.notify(nId, notification);
            }
        }
    }

    /**
     * 低电量通知
     *
     * @param context  context
     * @param shipId   设备ID
     * @param shipName 船的名字
     * @param bat      电量百分比
     */
    public static void notifyLowPd(Context context, int shipId, String shipName, int bat) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Levels of 10% and below go to the high-importance channel "1" and higher ones to
            // channel "2": bat 10 gives "1", bat 11 gives "2".
            builder = new NotificationCompat.Builder(context, bat <= 10 ? "1" : "2");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Unlike the fault notices, these are removed when tapped.
        Notification notification = builder.setContentTitle(shipName).setContentText("低电量：" + bat + "%").
                setAutoCancel(true).
                setColor(context.getResources().getColor(R.color.themeColor)).setColorized(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.notification).build();
        // The id adds the level to 101 times the shipId's hash, so each ship and percentage gets
        // its own notification. Example: shipId 5 gives "5".hashCode() = 53, and bat 8 gives id
        // 5361. cancelErr(context, …) never matches these ids.
        notificationManager.notify(String.valueOf(shipId).hashCode() * 101 + bat, notification);
    }
}
