// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.GoogleApiClient). A DriveResource:
// getDriveId() is its DriveId, getMetadata(client) gives its metadata.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveResource {
    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        File file = file(client);
        return new PendingResult<>(new MetadataResult(file.exists(), new Metadata(file.getName())));
    }

    File file(GoogleApiClient client) {
        return new File(client.getRoot(), driveId.getResourceId());
    }

    /** A metadata request's result. */
    public static class MetadataResult extends Status {
        private final Metadata metadata;

        MetadataResult(boolean success, Metadata metadata) {
            super(success);
            this.metadata = metadata;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
