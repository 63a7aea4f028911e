// Stand-in for the Google Play services Drive API, which cannot be had here; it keeps the Drive's
// files in a folder on this machine (see common.api.g). A file's contents: d() reads what was
// opened, getOutputStream() takes what a new file is to hold, b(client) discards them.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class d {
    private final InputStream input;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    d(InputStream input) {
        this.input = input;
    }

    public InputStream d() {
        return input;
    }

    public ByteArrayOutputStream getOutputStream() {
        return output;
    }

    public void b(g client) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
        }
    }
}
