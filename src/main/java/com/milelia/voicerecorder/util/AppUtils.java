package com.milelia.voicerecorder.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.appdialogs.lib.ExitDialogState;
import com.appdialogs.lib.OnDialogButtonClickListener;
import com.bestaudio.recorder.voicerecorder.R;

import java.io.File;
import java.util.Locale;

public class AppUtils {
    private static final String PREFS_NAME = "voice_recorder";

    /**
     * The app's own preferences, apart from the default preferences where the tree URI is kept.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The folder recordings go to: the chosen store path, else VoiceRecorder on external storage.
     * It is made when missing.
     */
    public static String getRecordDirectory(Context context) {
        String path = getPreferences(context).getString("com.bsoft.keys.PREF_STORE_PATH", null);
        File dir = path != null ? new File(path)
                : new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return formatTime(millis);
    }

    /**
     * "mm:ss", minutes not wrapped at the hour.
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Whole KB below one MB, MB with two decimals from there.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        }
        return String.format(Locale.US, "%.2f MB", bytes / (1024f * 1024f));
    }

    /**
     * The player's seek bar position, 0 to 100.
     */
    public static int getProgressPercentage(long current, long total) {
        return total <= 0 ? 0 : (int) (current * 100 / total);
    }

    /**
     * The seek bar's 0 to 100 back to milliseconds of a track that long.
     */
    public static int progressToPosition(int progress, int total) {
        return (int) ((long) progress * total / 100);
    }

    public static void showMessageDialog(Context context, int titleRes, String message) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Hands the activity and listener to the exit-promotion library, which says with
     * ExitDialogState.isShown whether it showed its dialog.
     */
    public static void showExitDialog(Activity activity, OnDialogButtonClickListener listener) {
        ExitDialogState.show(activity, listener);
    }
}
