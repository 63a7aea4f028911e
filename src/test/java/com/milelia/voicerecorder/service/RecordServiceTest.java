/*
 * Drives the recording service under Robolectric from four entry points: the record tab, the
 * settings dialogs, the alarm receiver and the home-screen widget. Each test checks the saved
 * file, its database row and the views. Before each test a fake microphone feeds a sine tone. The
 * helpers start the service, wait for audio to reach the file, move the main looper clock on, and
 * stop the service by handing it the intent the stop control started. They then wait until the
 * service stops itself, after which the latest database row is read. The tests share the static
 * RecordService.isRecording flag, the preferences, the record folder and the database.
 */
package com.milelia.voicerecorder.service;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioRecord;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.AppSandbox;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.model.RecordItem;
import com.milelia.voicerecorder.receiver.Alarm;
import com.milelia.voicerecorder.receiver.RecorderWidgetProvider;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.RecordDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordServiceTest extends AppSandbox {
    /**
     * Set by each test from startApp; chooseInDialog reads this field, so a test must assign it
     * before calling that helper.
     */
    private MainActivity activity;

    /** The microphone hears a 440 Hz tone. */
    @Before
    public void microphone() {
        // The sample counter is shared by both read methods and keeps counting across calls, so
        // the tone runs on without a break from one buffer to the next.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Amplitude 8000 out of 32767 at a 44100 Hz rate, about 100.2 samples per
                    // period; for sample 25 the angle is 2π·440·25/44100 ≈ 1.567 rad, and the
                    // truncating cast gives 7999.
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100));
                }
                // Always reports the whole request as read, so the recorder never sees a short
                // read or an error from this source.
                return size;
            }

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Packs each 16-bit sample little-endian, low byte first; for example 8000 =
                // 0x1F40 is written as 0x40, then 0x1F. With an odd size the last byte is left
                // unwritten but still counted, and this path assumes a 48000 Hz rate.
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 48000));
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    private ServiceController<RecordService> startFromTab(MainActivity activity) {
        activity.findViewById(R.id.btn_start_record).performClick();
        // Returns the controller of the service that the click started, so the caller can later
        // deliver the stop intent to that same instance.
        return runStartedService(RecordService.class);
    }

    private void awaitSaved(ServiceController<RecordService> service) throws Exception {
        // The shadow records a stopSelf call, which the service makes once it has finished; the
        // tests then read the saved row.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** Waits until the recording of that extension in the record folder holds audio. */
    private void awaitAudio(String extension) throws Exception {
        File folder = new File(AppUtils.getRecordDirectory(app));
        waitUntil(() -> {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(extension));
            // Requires exactly one matching file, so a test can record each extension only once;
            // this is why the format test uses three different formats. More than 2048 bytes shows
            // that microphone data has reached the file.
            return files.length == 1 && files[0].length() > 2048;
        });
    }

    /** Records two seconds from the record tab and returns the saved row. */
    private RecordItem record(MainActivity activity, String extension) throws Exception {
        ServiceController<RecordService> service = startFromTab(activity);
        awaitAudio(extension);
        // Moves the main looper clock two seconds ahead, so the recording's timed duration spans
        // that much.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.btn_stop_record).performClick();
        // The stop click only queues a start intent, and Robolectric does not deliver it. The test
        // takes that intent and passes it to onStartCommand with start id 2, after the first
        // start.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitSaved(service);
        return RecordDatabase.getInstance(app).getLatestRecord();
    }

    private void chooseInDialog(int navItem, int position) {
        activity.findViewById(navItem).performClick();
        // Takes the most recently shown dialog and assumes it is an AlertDialog that lists
        // choices.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Clicks a row with no view, passing the position both as position and as id.
        list.performItemClick(null, position, position);
    }

    private byte[] head(String path) throws Exception {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(path)) {
            // Expects a single read to fill all four bytes; a shorter file fails here.
            assertEquals(4, in.read(head));
        }
        return head;
    }

    @Test
    public void recordTabRecordsAndTheListShowsTheRecordOnTop() throws Exception {
        activity = startApp();
        RecyclerView list = listTab(activity, 0).getView().findViewById(R.id.rv_record);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        ServiceController<RecordService> service = startFromTab(activity);
        assertTrue(RecordService.isRecording);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stop_record).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_start_record).isEnabled());
        awaitAudio(".mp3");

        // Three seconds on the looper clock must show as 00:03 in the timer text.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView time = activity.findViewById(R.id.text_time_record);
        TextView size = activity.findViewById(R.id.text_size_record);
        assertEquals("00:03", time.getText().toString());
        // Accepts a nonzero KB count or any MB value, so "0 KB" fails; the first argument prints
        // the actual text on failure.
        assertTrue(size.getText().toString(), size.getText().toString().matches("[1-9]\\d* KB|.* MB"));

        activity.findViewById(R.id.btn_stop_record).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitSaved(service);

        RecordItem saved = RecordDatabase.getInstance(app).getLatestRecord();
        assertTrue(saved.getTitle().endsWith(".mp3"));
        assertEquals(new File(saved.getPath()).length(), saved.getSize());
        // The duration is in milliseconds and integer division is used, so anything from 3000 to
        // 3999 ms passes.
        assertEquals(3, saved.getDuration() / 1000);
        byte[] head = head(saved.getPath());
        // Checks MP3 frame sync, the first eleven bits set: 0xFF followed by a byte with its top
        // three bits set, such as 0xFF 0xFB.
        assertTrue((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);
        assertEquals(1, list.getAdapter().getItemCount());
        // Measuring and laying the list out makes it create child views; without this,
        // getChildAt(0) has no row to read.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        assertEquals(saved.getTitle(), ((TextView) list.getChildAt(0).findViewById(R.id.text_title)).getText());
        assertEquals("00:03", ((TextView) list.getChildAt(0).findViewById(R.id.text_duration)).getText());
        // After saving, the timer text returns to zero and the controls go back to their idle
        // state.
        assertEquals("00:00", time.getText().toString());
        assertTrue(activity.findViewById(R.id.btn_start_record).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_stop_record).getVisibility());
    }

    @Test
    public void formatAndBitrateDialogsSetTheNextRecording() throws Exception {
        activity = startApp();
        chooseInDialog(R.id.nav_bitrate, 2);
        // Row 2 of the bitrate dialog stores 192.
        assertEquals(192, AppUtils.getPreferences(app).getInt("com.bsoft.keys.PREF_BITRATE_VALUE", 0));
        RecordItem mp3 = record(activity, ".mp3");
        // MPEG-1 layer III frame header: bitrate index 11 is 192 kbps
        assertEquals(11, (head(mp3.getPath())[2] & 0xF0) >> 4);

        chooseInDialog(R.id.nav_format, 1);
        // Switching to the second format, which yields .m4a, resets the stored bitrate to 0.
        assertEquals(0, AppUtils.getPreferences(app).getInt("com.bsoft.keys.PREF_BITRATE_VALUE", -1));
        RecordItem m4a = record(activity, ".m4a");
        assertEquals(new File(m4a.getPath()).length(), m4a.getSize());

        // The third format yields .ogg and is recorded at the bitrate in row 0.
        chooseInDialog(R.id.nav_format, 2);
        chooseInDialog(R.id.nav_bitrate, 0);
        RecordItem ogg = record(activity, ".ogg");
        assertEquals(new File(ogg.getPath()).length(), ogg.getSize());
    }

    @Test
    public void aMicrophoneErrorEndsAnM4aRecordingAndSavesIt() throws Exception {
        // Only byte reads are served here. Reads 1 to 20 report a full buffer, and read 21 and
        // every read after it return ERROR_INVALID_OPERATION.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int reads;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return ++reads > 20 ? AudioRecord.ERROR_INVALID_OPERATION : size;
            }
        });
        // Format 1 is stored before the app starts, so this recording is an .m4a file.
        AppUtils.getPreferences(app).edit().putInt("com.bsoft.keys.PREF_FORMAT", 1).apply();
        activity = startApp();
        // No stop is sent: the test relies on the read error alone to end the recording and stop
        // the service.
        awaitSaved(startFromTab(activity));
        RecordItem saved = RecordDatabase.getInstance(app).getLatestRecord();
        assertTrue(saved.getTitle().endsWith(".m4a"));
        assertTrue(new File(saved.getPath()).length() > 0);
        // No log line under the VoiceRecorder tag may start with "Recording failed", so the error
        // must lead to a normal save.
        assertTrue(ShadowLog.getLogsForTag("VoiceRecorder").stream()
                .noneMatch(log -> log.msg.startsWith("Recording failed")));
    }

    @Test
    public void aRecordingStopsItselfAtTheLimitSetInItsDialog() throws Exception {
        activity = startApp();
        activity.findViewById(R.id.nav_limited_time).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Going down from the starting value shows unlimited; one step up shows one minute, which
        // is stored as 60.
        dialog.findViewById(R.id.btn_decrease).performClick();
        TextView text = dialog.findViewById(R.id.text_limited_time);
        assertEquals(activity.getString(R.string.unlimited), text.getText().toString());
        dialog.findViewById(R.id.btn_increase).performClick();
        assertEquals("1 " + activity.getString(R.string.minute), text.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(60, AppUtils.getPreferences(app).getInt("com.bsoft.keys.PREF_LIMITED_TIME", 0));

        ServiceController<RecordService> service = startFromTab(activity);
        awaitAudio(".mp3");
        // After 59 seconds the recording is still running; one more second reaches the limit and
        // ends it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(RecordService.isRecording);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(RecordService.isRecording);
        awaitSaved(service);
        // The saved duration must fall in the range 60000 to 60999 ms.
        assertEquals(60, RecordDatabase.getInstance(app).getLatestRecord().getDuration() / 1000);
    }

    @Test
    public void theAlarmStartsARecordingAndClearsTheTimer() throws Exception {
        AppUtils.getPreferences(app).edit().putString("com.bsoft.keys.TIMER", "07:30").apply();
        new Alarm().onReceive(app, new Intent(app, Alarm.class));
        // Receiving the alarm clears the stored timer to an empty string and starts the service.
        assertEquals("", AppUtils.getPreferences(app).getString("com.bsoft.keys.TIMER", null));

        ServiceController<RecordService> service = runStartedService(RecordService.class);
        assertTrue(RecordService.isRecording);
        // Stops the service with the stop action's intent built directly, since no stop control is
        // clicked here.
        service.withIntent(new Intent("action_stop_record")).startCommand(0, 2);
        awaitSaved(service);
        assertTrue(new File(RecordDatabase.getInstance(app).getLatestRecord().getPath()).length() > 0);
    }

    @Test
    public void theWidgetStartsAndStopsRecordingAndShowsItsState() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(RecorderWidgetProvider.class, R.layout.recorder_widget_provider_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.btn_stop_record).getVisibility());

        widget.findViewById(R.id.btn_start_record).performClick();
        ServiceController<RecordService> service = runStartedService(RecordService.class);
        // The widget view is fetched again after each change, so the checks see the provider's
        // latest update.
        widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.btn_start_record).getVisibility());
        assertEquals(app.getString(R.string.now_recording),
                ((TextView) widget.findViewById(R.id.text_message)).getText().toString());

        widget.findViewById(R.id.btn_stop_record).performClick();
        // As with the record tab, the widget's stop click only queues the intent, so the test
        // delivers it itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        awaitSaved(service);
        widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_start_record).getVisibility());

        // A click on the widget's icon must start MainActivity.
        widget.findViewById(R.id.ic_app).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
