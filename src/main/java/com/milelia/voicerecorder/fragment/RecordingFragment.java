/*
 * Drives the recording screen: start and stop buttons send start or stop actions to RecordService,
 * and text views show elapsed time and file size. A visualizer view is registered with the shared
 * AudioVisualizer. The fragment keeps no recording state of its own. It reads the static
 * RecordService.isRecording flag when its views are built and on each button press. setTime,
 * setSize, setRecordingState and resetState are public for other code to update the screen.
 */
package com.milelia.voicerecorder.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.service.RecordService;
import com.milelia.voicerecorder.visualizer.AudioVisualizer;
import com.milelia.voicerecorder.visualizer.VisualizerView;

public class RecordingFragment extends Fragment implements View.OnClickListener {
    private TextView timeText, sizeText;
    private Button startButton;
    private ImageView stopButton;
    private VisualizerView visualizerView;

    public RecordingFragment() {
    }

    public static RecordingFragment newInstance() {
        return new RecordingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recording, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        startButton = (Button) view.findViewById(R.id.btn_start_record);
        stopButton = (ImageView) view.findViewById(R.id.btn_stop_record);
        timeText = (TextView) view.findViewById(R.id.text_time_record);
        sizeText = (TextView) view.findViewById(R.id.text_size_record);

        // Register VisualizerView
        visualizerView = (VisualizerView) view.findViewById(R.id.visualizer_full_view);
        // The view is registered with the single AudioVisualizer instance, and only afterwards is
        // clear called on it when it is non-null.
        AudioVisualizer.getInstance().register(visualizerView);
        if (visualizerView != null) {
            visualizerView.clear();
        }

        // Reset UI if service still running
        if (RecordService.isRecording) {
            // A recording already under way, for example when the view is built again, gets the
            // stop button shown and start disabled to match.
            stopButton.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
        } else {
            stopButton.setVisibility(View.GONE);
        }

        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stop_record:
                // A stop action is sent only while RecordService reports recording; otherwise the
                // tap does nothing.
                if (RecordService.isRecording) {
                    // Call RecordService to stop record
                    Intent intent = new Intent(getActivity(), RecordService.class);
                    intent.setAction("action_stop_record");
                    getActivity().startService(intent);
                }
                break;

            case R.id.btn_start_record:
                // Start is disabled at once so repeated taps send one request; here only
                // resetState enables it again. The stop button stays hidden until
                // setRecordingState shows it.
                startButton.setEnabled(false);
                if (!RecordService.isRecording) {
                    // Call RecordService to start record
                    Intent intent = new Intent(getActivity(), RecordService.class);
                    intent.setAction("action_start_record");
                    getActivity().startService(intent);
                }
                break;
        }
    }

    /**
     * Use to set recording time to text view while recording
     *
     * @param time time text
     */
    public void setTime(String time) {
        timeText.setText(time);
    }

    /**
     * Use to set recorded file size to text view while recording
     *
     * @param size size text
     */
    public void setSize(String size) {
        sizeText.setText(size);
    }

    /**
     * Shows the recording state: start disabled and the stop button visible.
     */
    public void setRecordingState() {
        startButton.setEnabled(false);
        stopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the idle state, with start enabled, stop hidden and the time and size texts back to
     * their start strings.
     */
    public void resetState() {
        startButton.setEnabled(true);
        stopButton.setVisibility(View.GONE);
        timeText.setText(R.string.start_time);
        sizeText.setText(R.string.start_size);
    }
}
