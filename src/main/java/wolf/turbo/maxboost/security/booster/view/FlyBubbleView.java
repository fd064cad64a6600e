/*
 * Animated view in which bubble bitmaps appear at the top at random horizontal positions and fall
 * with a slight rightward drift, speeding up until they pass the screen bounds. startAnimation
 * schedules one shared Runnable on TaskScheduler; it steps every bubble each 15ms, adds one bubble
 * per 25 steps and calls postInvalidate. onDraw paints the list with each bubble's scale and
 * alpha. stopAnimation either ends the loop or lets the remaining bubbles fall off, and once the
 * list is empty onDraw reports completion to the listener. setResources must be called before the
 * view is measured, since measuring reads its first entry.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;

public class FlyBubbleView extends View {
    private int[] resourceIds;
    private Context context;

    private int viewWidth;
    private int viewHeight;
    public int bubbleCount = 30;
    public int bubbleSpacing = 5;

    /**
     * Bubbles are dropped once they pass these bounds, which come from the screen size rather than
     * the view size.
     */
    private int rightBound = ScreenUtils.getScreenWidth();
    private int bottomBound = ScreenUtils.getScreenHeight();

    private Bitmap bubbleBitmap;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;

    private int bubbleWidth;
    private int bubbleHeight;

    public int waveCount = 3;

    private int bubbleResId;
    private List<Bubble> bubbles = new ArrayList<Bubble>();

    private boolean finishImmediately = false;
    private int animationVersion;
    /**
     * stopRequested starts true, so nothing is spawned until startAnimation clears it. Together
     * with finishImmediately it decides when the loop in animationRunnable ends.
     */
    private boolean stopRequested = true;
    private OnBubbleOverListener listener;
    private Paint paint = new Paint();
    /**
     * stopAnimation sets this flag, and onDraw clears it the first time it draws an empty list, so
     * the listener fires once per stop.
     */
    private boolean pendingFinish = false;
    private float density;

    /**
     * running is true while the loop is active, which lets startAnimation avoid scheduling a
     * second loop.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private int spawnWidth = ScreenUtils.getScreenWidth();

    public interface OnBubbleOverListener {
        void onBubbleOver();
    }

    private Runnable animationRunnable = new Runnable() {
        public void run() {
            // The bubbles monitor is held for the whole run, so a second copy of this Runnable
            // would wait until the first one finishes.
            synchronized (bubbles) {
                running.set(true);

                try {
                    // keep running until stopped, then let remaining bubbles fly off unless finishing immediately
                    while (!stopRequested
                            || !finishImmediately && bubbles.size() > 0 && bubbleBitmap != null) {
                        // Each pass lasts at least 3 × 25 × 15 = 1125 ms with the default
                        // waveCount, and a stop is noticed only between passes.
                        for (int i = 0; i < waveCount; i++) {
                            for (int j = 0; j < 25; j++) {
                                Thread.sleep(15);

                                // The "" literal is interned, so this block shares its lock with
                                // onDraw and the other "" blocks, and drawing never sees the list
                                // mid-update.
                                synchronized ("") {
                                    for (int k = 0; k < bubbles.size(); k++) {
                                        if (bubbles.get(k).getX() > rightBound
                                                || bubbles.get(k).getY() > bottomBound) {
                                            // After a removal, k steps back so the element that
                                            // shifted into slot k is still processed.
                                            bubbles.remove(k);
                                            k--;
                                        } else {
                                            bubbles.get(k).resetPosition();
                                        }
                                    }
                                }

                                postInvalidate();
                            }

                            // One new bubble is added per wave, about every 375 ms, and only while
                            // no stop is pending.
                            if (!stopRequested) {
                                synchronized ("") {
                                    bubbles.add(new Bubble());
                                }
                            }
                        }
                    }

                    // However the loop ended, the list is emptied and a last redraw is requested,
                    // so onDraw sees the empty list and can fire the listener.
                    synchronized ("") {
                        bubbles.clear();
                    }
                    postInvalidate();
                    running.set(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public FlyBubbleView(Context context) {
        super(context);
        initView(context);
    }

    public FlyBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setResources(int[] resourceIds) {
        this.resourceIds = resourceIds;
    }

    public void setListener(OnBubbleOverListener l) {
        listener = l;
    }

    /**
     * Returns how many times startAnimation has started a run with resources set.
     */
    public int getVersion() {
        return animationVersion;
    }

    private void initView(Context context) {
        this.context = context;
        bubbles = new ArrayList<Bubble>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // bubbleCount and bubbleSpacing scale with the measured width: a 1080px view gives a count
        // of 216 and a spacing of 54.
        bubbleCount = viewWidth / 5;
        bubbleSpacing = viewWidth / 20;
        setBubbleSize();
    }

    /**
     * Reads the display density, which also feeds the Bubble motion constants, and prepares a 30dp
     * square bitmap from resourceIds[0]. If scaling throws, the unscaled decoded bitmap is used.
     */
    public void setBubbleSize() {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        density = metrics.density;

        bubbleResId = resourceIds[0];
        bubbleWidth = (int) (30 * density);
        bubbleHeight = (int) (30 * density);

        try {
            bubbleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                    getResources(), bubbleResId), bubbleWidth, bubbleHeight, true);
        } catch (Exception e) {
            bubbleBitmap = BitmapFactory.decodeResource(getResources(), bubbleResId);
        }
    }

    /**
     * Reuses the size set by setBubbleSize. Before the first measure that size is 0,
     * createScaledBitmap throws, and the unscaled image is kept.
     */
    public void setPicResource(int id) {
        bubbleResId = id;

        try {
            bubbleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                    getResources(), bubbleResId), bubbleWidth, bubbleHeight, true);
        } catch (Exception e) {
            bubbleBitmap = BitmapFactory.decodeResource(getResources(), bubbleResId);
        }
    }

    public void startAnimation() {
        // Without resources nothing starts, and the error is only logged.
        if (resourceIds == null) {
            Logger.error(new Exception("Resources must be set for FlyBubbleView"));
        } else {
            animationVersion++;
            stopRequested = false;
            finishImmediately = false;

            // If a loop is still winding down after a stop, clearing stopRequested above keeps
            // that loop going instead of starting a new one.
            if (!running.get()) {
                TaskScheduler.schedule(15, animationRunnable);
            }
        }
    }

    /**
     * A single falling bubble: its position, per-step velocity and downward acceleration, plus a
     * random bitmap choice, scale and alpha fixed at creation.
     */
    private class Bubble {
        private float x = 200;
        private float y = 0;
        private float dx = 0;
        private float dy = 0;
        private float ay = 0;
        private int bitmapIndex = 0;
        private float scale = 1; //缩放比例
        private float alpha = 1;  //透明度

        public Bubble() {
            init();
        }

        public void init() {
            // With density 2 and bubbleSpacing 54 (a 1080px view): dx = 216/300 = 0.72, dy starts
            // at 20/50 = 0.4, and ay = 6/200 = 0.03, all in px per 15ms step.
            dx = (bubbleSpacing * density + bubbleSpacing * density) / 300;
            dy = (5 * density + 5 * density) / 50;
            ay = -(-5 * density + 2 * density) / 200;
            x = (float) (Math.random() * spawnWidth);
            y = 0;

            // bitmapIndex is 0 or 1; scale and alpha fall in [0.5, 1).
            bitmapIndex = (int) (Math.random() * 2);
            scale = (float) (Math.random() * 0.5 + 0.5);
            alpha = (float) (Math.random() * 0.5 + 0.5);
        }

        /**
         * Velocity grows by ay before the position moves, so the fall speeds up with every step.
         */
        public void resetPosition() {
            x = x + dx;
            dy = dy + ay;
            y = y + dy;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getScale() {
            return scale;
        }

        public float getAlpha() {
            return alpha;
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized ("") {
            for (int i = 0; i < bubbles.size(); i++) {
                Bubble bubble = bubbles.get(i);
                // The bitmap is cached per index in getStateBitMap, so the scaled size passed here
                // takes effect only on the first call for each index.
                Bitmap image = getStateBitMap(bubble.bitmapIndex, (int)(bubbleWidth * bubble.getScale()), (int)(bubbleHeight * bubble.getScale()));
                paint.setAlpha((int)(bubble.getAlpha() * 255));
                canvas.drawBitmap(image,
                        bubble.getX(), bubble.getY(), paint);
            }

            // This fires only after stopAnimation and once the list is empty. The callback is
            // handed to TaskScheduler.runOnUiThread.
            if ((bubbles.size() == 0) && pendingFinish) {
                pendingFinish = false;

                if (listener != null) {
                    TaskScheduler.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onBubbleOver();
                        }
                    });
                }
            }
        }
    }

    /**
     * Only flags are set here, and the loop reads them after its current pass. Passing true ends
     * the loop without letting bubbles fall; passing false lets the existing bubbles fall off
     * first.
     */
    public void stopAnimation(boolean finishImmediately) {
        stopRequested = true;
        this.finishImmediately = finishImmediately;
        pendingFinish = true;
    }

    /**
     * Index 0 maps to resourceIds[1] and index 1 to resourceIds[0]; any other index returns the
     * default bubble bitmap. Each bitmap is decoded and scaled once, at the size of its first
     * request, and then reused; a failed scale falls back to the unscaled image.
     */
    public Bitmap getStateBitMap(int index, int newWidth, int newHeight) {
        Bitmap bitmap;
        if (index == 0) {
            try {
                if (firstBitmap == null) {
                    firstBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                            getResources(), resourceIds[1]), newWidth, newHeight, true);
                }
            } catch (Exception e) {
                firstBitmap = BitmapFactory.decodeResource(getResources(), resourceIds[1]);
            }
            bitmap = firstBitmap;
        } else if (index == 1) {
            try {
                if (secondBitmap == null) {
                    secondBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                            getResources(), resourceIds[0]), newWidth, newHeight, true);
                }
            } catch (Exception e) {
                secondBitmap = BitmapFactory.decodeResource(getResources(), resourceIds[0]);
            }
            bitmap = secondBitmap;
        } else {
            bitmap = bubbleBitmap;
        }
        return bitmap;
    }
}
