// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see GoogleApiClient). A pending result: await() waits for it,
// setResultCallback(callback) hands it to the callback later on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
