/*
 * A lazily created, process-wide singleton forwards level arrays to whichever VisualizerView
 * registered last; with none registered, the data is dropped.
 */
package com.milelia.voicerecorder.visualizer;

/**
 * Hands the recording's live levels to the registered view.
 */
public class AudioVisualizer {
    private static AudioVisualizer instance;
    private VisualizerView view;

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized AudioVisualizer getInstance() {
        if (instance == null) {
            instance = new AudioVisualizer();
        }
        return instance;
    }

    public void register(VisualizerView view) {
        this.view = view;
    }

    public void setData(double[] levels) {
        if (view != null) {
            view.addLevels(levels);
        }
    }
}
