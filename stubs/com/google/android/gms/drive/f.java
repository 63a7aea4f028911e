// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). A DriveFolder, a folder under the Drive's
// folder: a(client, change set) makes a folder in it, createFile writes a file into it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class f extends h {
    f(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<b> a(g client, n changeSet) {
        DriveId child = childId(changeSet);
        File folder = new File(client.getRoot(), child.a());
        boolean made = folder.isDirectory() || folder.mkdirs();
        return new PendingResult<>(new b(made, made ? child.d() : null));
    }

    public PendingResult<Status> createFile(g client, n changeSet, d contents) {
        try (FileOutputStream out = new FileOutputStream(new File(client.getRoot(), childId(changeSet).a()))) {
            contents.getOutputStream().writeTo(out);
            return new PendingResult<>(new Status(true));
        } catch (IOException ex) {
            return new PendingResult<>(new Status(false));
        }
    }

    private DriveId childId(n changeSet) {
        String parent = a().a();
        return new DriveId(parent.isEmpty() ? changeSet.title : parent + "/" + changeSet.title);
    }

    /** A folder creation's result. */
    public static class b extends Status {
        private final f folder;

        b(boolean success, f folder) {
            super(success);
            this.folder = folder;
        }

        public f b() {
            return folder;
        }
    }
}
