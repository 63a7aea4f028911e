/*
 * Shows a toast from a string or a string resource id, for the duration the caller passes, such as
 * Toast.LENGTH_SHORT.
 */
package com.milelia.voicerecorder.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Context context, String message, int length) {
        Toast.makeText(context, message, length).show();
    }

    public static void showToast(Context context, int messageRes, int length) {
        Toast.makeText(context, messageRes, length).show();
    }
}
