/*
 * Encodes raw PCM read from an AudioRecord into compressed audio written through MediaMuxer, and
 * sends each chunk's peak level to the UI handler. prepare builds the MediaFormat, starts the
 * codec and creates the muxer. encode then alternates between filling codec input buffers from the
 * recorder and draining encoded output into the muxer. The codec, muxer, track index, byte count
 * and running timestamp are instance fields that these calls share.
 */
package com.milelia.voicerecorder.util;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Message;
import android.util.Log;

import com.milelia.voicerecorder.fragment.HomeFragment;
import com.milelia.voicerecorder.service.RecordService;

import java.nio.ByteBuffer;

/**
 * Encodes PCM from an AudioRecord to AAC-LC in an MPEG-4 file, or with another codec into another
 * container, such as Opus into OGG. Call order: setOutputPath, prepare,
 * encode (which blocks until RecordService.isRecording is false), then stop.
 */
@SuppressLint("NewApi")
public class AudioEncoder {
	
	private static final String TAG = "AudioRecorderEncoder";
	private static final String MIME_TYPE = "audio/mp4a-latm";
	/**
	 * Each dequeue waits at most 5 ms in microseconds. When nothing is ready it returns -1
	 * (INFO_TRY_AGAIN_LATER), and both loops in encode stop on that value.
	 */
	private static final int TIMEOUT_US = 5000;
	
	private MediaCodec codec;	
	private MediaMuxer muxer;
	private MediaCodec.BufferInfo bufferInfo;
	private MediaFormat format;
	
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
	
	private int trackIndex;	
	private boolean muxerStarted;
    
	private int totalBytes;
	private String outputPath;
	/**
	 * Microseconds of audio queued so far, derived from totalBytes. It is kept as a double but
	 * truncated to long when passed to the codec.
	 */
	private double presentationTimeUs;
	private int bitrate;
	private int sampleRate;
	private int channelCount;
	private String mimeType = MIME_TYPE;
	private int outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
	
	public AudioEncoder(int aacBitrate, int sampleRate, int channels) {
		bitrate = aacBitrate;
		this.sampleRate = sampleRate;
		channelCount = channels;
	}

	/**
	 * Lets the caller pick the codec MIME type and a MediaMuxer.OutputFormat constant. prepare
	 * still sets the AAC profile key on whichever format it builds.
	 */
	public AudioEncoder(String mimeType, int outputFormat, int bitrate, int sampleRate, int channels) {
		this(bitrate, sampleRate, channels);
		this.mimeType = mimeType;
		this.outputFormat = outputFormat;
	}
	
	public void setOutputPath(String path) {
		outputPath = path;
	}
	
	public void prepare() throws Exception {
		if (outputPath == null) {
			throw new IllegalStateException("The output path must be set first!");
		}
		
		format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        
        codec = MediaCodec.createEncoderByType(mimeType);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        
        // These are array-based buffer handles; encode indexes them with the numbers returned by
        // the dequeue calls.
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        
        bufferInfo = new MediaCodec.BufferInfo();
        muxer = new MediaMuxer(outputPath, outputFormat);
        
        totalBytes = 0;
        presentationTimeUs = 0;
        // Reset here so that stop calls muxer.stop only after encode has handled a format change.
        muxerStarted = false;

		if (format == null) {
			throw new NullPointerException("MediaFormat must be not null");
		}
	}
	
	/**
	 * Releases the codec before the muxer. muxer.stop() needs a started muxer, and encode only
	 * starts it after INFO_OUTPUT_FORMAT_CHANGED, so a muxer that never started is only released.
	 */
	public void stop(){
		Log.d(TAG, "Stopping "+TAG);
		codec.stop();
		codec.release();
		if (muxerStarted) muxer.stop();
		muxer.release();
		codec = null;
		muxer = null;
	}

	private short bytesToShort(byte b1, byte b2) {
		// Joins two bytes as a little-endian signed 16-bit value: b1 is the unsigned low byte and
		// b2 keeps its sign as the high byte. For example, 0x34, 0x12 gives 0x1234, and 0x00, 0xFF
		// gives -256.
		return (short) ((b2 << 8) | (b1 & 0xff));
	}
	
