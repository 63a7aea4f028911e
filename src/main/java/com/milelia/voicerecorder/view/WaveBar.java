package com.milelia.voicerecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three small bars in a list row; they move while its record plays and stand still otherwise.
 */
public class WaveBar extends View {
    private static final int BARS = 3;
    private static final long FRAME_MS = 150;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;
    private int frame;

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFC62828);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            // While playing, each bar's height steps through a cycle of its own phase.
            float level = playing ? 0.3f + 0.7f * ((frame + i * 2) % 5) / 4f : 0.3f;
            float left = i * barWidth * 2;
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
        if (playing) {
            frame++;
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
