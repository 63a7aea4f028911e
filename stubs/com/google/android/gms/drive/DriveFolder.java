// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.GoogleApiClient). A DriveFolder, a folder
// under the Drive's folder: createFolder makes a folder in it, createFile writes a file into it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveFolder extends DriveResource {
    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveId child = childId(changeSet);
        File folder = new File(client.getRoot(), child.getResourceId());
        boolean made = folder.isDirectory() || folder.mkdirs();
        return new PendingResult<>(new DriveFolderResult(made, made ? child.asDriveFolder() : null));
    }

    public PendingResult<Status> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        try (FileOutputStream out = new FileOutputStream(new File(client.getRoot(), childId(changeSet).getResourceId()))) {
            contents.getOutputStream().writeTo(out);
            return new PendingResult<>(new Status(true));
        } catch (IOException ex) {
            return new PendingResult<>(new Status(false));
        }
    }

    private DriveId childId(MetadataChangeSet changeSet) {
        String parent = getDriveId().getResourceId();
        return new DriveId(parent.isEmpty() ? changeSet.title : parent + "/" + changeSet.title);
    }

    /** A folder creation's result. */
    public static class DriveFolderResult extends Status {
        private final DriveFolder folder;

        DriveFolderResult(boolean success, DriveFolder folder) {
            super(success);
            this.folder = folder;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
