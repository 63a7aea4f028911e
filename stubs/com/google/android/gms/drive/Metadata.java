// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). A resource's metadata: u() is its title.
package com.google.android.gms.drive;

public class Metadata {
    private final String title;

    Metadata(String title) {
        this.title = title;
    }

    public String u() {
        return title;
    }
}