	public void encode(AudioRecord recorder, int sampleRate) {
		Log.d(TAG, "Starting encoding of audio record");
		boolean inputEOF = false;
		// bufferLen equals the sample rate, and the byte array is twice that size, so it holds
		// sampleRate 16-bit samples.
		int bufferLen = sampleRate;
		int inputIndex = 0;
		int inputTotal = 0;
		byte[] buffer = new byte[bufferLen * 2];
        while (RecordService.isRecording) {
        	inputIndex = 0;
        	inputTotal = 0;
        	// Feeds input until no buffer frees up within the timeout, the recorder fails, or more
        	// than bufferLen*50 bytes have been queued in this pass; only then is output drained.
        	// At 44100 Hz that cap is 2,205,000 bytes, about 25 seconds of mono audio.
        	while (inputIndex != -1 && !inputEOF && inputTotal <= bufferLen * 50) {
                inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex >= 0) {
                    ByteBuffer dstBuf = inputBuffers[inputIndex];
                    dstBuf.clear();
                    int amplitude = 0;
                    // clear() set the limit back to capacity, so at most one codec buffer's worth
                    // is read and the put below fits.
                    int bytesRead = recorder.read(buffer, 0, dstBuf.limit());
					// Peak sample of this chunk, sent to the UI as the current level
					for (int i = 0; i < (bytesRead / 2); i++) {
						int res = bytesToShort(buffer[i * 2], buffer[(i * 2) + 1]);
						// Only positive samples can raise the peak; a chunk of all-negative
						// samples reports 0.
						if (res > amplitude) amplitude = res;
					}
					if (HomeFragment.uiHandler != null) {
						Message msg1 = HomeFragment.uiHandler.obtainMessage(HomeFragment.MSG_VISUALIZE, new double[]{amplitude});
						HomeFragment.uiHandler.sendMessage(msg1);
					}
                    if (bytesRead < 0){
                        // A failed read (-1 or another error code) queues an empty buffer and
                        // clears isRecording, so the outer loop ends after the drain that follows.
                        codec.queueInputBuffer(inputIndex, 0, 0, (long) presentationTimeUs, 0);
                        inputEOF = true;
                        RecordService.isRecording = false;
                    } else {
                        totalBytes += bytesRead;
                        dstBuf.put(buffer, 0, bytesRead);
                        codec.queueInputBuffer(inputIndex, 0, bytesRead, (long) presentationTimeUs, 0);
                        // This is the timestamp for the next buffer, because the current one was
                        // queued with the previous value. It is computed as samples so far divided
                        // by the rate: 88200 bytes at 44100 Hz gives 44100 samples, or 1,000,000
                        // µs. Every 2 bytes count as one sample whatever channelCount is.
                        presentationTimeUs = 1000000L * (totalBytes / 2) / sampleRate ;
                        inputTotal += bytesRead;
                    }
                }
            }
            int outputIndex = 0;
            // Drains until a dequeue times out. Other negative codes, such as
            // INFO_OUTPUT_BUFFERS_CHANGED, match neither branch and the loop simply tries again.
            while (outputIndex != -1) {
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                if (outputIndex >= 0) {
                    ByteBuffer encodedData = outputBuffers[outputIndex];
                    // Limits the buffer to the valid encoded bytes that bufferInfo describes
                    // before it is written.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    // Codec-specific config buffers are released without being written; the muxer
                    // takes that data from the format passed to addTrack.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
                        codec.releaseOutputBuffer(outputIndex, false);
                    } else {
                    	// Writing needs a started muxer, which only the format-changed branch
                    	// provides. The codec reports that change before its first data buffer.
                    	muxer.writeSampleData(trackIndex, outputBuffers[outputIndex], bufferInfo);
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                	format = codec.getOutputFormat();
    		        // There is a single track, and its index is reused for every writeSampleData
    		        // call.
    		        trackIndex = muxer.addTrack(format);
    		        muxer.start();
    		        muxerStarted = true;
                }
            }
        }
        Log.d(TAG, "Finished encoding of AudioRecord");
    }
}
