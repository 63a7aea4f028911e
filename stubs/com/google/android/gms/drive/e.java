// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). A DriveFile: a(client, mode, listener)
// opens its contents for reading.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.g;

import java.io.FileInputStream;
import java.io.IOException;

public class e extends h {
    e(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<c.a_2> a(g client, int mode, Object listener) {
        try {
            return new PendingResult<>(new c.a_2(true, new d(new FileInputStream(file(client)))));
        } catch (IOException ex) {
            return new PendingResult<>(new c.a_2(false, null));
        }
    }
}
