/*
 * Each frame draws two strokes in the same rectangle: the full background circle, then the
 * progress arc. progress is what is drawn and targetProgress is where the next animation ends.
 * setProgress sets both and repaints at once, while setProgressAnim only stores the target, which
 * shows only after startCustomAnimation. The animation rewrites progress on each frame and
 * invalidates, so onDraw draws every step. Duration and listener are read when an animation
 * starts, so they must be set before that call.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import wolf.turbo.maxboost.security.booster.util.DimenUtil;

/**
 * Ring that shows progress (0-100) as an arc over a background circle, from startAngle in the
 * chosen direction. startCustomAnimation moves the arc from its current value to the value given
 * to setProgressAnim.
 */
public class CircleProgressBar extends View {
    private int progress;
    private int targetProgress;
    /**
     * Canvas angles count clockwise from three o'clock, so -90 starts the arc at the top.
     */
    private int startAngle = -90;
    private boolean clockwise = true;
    private int circlePaintColor = Color.rgb(0x17, 0xe2, 0x69);
    private int circleProgressBgColor = Color.argb(0x24, 0x4e, 0x58, 0x6a);
    private int circleWidth;
    private long animationDuration = 1000;
    private Animation.AnimationListener animationListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke defaults to 6 dp, converted with the view's own resources.
        circleWidth = DimenUtil.dpToPx(6, context.getResources());
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the rectangle is inset by half the stroke width plus
        // padding to keep the ring from being clipped at the view's edges.
        float half = circleWidth / 2f;
        bounds.set(half + getPaddingLeft(), half + getPaddingTop(),
                getWidth() - half - getPaddingRight(), getHeight() - half - getPaddingBottom());
        paint.setStrokeWidth(circleWidth);
        paint.setColor(circleProgressBgColor);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(circlePaintColor);
        // Clamping makes out-of-range values draw an empty or full arc; progress 25 gives a 90
        // degree sweep.
        float sweep = 360f * Math.max(0, Math.min(100, progress)) / 100f;
        // A negative sweep makes drawArc go counterclockwise from startAngle.
        canvas.drawArc(bounds, startAngle, clockwise ? sweep : -sweep, false, paint);
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Keeping the target equal means a later startCustomAnimation without setProgressAnim runs
        // from a value to itself and changes nothing.
        this.targetProgress = progress;
        invalidate();
    }

    public void setProgressAnim(int target) {
        this.targetProgress = target;
    }

    public void setAnimationDuration(long duration) {
        this.animationDuration = duration;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.animationListener = listener;
    }

    public void setCirclePaintColor(int color) {
        this.circlePaintColor = color;
        invalidate();
    }

    public void setCircleProgressBgColor(int color) {
        this.circleProgressBgColor = color;
        invalidate();
    }

    public void setCircleWidth(int width) {
        this.circleWidth = width;
        invalidate();
    }

    public void startCustomAnimation() {
        // from and to are fixed when the animation starts, so a setProgressAnim call made while it
        // runs takes effect only at the next start.
        final int from = progress;
        final int to = targetProgress;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With from 20, to 80 and interpolatedTime 0.5, progress becomes 20 + 30 = 50.
                progress = from + Math.round((to - from) * interpolatedTime);
                invalidate();
            }
        };
        animation.setDuration(animationDuration);
        animation.setAnimationListener(animationListener);
        startAnimation(animation);
    }
}
