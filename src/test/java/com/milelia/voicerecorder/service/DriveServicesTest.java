/*
 * Runs the upload and download services against a local temporary folder named by the drive.folder
 * system property, made fresh before each test and cleared after. upload starts DriveUploadService
 * with file paths in the LIST_FILE_PATH extra and waits until the service stops itself; downloads
 * are queued in the static DriveDownloadService.pendingDownloads list and awaited through the
 * static running flag. Results are checked by comparing bytes on disk and by the last toast shown.
 */
package com.milelia.voicerecorder.service;

import android.content.Intent;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.AppSandbox;
import com.milelia.voicerecorder.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Drive is a folder of this machine's, named by the drive.folder property. */
public class DriveServicesTest extends AppSandbox {
    /**
     * A new temporary directory per test, so one test's files never reach another's drive.
     */
    private File drive;

    @Before
    public void driveFolder() throws Exception {
        drive = Files.createTempDirectory("drive").toFile();
        // The property is process-wide, so the @After method clears it.
        System.setProperty("drive.folder", drive.getPath());
    }

    @After
    public void noDriveFolder() {
        System.clearProperty("drive.folder");
    }

    /**
     * Writes text as UTF-8 into folder/name, replacing any existing file; the folder has to exist
     * already.
     */
    private File file(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private void upload(String... paths) throws Exception {
        Intent intent = new Intent(app, DriveUploadService.class)
                .putExtra("com.bsoft.keys.LIST_FILE_PATH", paths);
        ServiceController<DriveUploadService> service =
                Robolectric.buildService(DriveUploadService.class, intent).create().startCommand(0, 1);
        // Blocks until the service calls stopSelf, so the toast read next comes from this run.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void uploadPutsTheNamedRecordingsIntoTheAppFolderMadeOnTheFirstRun() throws Exception {
        File records = new File(AppUtils.getRecordDirectory(app));
        File memo = file(records, "memo.mp3", "memo audio");
        File talk = file(records, "talk.m4a", "talk audio");

        upload(memo.getPath(), talk.getPath());
        // Uploads land in a folder named after the app under the drive root, made on the first
        // run.
        File folder = new File(drive, app.getString(R.string.app_name));
        // Bytes must match exactly, so the copy is unchanged.
        assertArrayEquals(Files.readAllBytes(memo.toPath()), Files.readAllBytes(new File(folder, "memo.mp3").toPath()));
        assertArrayEquals(Files.readAllBytes(talk.toPath()), Files.readAllBytes(new File(folder, "talk.m4a").toPath()));
        assertEquals(app.getString(R.string.upload_drive_success), ShadowToast.getTextOfLatestToast());

        File later = file(records, "later.mp3", "later audio");
        upload(later.getPath());
        assertTrue(new File(folder, "later.mp3").exists());
        // The second run reuses the app folder, so the drive root still holds a single entry.
        assertEquals(1, drive.list().length);
    }

    @Test
    public void downloadCopiesTheQueuedAudioIntoTheRecordFolderAndSkipsOtherFiles() throws Exception {
        File folder = new File(drive, "backup");
        assertTrue(folder.mkdirs());
        file(folder, "memo.mp3", "memo audio");
        file(folder, "notes.txt", "not audio");
        file(folder, "talk.m4a", "talk audio");
        // Four queued paths relative to the drive root: two audio files, a text file, and
        // gone.mp3, which does not exist.
        DriveDownloadService.pendingDownloads.addAll(
                Arrays.asList("backup/memo.mp3", "backup/notes.txt", "backup/gone.mp3", "backup/talk.m4a"));

        Robolectric.buildService(DriveDownloadService.class).create().startCommand(0, 1);
        waitUntil(() -> !DriveDownloadService.running);

        File records = new File(AppUtils.getRecordDirectory(app));
        // Downloads get a drive_ prefix and keep their extension, so they are found by pattern,
        // not by name.
        File[] mp3 = records.listFiles((dir, name) -> name.startsWith("drive_") && name.endsWith(".mp3"));
        File[] m4a = records.listFiles((dir, name) -> name.startsWith("drive_") && name.endsWith(".m4a"));
        assertEquals("memo audio", new String(Files.readAllBytes(mp3[0].toPath()), "UTF-8"));
        assertEquals("talk audio", new String(Files.readAllBytes(m4a[0].toPath()), "UTF-8"));
        // The text file is refused with a toast and not copied, yet the last toast is still
        // success, so neither it nor the missing gone.mp3 turns the run into a failure.
        assertEquals(0, records.listFiles((dir, name) -> name.endsWith(".txt")).length);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_not_audio_file)));
        assertEquals(app.getString(R.string.msg_download_file_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDriveThatFailsEndsTheRunWithTheFailureShown() throws Exception {
        File memo = file(new File(AppUtils.getRecordDirectory(app)), "memo.mp3", "memo audio");
        // The app's folder cannot be made where a file has its name
        file(drive, app.getString(R.string.app_name), "not a folder");
        // With a plain file where the app folder should go, the upload fails and says so.
        upload(memo.getPath());
        assertEquals(app.getString(R.string.upload_drive_failed), ShadowToast.getTextOfLatestToast());

        // No connection: the Drive's folder cannot be made under a file
        System.setProperty("drive.folder", new File(memo, "drive").getPath());
        // A drive root under a regular file cannot be made, so both the upload and a queued
        // download end with their failure toasts.
        upload(memo.getPath());
        assertEquals(app.getString(R.string.upload_drive_failed), ShadowToast.getTextOfLatestToast());
        DriveDownloadService.pendingDownloads.add("backup/memo.mp3");
        Robolectric.buildService(DriveDownloadService.class).create().startCommand(0, 1);
        waitUntil(() -> !DriveDownloadService.running);
        assertEquals(app.getString(R.string.msg_download_file_failed), ShadowToast.getTextOfLatestToast());
    }
}
