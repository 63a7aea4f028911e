/*
 * Runs microphone capture as a foreground service. onStartCommand starts or ends a session, and
 * startRecording opens a 16-bit mono AudioRecord, names the file after the start time and hands
 * the recorder to a worker thread. That thread encodes to MP3 through the LAME port, or to AAC or
 * Opus through AudioEncoder. The static isRecording flag is the one stop signal shared by the stop
 * action, the per-second ticker on the main thread and the worker. When the encoder returns, the
 * worker releases the recorder, inserts the record row and posts the teardown back to the main
 * thread. Progress reaches the home screen as HomeFragment.uiHandler messages.
 */
package com.milelia.voicerecorder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.fragment.HomeFragment;
import com.milelia.voicerecorder.model.RecordItem;
import com.milelia.voicerecorder.receiver.RecorderWidgetProvider;
import com.milelia.voicerecorder.util.AppLog;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.AudioEncoder;
import com.milelia.voicerecorder.util.RecordDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records from the microphone into the record folder, started with "action_start_record" and
 * stopped with "action_stop_record". The format (0 mp3, 1 m4a, 2 ogg) and bitrate come from the
 * preferences. A worker thread encodes while isRecording holds, then saves the file's row and
 * tells the home screen.
 */
public class RecordService extends Service {
    /**
     * Volatile because the main thread (stop action, ticker) and the worker thread both read and
     * write it; being static, it also outlives the service instance.
     */
    public static volatile boolean isRecording = false;

    private static final int NOTIFICATION_ID = 111;
    /**
     * Indexed by the format preference, so that preference must be 0, 1 or 2.
     */
    private static final String[] EXTENSIONS = {".mp3", ".m4a", ".ogg"};

    /**
     * Bound to the main looper, so the ticker and the teardown posted from the worker both run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared between the worker, which reads from it, and finishRecording, which stops and
     * releases it.
     */
    private AudioRecord recorder;
    private File outputFile;
    /**
     * elapsedRealtime base for both the timer ticks and the saved duration; createdAt below is
     * wall-clock time for the file name and the row.
     */
    private long startTime;
    private long createdAt;

