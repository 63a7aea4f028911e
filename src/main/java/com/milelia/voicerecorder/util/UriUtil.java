package com.milelia.voicerecorder.util;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

public class UriUtil {
    /**
     * The file path of a folder chosen in the system's tree picker. Its document id is the volume
     * and the path on it, for example "primary:Music/Rec" or "1234-5678:Rec".
     */
    public static String getPath(Uri treeUri) {
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        File volume = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory()
                : new File("/storage", parts[0]);
        return parts.length > 1 && !parts[1].isEmpty()
                ? new File(volume, parts[1]).getPath() : volume.getPath();
    }
}
