// Stand-in for the exit-promotion library: it is handed the activity and listener, shows nothing
// and answers that no exit dialog is shown, so the app falls back to its own exit dialog.
package com.appdialogs.lib;

import android.app.Activity;
import android.content.Context;

public class ExitDialogState {
    public static void show(Activity activity, OnDialogButtonClickListener listener) {
    }

    public static boolean isShown(Context context) {
        return false;
    }
}