    /**
     * Each second: the elapsed time and size to the record tab, and the stop at the time limit.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the tick chain.
            if (!isRecording) {
                return;
            }
            // For example, 65400 ms elapsed gives 65 seconds.
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            sendToUi(HomeFragment.MSG_TIMER_TICK, new long[]{seconds, outputFile.length()});
            // Read on every tick, so a change applies mid-recording; 0 means no limit.
            int limit = AppUtils.getPreferences(RecordService.this)
                    .getInt("com.bsoft.keys.PREF_LIMITED_TIME", 0);
            // With a limit of 60, the tick where seconds reaches 60 clears the flag and does not
            // repost, and the worker then winds down.
            if (limit > 0 && seconds >= limit) {
                isRecording = false;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // A start while already recording is ignored, so at most one AudioRecord and worker exist.
        if ("action_start_record".equals(action) && !isRecording) {
            startRecording();
        } else if ("action_stop_record".equals(action)) {
            // Only clears the flag; stopping the recorder and tearing down happen on the worker in
            // finishRecording.
            isRecording = false;
        }
        // The service is not restarted after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startRecording() {
        SharedPreferences prefs = AppUtils.getPreferences(this);
        final int format = prefs.getInt("com.bsoft.keys.PREF_FORMAT", 0);
        int kbps = prefs.getInt("com.bsoft.keys.PREF_BITRATE_VALUE", 0);
        // 0 means no bitrate chosen: the first entry of the bitrate array is parsed up to its
        // first space, so an entry like "128 kbps" gives 128.
        if (kbps == 0) {
            kbps = Integer.parseInt(getResources().getStringArray(HomeFragment.getBitrateArrayRes(prefs))[0].split(" ")[0]);
        }
        // Final copy so the anonymous Runnable can capture it.
        final int bitrate = kbps;
        // The Opus encoder takes 48 kHz; AAC and MP3 take 44.1 kHz.
        final int sampleRate = format == 2 ? 48000 : 44100;
        // One timestamp serves both the file name and the row's createdAt.
        createdAt = System.currentTimeMillis();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(createdAt));
        outputFile = new File(AppUtils.getRecordDirectory(this), name + EXTENSIONS[format]);

        // At least one second of 16-bit mono audio (44100 × 2 = 88200 bytes), or the device
        // minimum if larger.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), sampleRate * 2);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Capture starts before the flag is set and the worker starts, so the worker's first read
        // finds a running recorder.
        recorder.startRecording();
        // Must be true before the worker starts, or the MP3 loop would exit at once.
        isRecording = true;
        startTime = SystemClock.elapsedRealtime();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Format 0 goes through LAME; 1 is AAC through AudioEncoder's default
                    // constructor, 2 is Opus in an Ogg muxer. Both take bits per second, hence ×
                    // 1000.
                    if (format == 0) {
                        encodeMp3(sampleRate, bitrate);
                    } else {
                        AudioEncoder encoder = format == 1
                                ? new AudioEncoder(bitrate * 1000, sampleRate, 1)
                                : new AudioEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                                MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG, bitrate * 1000, sampleRate, 1);
                        // The encoder is given its path, prepared, fed from the recorder, then
                        // stopped, in that order.
                        encoder.setOutputPath(outputFile.getPath());
                        encoder.prepare();
                        encoder.encode(recorder, sampleRate);
                        encoder.stop();
                    }
                } catch (Exception e) {
                    // A failure is only logged; control falls through, so the recorder is still
                    // released and the row is still saved.
                    AppLog.logError("Recording failed: " + e);
                }
                // Cleared here too, so an end caused by an error also stops the ticker and lets a
                // new start through.
                isRecording = false;
                // Runs on this worker thread, not on the main thread.
                finishRecording();
            }
        }, "RecordService").start();

        startForeground(NOTIFICATION_ID, buildNotification(prefs));
        sendToUi(HomeFragment.MSG_RECORD_STARTED, null);
        updateWidget();
        handler.postDelayed(ticker, 1000);
    }

    /**
     * Runs on the worker once encoding has ended: the row goes into RecordDatabase before the home
     * screen is told, so its list finds it as the latest record.
     */
    private void finishRecording() {
        // Measured in real time up to the end of encoding, not from the number of samples encoded.
        long duration = SystemClock.elapsedRealtime() - startTime;
        // Stopped only after the encoder has stopped reading from it.
        recorder.stop();
        recorder.release();
        RecordItem item = new RecordItem();
        item.setTitle(outputFile.getName());
        item.setPath(outputFile.getPath());
        item.setDuration(duration);
        // Read after the encoder has closed the file, so the size is final.
        item.setSize(outputFile.length());
        item.setCreatedAt(createdAt);
        item.setFavorite(false);
        RecordDatabase.getInstance(this).insertRecord(item);
        // UI messages, the widget and service teardown go back to the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops any pending tick, which can still be queued if the stop came from the
                // action rather than from the ticker.
                handler.removeCallbacks(ticker);
                sendToUi(HomeFragment.MSG_RECORD_STOPPED, null);
                updateWidget();
                // Removes the ongoing notification before the service ends itself.
                stopForeground(true);
                stopSelf();
            }
        });
    }

    /**
     * MP3 through the LAME port's core encoder, its modules joined as LAME joins them.
     */
    private void encodeMp3(int sampleRate, int bitrate) throws IOException {
        // Every module is created here and cross-linked with setModules before lame_init is
        // called.
        Lame lame = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);

        // Mono, constant bitrate at the chosen kbps, with input at the recorder's rate.
        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = sampleRate;
        flags.mode = MPEGMode.MONO;
        flags.VBR = VbrMode.vbr_off;
        flags.brate = bitrate;
        // The tag state is initialised first, then automatic tag writing is turned off before
        // lame_init_params applies the flags.
        id3Tag.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        lame.lame_init_params(flags);

        // One tenth of a second per chunk (4410 samples at 44.1 kHz), so the visualizer gets about
        // ten levels a second.
        short[] pcm = new short[sampleRate / 10];
        int[] samples = new int[pcm.length];
        // Output room of samples × 1.25 + 7200 bytes; 4410 samples give 12712 bytes.
        byte[] mp3 = new byte[pcm.length * 5 / 4 + 7200];
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            while (isRecording) {
                int read = recorder.read(pcm, 0, pcm.length);
                // A negative read is an error code and ends the loop; the flush still runs.
                if (read < 0) {
                    break;
                }
                int peak = 0;
                for (int i = 0; i < read; i++) {
                    // Moves each 16-bit sample to the top of a 32-bit int for
                    // lame_encode_buffer_int; the same array is passed as both channels since the
                    // mode is mono.
                    samples[i] = pcm[i] << 16;
                    // Peak magnitude of the chunk, 0 to 32768 (Math.abs(-32768) is 32768).
                    peak = Math.max(peak, Math.abs(pcm[i]));
                }
                sendToUi(HomeFragment.MSG_VISUALIZE, new double[]{peak});
                // Writes however many bytes the encoder produced for this chunk, which can be
                // zero.
                out.write(mp3, 0, lame.lame_encode_buffer_int(flags, samples, samples, read, mp3, 0, mp3.length));
            }
            // Flushes the frames LAME still holds, while the stream is still open.
            out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
        }
        // Closed after the file stream has been closed by the try block.
        lame.lame_close(flags);
    }

    /**
     * The notification opens the app. With the hide-icon preference set, the lowest priority keeps
     * its icon out of the status bar.
     */
    private Notification buildNotification(SharedPreferences prefs) {
        PendingIntent openApp = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.now_recording))
                .setContentIntent(openApp)
                .setOngoing(true);
        if (prefs.getBoolean("com.bsoft.keys.PREF_HIDE_NOTIFY_ICON", false)) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        return builder.build();
    }

    /**
     * Every placed instance of RecorderWidgetProvider gets freshly built views.
     */
    private void updateWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(this, RecorderWidgetProvider.class)),
                RecorderWidgetProvider.buildRemoteViews(this));
    }

    /**
     * Static and thread-agnostic: the message is queued to uiHandler's looper. With no home screen
     * up (null handler), the update is dropped.
     */
    private static void sendToUi(int what, Object obj) {
        Handler uiHandler = HomeFragment.uiHandler;
        if (uiHandler != null) {
            uiHandler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
