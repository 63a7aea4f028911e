// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). The Drive API's entry: its API and scopes,
// which the client takes, and h, the DriveApi.
package com.google.android.gms.drive;

public final class b {
    public static final String f = "drive";
    public static final String b = "drive.file";
    public static final String c = "drive.appfolder";
    public static final c h = new c();
}
