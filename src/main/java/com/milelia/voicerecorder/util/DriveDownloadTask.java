/*
 * Downloads one Drive file, given by its DriveId, into the app's record directory under a
 * time-stamped name, then reports the outcome to an optional listener. DriveTask connects the
 * client and calls runTask on the background thread, and runTask hands its first parameter to
 * downloadFile. The Boolean result then reaches onPostExecute on the UI thread and is passed on to
 * notifyListener. Only titles ending in .3gpp, .mp3, .m4a or .wav are fetched; any other file is
 * reported as skipped.
 */
package com.milelia.voicerecorder.util;

import android.content.Context;

import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DriveDownloadTask extends DriveTask {
    private static final String LOG_TAG = "DriveDownload";
    public static final int BUFFER_SIZE = 5 * 1024;

    private Context context;
    private String localPath;
    private DownloadListener listener = null;
    /**
     * Set to false only when the file type is rejected. notifyListener checks it before the
     * result, so a rejection is reported through onSkipped rather than as a failure.
     */
    private boolean success = true;
    public DriveDownloadTask(Context context) {
        super(context);
        this.context = context;
        // This is the base directory; downloadFile appends the new file name to this field in
        // place.
        localPath = AppUtils.getRecordDirectory(context);
    }

    @Override
    protected Object runTask(Object[] params) {
        return downloadFile((DriveId) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        notifyListener((Boolean) o);
    }

    /**
     * Returns null when the metadata or contents cannot be fetched, false when the type is
     * rejected or the copy throws, and true once the whole stream has been written.
     */
    protected Boolean downloadFile(DriveId... driveId) {
        DriveFile file = driveId[0].asDriveFile();
        // await blocks, so this call depends on running on DriveTask's background thread with a
        // connected client.
        DriveResource.MetadataResult metadataResult = file.getMetadata(getClient()).await();
        if (!metadataResult.getStatus().isSuccess()) {
            AppLog.info(LOG_TAG, "Cannot find file. Are you authorized to view this file?");
            return null;
        }

        String remotePath = metadataResult.getMetadata().getTitle();

        AppLog.info(LOG_TAG, remotePath);
        if (remotePath.endsWith(".3gpp") || remotePath.endsWith(".mp3")
                || remotePath.endsWith(".m4a") || remotePath.endsWith(".wav")) {
            success = true;
        } else {
            success = false;
            return false;
        }

        DriveApi.DriveContentsResult contentsResult = file.open(getClient(),
                        DriveFile.MODE_READ_ONLY, null).await();
        if (!contentsResult.getStatus().isSuccess()) {
            AppLog.info(LOG_TAG, "Cannot find DriveId. Are you authorized to view this file?");
            return null;
        }
        DriveContents driveContents = contentsResult.getDriveContents();
        InputStream is = driveContents.getInputStream();
        FileOutputStream os = null;
        byte[] buff = new byte[BUFFER_SIZE];
        int read;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",
                        Locale.getDefault());
            // The name is "drive_", then the current local time as yyyy_MM_dd_HH_mm_ss, then the
            // remote extension including its dot, such as ".m4a".
            localPath += "/drive_"+formatter.format(new Date())+remotePath.substring(remotePath
                    .lastIndexOf("."));
            os = new FileOutputStream(localPath);
            // Copies in BUFFER_SIZE chunks until read returns -1 at end of stream.
            while (-1 != (read = is.read(buff))) {
                os.write(buff, 0, read);
            }
            // The contents were opened read-only, so they are discarded rather than committed,
            // both here and on IOException.
            driveContents.discard(getClient());
            return true;
        } catch (IOException e) {
            AppLog.info(LOG_TAG,e.toString());
            driveContents.discard(getClient());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Sends a rejected type to onSkipped and a Boolean to onFinished(true, result). A null result,
     * from a failed Drive lookup or a client that never connected, goes to onFinished(false,
     * null).
     */
    protected void notifyListener(Boolean success) {
        super.onPostExecute(success);
        if (!this.success) {
            if (listener != null) listener.onSkipped();
        } else if (success != null) {
            if (listener != null) listener.onFinished(true, success);
        } else {
            if (listener != null) listener.onFinished(false, null);
        }
    }

    public DriveDownloadTask setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public interface DownloadListener {
        void onFinished(boolean isFinished, Boolean result);
        void onSkipped();
    }
}
