// Stand-in for the ads network's check on its crash report service: the stand-in service never
// stays running, so it is always reported as not running.
package com.aes.aesadsnetwork.core;

import android.content.Context;

public class ServiceStatus {
    public static boolean isRunning(Context context) {
        return false;
    }
}
