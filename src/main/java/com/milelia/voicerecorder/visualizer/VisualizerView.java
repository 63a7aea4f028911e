/*
 * Keeps a ring of the last 64 levels, each scaled to 0–1 of full scale. It draws them as bars
 * centred on the middle line and right-aligned, so the strip fills from the right and scrolls left
 * as levels arrive.
 */
package com.milelia.voicerecorder.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest levels it is handed as bars, the newest on the right. A level is a peak
 * sample, 0 to 32767.
 */
public class VisualizerView extends View {
    private static final int BARS = 64;
    private static final double MAX_LEVEL = 32767;
    private final double[] levels = new double[BARS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Total levels ever added; count % BARS is the next slot. clear resets it so nothing is drawn,
     * though the old values stay in the array.
     */
    private int count;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFC62828);
    }

    public void addLevels(double[] data) {
        for (double level : data) {
            // A peak of 16384 becomes about 0.5; values above 32767 are clamped to 1.
            levels[count % BARS] = Math.min(1, Math.abs(level) / MAX_LEVEL);
            count++;
        }
        invalidate();
    }

    public void clear() {
        count = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (float) BARS;
        float middle = getHeight() / 2f;
        int shown = Math.min(count, BARS);
        for (int i = 0; i < shown; i++) {
            // With count 70, shown is 64 and i = 0 reads slot 6, the oldest level kept.
            double level = levels[(count - shown + i) % BARS];
            // At least 1 px each way, so silence still shows a thin bar.
            float half = Math.max(1, (float) (level * middle));
            float left = (BARS - shown + i) * barWidth;
            canvas.drawRect(left, middle - half, left + barWidth * 0.7f, middle + half, paint);
        }
    }
}
