package com.milelia.voicerecorder.view;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialogs {
    /**
     * Shows a spinning dialog with the message that the caller dismisses.
     */
    public static ProgressDialog show(Context context, String message) {
        return ProgressDialog.show(context, null, message, true, false);
    }
}
