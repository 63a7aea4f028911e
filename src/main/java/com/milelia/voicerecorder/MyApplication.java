/*
 * Keeps a static reference to the application, writes default preferences on first launch,
 * initializes the ads library and starts a crash-report service when ServiceStatus reports it is
 * not running. Other classes reach the stored document-tree URI and the application context
 * through its static methods, which depend on onCreate having set the instance.
 */
package com.milelia.voicerecorder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.aes.aesadsnetwork.core.AdsInitializer;
import com.aes.aesadsnetwork.core.ServiceStatus;
import com.aes.aesadsnetwork.services.CrashReportService;
import com.milelia.voicerecorder.util.AppLog;
import com.milelia.voicerecorder.util.AppUtils;

import java.util.Locale;

public class MyApplication extends Application {
    /**
     * Set once in onCreate and null before that.
     */
    private static MyApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();

        if (instance == null) {
            instance = this;
        }

        SharedPreferences prefs = AppUtils.getPreferences(this);

        // FIRST_LAUNCH defaults to true, so the defaults are written once and the flag is then
        // stored as false; apply writes them asynchronously.
        if (prefs.getBoolean("com.bsoft.keys.FIRST_LAUNCH", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.bsoft.keys.LANG", Locale.getDefault().getLanguage());
            editor.putInt("com.bsoft.keys.PREF_LIMITED_TIME", 0);
            editor.putInt("com.bsoft.keys.PREF_FORMAT", 0);
            editor.putInt("com.bsoft.keys.PREF_SORT", 2);
            editor.putInt("com.bsoft.keys.PREF_SORT_ORDER", 1);
            editor.putBoolean("com.bsoft.keys.FIRST_LAUNCH", false);
            editor.apply();
        }

        AdsInitializer.init(getApplicationContext());
        boolean running = ServiceStatus.isRunning(getApplicationContext());

        if (!running) {
            startService(new Intent(this, CrashReportService.class));
        }
    }

    public static String getTreeUri() {
        AppLog.log("getTreeUri " + instance);
        // Returns null when uri_tree is not stored; MainActivity then falls back to a plain file.
        return PreferenceManager.getDefaultSharedPreferences(instance).getString("uri_tree", null);
    }

    public static Context getAppContext() {
        return instance;
    }


}
