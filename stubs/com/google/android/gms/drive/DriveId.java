// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). A resource's id: its resource form a() is
// its path under the Drive's folder, its encoded form f() that path behind "DriveId:", which
// b(encoded) reads back; c() and d() give the file or folder it names.
package com.google.android.gms.drive;

public class DriveId {
    private static final String PREFIX = "DriveId:";
    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId b(String encoded) {
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String a() {
        return resourceId;
    }

    public String f() {
        return PREFIX + resourceId;
    }

    public e c() {
        return new e(this);
    }

    public f d() {
        return new f(this);
    }
}
