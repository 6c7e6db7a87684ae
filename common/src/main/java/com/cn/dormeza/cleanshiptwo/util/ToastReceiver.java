/*
 * Shows Toasty-styled toasts through a broadcast round trip: makeText sends an intent carrying a
 * type code and a message, and onReceive maps that code to one Toasty style and shows it briefly.
 * No toast appears unless an instance is registered for ACTION_MAKE_TOAST.
 */
package com.cn.dormeza.cleanshiptwo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/**
 * 广播执行Toast动作
 */
public class ToastReceiver extends BroadcastReceiver {
    public static final String ACTION_MAKE_TOAST = "com.cn.dormeza.cleanship.ACTION_MAKE_TOAST";

    /**
     * Toasty提示类型
     */
    public static final int TOASTY_INFO = 0,
            TOASTY_WARNING = 1,
            TOASTY_ERROR = 2,
            TOASTY_SUCCESS = 3,
            TOASTY_NORMAL = 4;

    /**
     * The extras "type" and "msg" are the keys onReceive reads back, so renaming either breaks
     * delivery silently.
     */
    public static void makeText(Context context, int type, String msg) {
        context.sendBroadcast(new Intent(ACTION_MAKE_TOAST).putExtra("type", type).putExtra("msg", msg));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ACTION_MAKE_TOAST)) {
            // A missing type extra defaults to 0, which is TOASTY_INFO. A code outside 0 to 4,
            // such as 7, matches no case and shows nothing.
            switch (intent.getIntExtra("type", 0)) {
                case TOASTY_SUCCESS:
                    Toasty.success(context, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
                    break;

                case TOASTY_ERROR:
                    Toasty.error(context, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
                    break;

                case TOASTY_INFO:
                    Toasty.info(context, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
                    break;
                case TOASTY_NORMAL:
                    Toasty.normal(context, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
                    break;

                case TOASTY_WARNING:
                    Toasty.warning(context, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }
}
