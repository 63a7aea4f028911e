// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). A MetadataChangeSet, built with
// n.a_2().d(title).a(): the title of a folder or file to make.
package com.google.android.gms.drive;

public class n {
    final String title;

    n(String title) {
        this.title = title;
    }

    public static class a_2 {
        private String title;

        public a_2 d(String title) {
            this.title = title;
            return this;
        }

        public n a() {
            return new n(title);
        }
    }
}
