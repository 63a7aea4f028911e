// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see GoogleApiClient). A result's callback.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
