// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.GoogleApiClient). A file's contents:
// getInputStream() reads what was opened, getOutputStream() takes what a new file is to hold,
// discard(client) discards them.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DriveContents {
    private final InputStream input;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    DriveContents(InputStream input) {
        this.input = input;
    }

    public InputStream getInputStream() {
        return input;
    }

    public ByteArrayOutputStream getOutputStream() {
        return output;
    }

    public void discard(GoogleApiClient client) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
        }
    }
}
