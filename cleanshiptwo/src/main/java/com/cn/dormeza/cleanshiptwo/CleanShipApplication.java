package com.cn.dormeza.cleanshiptwo;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;

import com.cn.dormeza.cleanshiptwo.util.NotificationUtils;
import com.cn.dormeza.cleanshiptwo.util.ToastReceiver;
import com.company.NetSDK.NET_DEVICEINFO_Ex;

/**
 * Holds the camera login handle (-1 while none is held) and the device info of that login, and
 * sets up the toast receiver and the notification channels for the whole app.
 */
public class CleanShipApplication extends Application {
    private volatile long loginHandle = -1;
    private volatile NET_DEVICEINFO_Ex deviceInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ToastReceiver.ACTION_MAKE_TOAST);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(new ToastReceiver(), filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(new ToastReceiver(), filter);
        NotificationUtils.setChannel(this);
    }

    public long getLoginHandle() {
        return loginHandle;
    }

    public void setLoginHandle(long loginHandle) {
        this.loginHandle = loginHandle;
    }

    public NET_DEVICEINFO_Ex getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(NET_DEVICEINFO_Ex deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
