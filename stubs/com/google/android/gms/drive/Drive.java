// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.GoogleApiClient). The Drive API's entry: its
// API and scopes, which the client takes, and the DriveApi.
package com.google.android.gms.drive;

public final class Drive {
    public static final String API = "drive";
    public static final String SCOPE_FILE = "drive.file";
    public static final String SCOPE_APPFOLDER = "drive.appfolder";
    public static final DriveApi DriveApi = new DriveApi();
}
