// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see g). The client. Its Drive is the folder that
// the system property drive.folder names, else the folder "drive" in the app's files folder.
// Connecting makes that folder and, a moment later as a real connection would, calls the
// connection callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class g {
    private static final long CONNECTION_MS = 100;
    private final File root;
    private final List<b> connectionCallbacks = new ArrayList<>();
    private final List<c> failedListeners = new ArrayList<>();
    private volatile boolean connected;

    public interface b {
        void a(Bundle bundle);

        void a(int cause);
    }

    public interface c {
        void a(ConnectionResult result);
    }

    public static class a_2 {
        private final g client;

        public a_2(Context context) {
            String folder = System.getProperty("drive.folder");
            client = new g(folder != null ? new File(folder) : new File(context.getFilesDir(), "drive"));
        }

        public a_2 a(String apiOrScope) {
            return this;
        }

        public a_2 a(b callbacks) {
            client.a(callbacks);
            return this;
        }

        public a_2 a(c listener) {
            client.a(listener);
            return this;
        }

        public g c() {
            return client;
        }
    }

    private g(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    public void a(b callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void a(c listener) {
        failedListeners.add(listener);
    }

    public void e() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                connected = root.isDirectory() || root.mkdirs();
                if (connected) {
                    for (b callbacks : connectionCallbacks) {
                        callbacks.a((Bundle) null);
                    }
                } else {
                    for (c listener : failedListeners) {
                        listener.a(new ConnectionResult());
                    }
                }
            }
        }, CONNECTION_MS);
    }

    public boolean j() {
        return connected;
    }

    public void g() {
        connected = false;
    }
}
