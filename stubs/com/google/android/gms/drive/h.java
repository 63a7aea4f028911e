// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). A DriveResource: a() is its DriveId,
// b(client) gives its metadata.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;

import java.io.File;

public class h {
    private final DriveId driveId;

    h(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId a() {
        return driveId;
    }

    public PendingResult<a_2> b(g client) {
        File file = file(client);
        return new PendingResult<>(new a_2(file.exists(), new Metadata(file.getName())));
    }

    File file(g client) {
        return new File(client.getRoot(), driveId.a());
    }

    /** A metadata request's result. */
    public static class a_2 extends Status {
        private final Metadata metadata;

        a_2(boolean success, Metadata metadata) {
            super(success);
            this.metadata = metadata;
        }

        public Metadata b() {
            return metadata;
        }
    }
}
