// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see g). A result's callback.
package com.google.android.gms.common.api;

public interface n<R extends m> {
    void b(R result);
}
