// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see GoogleApiClient). A result's status: isSuccess() is
// whether it succeeded; a status is also a result in itself, and each result with more to give
// extends it.
package com.google.android.gms.common.api;

public class Status implements Result {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public boolean isSuccess() {
        return success;
    }
}
