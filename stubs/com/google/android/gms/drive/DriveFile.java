// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.GoogleApiClient). A DriveFile:
// open(client, mode, listener) opens its contents for reading.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.FileInputStream;
import java.io.IOException;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object listener) {
        try {
            return new PendingResult<>(new DriveApi.DriveContentsResult(true, new DriveContents(new FileInputStream(file(client)))));
        } catch (IOException ex) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(false, null));
        }
    }
}
