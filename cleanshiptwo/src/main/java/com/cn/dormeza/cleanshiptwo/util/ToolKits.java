package com.cn.dormeza.cleanshiptwo.util;

import android.content.Context;
import android.widget.Toast;

public class ToolKits {

    /** Shows the text to the user as a toast. */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
