// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see api.GoogleApiClient). A failed connection's result.
package com.google.android.gms.common;

public class ConnectionResult {
}
