/*
 * Uploads local files, whose paths arrive in the start intent, into a Drive folder named after the
 * app, from a foreground service. onCreate connects the client, and onConnected looks up the
 * folder's resource ID saved in preferences. If the lookup succeeds, uploadFiles decodes the saved
 * encoded DriveId and runs DriveFileUploader on the thread pool. Otherwise a folder is created in
 * the root, both of its ID forms are saved, and then the upload runs. showUploadResult reports the
 * batch outcome by toast, and by notification when MainActivity is not in the foreground, then
 * stops the service.
 */
package com.milelia.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.bestaudio.recorder.voicerecorder.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.util.AppLog;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.DriveFileUploader;
import com.milelia.voicerecorder.util.ToastUtil;

public class DriveUploadService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = DriveUploadService.class.getSimpleName();
    private GoogleApiClient apiClient;
    private SharedPreferences prefs;
    /**
     * Filled from each start intent, so a later start overwrites the paths of an earlier one.
     */
    private String[] filePaths = null;

    public DriveUploadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = AppUtils.getPreferences(this);

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        apiClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        filePaths = intent.getStringArrayExtra("com.bsoft.keys.LIST_FILE_PATH");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_uploading))
                .setContentIntent(pendingIntent)
                .build();

        // Ongoing notification id 112; the result notification uses a different id, 222.
        startForeground(112, notification);

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // RES_ID is written by saveFolderCallback; with none stored, the lookup fails and
        // folderCallback creates the folder.
        String resId = prefs.getString("com.bsoft.keys.DRIVE_FOLDER_RES_ID", null);
        Drive.DriveApi.fetchDriveId(getApiClient(), resId).setResultCallback(folderCallback);
    }


    private final ResultCallback<DriveApi.DriveIdResult> folderCallback =
            new ResultCallback<DriveApi.DriveIdResult>() {
                @Override
                public void onResult(DriveApi.DriveIdResult result) {
                    handleFolderResult(result);
                }

                public void handleFolderResult(DriveApi.DriveIdResult result) {

                    if (result.getStatus().isSuccess()) {
                        // An upload begins only once paths have been received from a start intent.
                        if (filePaths != null) {
                            uploadFiles();
                        }
                    } else {
                        // The new folder takes the app name as its title and is created under the
                        // Drive root.
                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(getString(R.string.app_name))
                                .build();
                        // create new folder
                        Drive.DriveApi.getRootFolder(getApiClient()).createFolder(getApiClient(), changeSet)
                                .setResultCallback(saveFolderCallback);
                    }
                }
            };

    private void uploadFiles() {

        // The folder is opened from the encoded DriveId string, not from the resource ID used in
        // onConnected. Without that string, no upload starts.
        String strDriveId = prefs.getString("com.bsoft.keys.DRIVE_FOLDER_ENCODE_ID", null);
        if (strDriveId != null) {
            // decodeFromString reverses the encodeToString value saved in saveFolderCallback.
            DriveId driveId = DriveId.decodeFromString(strDriveId);

            ToastUtil.showToast(getApplicationContext(), R.string.msg_start_upload_file, Toast.LENGTH_SHORT);

            // All paths go to one uploader, which reports a single boolean for the whole batch.
            DriveFileUploader uploader = new DriveFileUploader(this, driveId.asDriveFolder(), filePaths);
            uploader.setListener(new DriveFileUploader.UploadListener() {
                @Override
                public void onFinished(boolean result) {
                    showUploadResult(result);

                }
            });

            uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reached on every exit path (upload result, folder creation failure, connection failure) and
     * always ends the service.
     */
    private void showUploadResult(boolean result) {
        int resultMessage;

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The message is the same whether or not the activity is visible. Only the notification
        // depends on MainActivity.inForeground, and the toast is always shown.
        if (result) {
            if (MainActivity.inForeground) {
                resultMessage = R.string.upload_drive_success;
            } else {
                builder = builder.setContentText(getString(R.string.upload_drive_success));
                nm.notify(222, builder.build());
                resultMessage = R.string.upload_drive_success;
            }

        } else {
            if (!MainActivity.inForeground) {
                builder = builder.setContentText(getString(R.string.upload_drive_failed));
                nm.notify(222, builder.build());
            }
            resultMessage = R.string.upload_drive_failed;
        }

        ToastUtil.showToast(this, resultMessage, Toast.LENGTH_LONG);
        // stopForeground(true) removes the ongoing id-112 notification, and stopSelf leads to
        // onDestroy, which disconnects the client.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Receives the result of creating the app folder that folderCallback requests when the saved
     * ID cannot be resolved.
     */
    final ResultCallback<DriveFolder.DriveFolderResult> saveFolderCallback = new
            ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    handleCreateFolderResult(result);

                }

                public void handleCreateFolderResult(DriveFolder.DriveFolderResult result) {
                    // On failure nothing is stored, no upload starts and the failure is shown.
                    if (!result.getStatus().isSuccess()) {
                        showUploadResult(false);
                        return;
                    }

                    // Both saved ID forms are taken from this one DriveId, so they refer to the
                    // same folder.
                    DriveId driveId = result.getDriveFolder().getDriveId();

                    // Both ID forms are saved: onConnected reads RES_ID on the next run, and
                    // uploadFiles reads ENCODE_ID right after.
                    prefs.edit().putString("com.bsoft.keys.DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString()).apply();
                    prefs.edit().putString("com.bsoft.keys.DRIVE_FOLDER_RES_ID", driveId.getResourceId()).apply();

                    if (filePaths != null) {
                        uploadFiles();
                    }

                }
            };

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.debug(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppLog.debug(TAG, "GoogleApiClient connection onConnectionFailed");
        // A failed connection is reported as a failed upload, which also stops the service.
        showUploadResult(false);
    }

    @Override
    public void onDestroy() {
        // Closes the connection that onCreate opened.
        apiClient.disconnect();
        super.onDestroy();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }
}
