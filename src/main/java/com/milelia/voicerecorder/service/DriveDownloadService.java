/*
 * Downloads queued Drive files one at a time in a foreground service. Callers add resource IDs to
 * the static pendingDownloads list and start the service, and onCreate connects a GoogleApiClient.
 * onConnected takes the first ID and resolves it to a DriveId, which a DriveDownloadTask fetches
 * on the thread pool. Each outcome (skipped, finished or failed lookup) removes the next ID and
 * repeats the cycle. When the queue is empty, the service leaves the foreground, clears running
 * and stops itself. Results go to HomeFragment's handler when it exists and to notifications while
 * MainActivity is not in the foreground.
 */
package com.milelia.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.fragment.HomeFragment;
import com.milelia.voicerecorder.util.AppLog;
import com.milelia.voicerecorder.util.DriveDownloadTask;
import com.milelia.voicerecorder.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DriveDownloadService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = DriveDownloadService.class.getSimpleName();
    private GoogleApiClient apiClient;
    /**
     * Set true in onStartCommand and set false only where the queue is found empty, just before
     * stopSelf.
     */
    public static boolean running = false;
    /**
     * Items are always taken from index 0, so the order in which IDs are added is the order in
     * which they download.
     */
    public static List<String> pendingDownloads = new ArrayList<>();


    public DriveDownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // connect is asynchronous: onConnected or onConnectionFailed follows, and either one
        // starts the processing.
        apiClient.connect();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setProgress(0, 0, true) shows an indeterminate bar, since the amount left is not tracked
        // here.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_progress_download))
                .setContentIntent(pendingIntent).setProgress(0, 0, true).build();

        // Id 222 is also used by the result notifications posted in showResultNotification.
        startForeground(222, notification);

        // START_NOT_STICKY stops the system from recreating the service after it is killed, and
        // the rest of the queue stays in the static list.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only the first download starts here. Each later one is chained from the result handlers.
        if (pendingDownloads.size() > 0) {
            downloadFile(pendingDownloads.remove(0));
        }
    }

    private void downloadFile(String resId) {
        // A null ID starts no lookup, so no callback follows for it.
        if (resId != null) {
            Drive.DriveApi.fetchDriveId(getApiClient(), resId).setResultCallback(downloadCallback);
        }
    }

    /**
     * Receives the ID lookup result for the item that downloadFile started.
     */
    private final ResultCallback<DriveApi.DriveIdResult> downloadCallback =
            new ResultCallback<DriveApi.DriveIdResult>() {


                @Override
                public void onResult(DriveApi.DriveIdResult result) {
                    handleResult(result);
                }

                public void handleResult(DriveApi.DriveIdResult result) {

                    // Only a successful result goes on to retrieveFile; a failed one is reported
                    // as a failed download, and the queue goes on.
                    if (result.getStatus().isSuccess()) {
                        AppLog.debug("result callback success");
                        DriveId driveId = result.getDriveId();
                        retrieveFile(driveId);
                    } else {
                        showResultNotification(false, null);
                    }
                }
            };

    private void retrieveFile(DriveId driveId) {
        // A new task per file, run on the shared thread pool so its work stays off the main
        // thread.
        DriveDownloadTask downloadTask = new DriveDownloadTask(getApplicationContext());
        downloadTask.setListener(new DriveDownloadTask.DownloadListener() {
            @Override
            public void onSkipped() {
                // A skipped file is one that is not audio. The service leaves the foreground only
                // when nothing else is queued.
                if (pendingDownloads.size() <= 0) {
                    stopForeground(true);
                }

                // A non-null uiHandler means the home screen can show the error, and otherwise a
                // toast shows it.
                if (HomeFragment.uiHandler != null) {
                    HomeFragment.uiHandler.sendEmptyMessage(HomeFragment.MSG_ERROR_NOT_AUDIO);
                } else {
                    ToastUtil.showToast(getApplicationContext(), R.string.msg_error_not_audio_file, Toast.LENGTH_LONG);
                }

                if (pendingDownloads.size() > 0) {
                    String resId = pendingDownloads.remove(0);
                    downloadFile(resId);
                } else {
                    running = false;
                    stopSelf();
                }

            }

            @Override
            public void onFinished(boolean result, Boolean downloaded) {
                showResultNotification(result, downloaded);
            }
        });
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, driveId);
    }

    private void showResultNotification(boolean result, Boolean downloaded) {
        // Starts as the failure text and is changed only on success.
        int resultMessage = R.string.msg_download_file_failed;

        // Leaving the foreground before notifying keeps the result notification from being removed
        // with the ongoing one.
        if (pendingDownloads.size() <= 0) {
            stopForeground(true);
        }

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

        // On success the home list is refreshed, and a notification is posted only when
        // MainActivity is not in the foreground.
        if (result) {
            resultMessage = R.string.msg_download_file_success;
            if (HomeFragment.uiHandler != null) {
                HomeFragment.uiHandler.sendEmptyMessage(HomeFragment.MSG_REFRESH_LIST);
            }
            if (! MainActivity.inForeground) {
                builder = builder.setContentText(getString(R.string.msg_download_complete));
                nm.notify(222, builder.build());
                resultMessage = R.string.msg_download_file_success;
            }
        } else {
            if (! MainActivity.inForeground) {
                builder = builder.setContentText(getString(R.string.msg_download_file_failed));
                nm.notify(222, builder.build());
            }
        }


        // The toast is shown only when the queue has drained, so it reflects the last item alone.
        // If three files run and only the third succeeds, the toast still reports success.
        if (pendingDownloads.size() > 0) {
            String resId = pendingDownloads.remove(0);
            downloadFile(resId);
        } else {
            ToastUtil.showToast(getApplicationContext(), resultMessage, Toast.LENGTH_LONG);
            running = false;
            stopSelf();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.debug(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppLog.debug(TAG, "GoogleApiClient connection onConnectionFailed");
        // Nothing queued can be downloaded without a connection: the run ends as failed
        pendingDownloads.clear();
        // With the queue cleared, this takes the stop branch, so the service ends after reporting
        // failure.
        showResultNotification(false, null);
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
