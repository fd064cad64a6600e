/*
 * The frame Runnable advances a shared phase and reposts itself every FRAME_MS while running is
 * true, and onDraw shifts both waves by that phase. The lower wave is drawn first and half a
 * radian-pi ahead. onVisibleChanged removes any pending frame before it posts one, so repeated
 * calls do not start a second loop.
 */
package wolf.turbo.maxboost.security.booster.view.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Water filled to progress percent of the height, with two sine waves on top (the one above
 * drawn over the one below). The waves move while the view is made visible through
 * onVisibleChanged and stop when it is hidden.
 */
public class WaveView extends View {
    private static final long FRAME_MS = 30;
    private int progress;
    private int aboveWaveColor = Color.rgb(0x17, 0xe2, 0x69);
    private int belowWaveColor = Color.argb(0x32, 0x17, 0xe2, 0x69);
    private float phase;
    private boolean running;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // 0.15 radians per 30 ms frame is about 5 radians a second.
            phase += 0.15f;
            invalidate();
            if (running) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWave(canvas, belowWaveColor, phase + (float) Math.PI / 2);
        drawWave(canvas, aboveWaveColor, phase);
    }

    private void drawWave(Canvas canvas, int color, float offset) {
        int w = getWidth();
        int h = getHeight();
        // progress 40 on a 200 px view puts the water line at y = 120.
        float level = h - h * progress / 100f;
        // The wave height is a twentieth of the view height, capped at 12 px.
        float amplitude = Math.min(h / 20f, 12f);
        path.reset();
        path.moveTo(0, h);
        // Samples every 4 px, and one full sine period spans the width; Math.max avoids dividing
        // by zero while the view has no width.
        for (int x = 0; x <= w; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / Math.max(w, 1) + offset));
        }
        // Going down to the bottom corners and closing the path fills everything under the wave.
        path.lineTo(w, h);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setAboveWaveColor(int color) {
        aboveWaveColor = color;
        invalidate();
    }

    public void setBelowWaveColor(int color) {
        belowWaveColor = color;
        invalidate();
    }

    public void onVisibleChanged(int visibility) {
        removeCallbacks(frame);
        running = visibility == View.VISIBLE;
        if (running) {
            post(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing running also stops a frame that is already executing from posting itself again.
        running = false;
        removeCallbacks(frame);
    }
}
