/*
 * Static wrappers over android.util.Log. logError goes to Log.e, info to Log.i, and log and debug
 * both go to Log.d; each uses the VoiceRecorder tag unless a tag is passed.
 */
package com.milelia.voicerecorder.util;

import android.util.Log;

/**
 * The app's log, over android.util.Log, under one tag unless a call names its own.
 */
public class AppLog {
    private static final String TAG = "VoiceRecorder";

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String message) {
        info(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
