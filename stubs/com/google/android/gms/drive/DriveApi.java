// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.GoogleApiClient). The DriveApi: fetchDriveId
// looks a resource up, getRootFolder gives the root folder, newDriveContents gives new contents
// to write.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        boolean found = resourceId != null && new File(client.getRoot(), resourceId).exists();
        return new PendingResult<>(new DriveIdResult(found, found ? new DriveId(resourceId) : null));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveId("").asDriveFolder();
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(true, new DriveContents(null)));
    }

    /** A DriveId lookup's result. */
    public static class DriveIdResult extends Status {
        private final DriveId driveId;

        DriveIdResult(boolean success, DriveId driveId) {
            super(success);
            this.driveId = driveId;
        }

        public DriveId getDriveId() {
            return driveId;
        }
    }

    /** An open or new file contents' result. */
    public static class DriveContentsResult extends Status {
        private final DriveContents contents;

        DriveContentsResult(boolean success, DriveContents contents) {
            super(success);
            this.contents = contents;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
