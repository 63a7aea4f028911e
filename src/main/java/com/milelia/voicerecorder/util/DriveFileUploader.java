/*
 * Uploads local files to a Drive folder as a DriveTask. runTask goes through the paths in order,
 * copies each file into new Drive contents with the blocking await form of each call, and creates
 * a file named after the local file in the folder. onPostExecute hands a single yes or no to the
 * optional listener. Files created before a failure stay in the folder.
 */
package com.milelia.voicerecorder.util;

import android.content.Context;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes each named file into the given Drive folder under its own name, then reports whether all
 * of them landed.
 */
public class DriveFileUploader extends DriveTask<Void, Void, Boolean> {
    private final DriveFolder folder;
    private final String[] paths;
    /**
     * Optional and set by chaining setListener; with none set, the result is dropped.
     */
    private UploadListener listener;

    public interface UploadListener {
        void onFinished(boolean result);
    }

    public DriveFileUploader(Context context, DriveFolder folder, String[] paths) {
        super(context);
        this.folder = folder;
        this.paths = paths;
    }

    public DriveFileUploader setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Stops at the first file that cannot be read or written and returns false.
     */
    @Override
    protected Boolean runTask(Void... params) {
        for (String path : paths) {
            File file = new File(path);
            // Blocks until the contents exist; a failed request ends the whole batch with false.
            DriveApi.DriveContentsResult contentsResult = Drive.DriveApi.newDriveContents(getClient()).await();
            if (!contentsResult.getStatus().isSuccess()) {
                return false;
            }
            // Only the input stream is closed here; the Drive output stream belongs to the
            // contents handed to createFile below.
            try (InputStream in = new FileInputStream(file)) {
                OutputStream out = contentsResult.getDriveContents().getOutputStream();
                // Uses the buffer size defined by DriveDownloadTask.
                byte[] buffer = new byte[DriveDownloadTask.BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                AppLog.info(e.toString());
                return false;
            }
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(file.getName()).build();
            // The file is created from the filled contents; a failure ends the batch with false.
            if (!folder.createFile(getClient(), changeSet, contentsResult.getDriveContents()).await().isSuccess()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null result, when the client could not connect, counts as a failure.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            // Null becomes false, so the listener always gets a plain boolean.
            listener.onFinished(result != null && result);
        }
    }
}
