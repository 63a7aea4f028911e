// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). The DriveApi: a(client, resource id) looks
// a resource up, b(client) gives the root folder, newDriveContents gives new contents to write.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;

import java.io.File;

public class c {
    public PendingResult<b> a(g client, String resourceId) {
        boolean found = resourceId != null && new File(client.getRoot(), resourceId).exists();
        return new PendingResult<>(new b(found, found ? new DriveId(resourceId) : null));
    }

    public f b(g client) {
        return new DriveId("").d();
    }

    public PendingResult<a_2> newDriveContents(g client) {
        return new PendingResult<>(new a_2(true, new d(null)));
    }

    /** A DriveId lookup's result. */
    public static class b extends Status {
        private final DriveId driveId;

        b(boolean success, DriveId driveId) {
            super(success);
            this.driveId = driveId;
        }

        public DriveId b() {
            return driveId;
        }
    }

    /** An open or new file contents' result. */
    public static class a_2 extends Status {
        private final d contents;

        a_2(boolean success, d contents) {
            super(success);
            this.contents = contents;
        }

        public d c() {
            return contents;
        }
    }
}
