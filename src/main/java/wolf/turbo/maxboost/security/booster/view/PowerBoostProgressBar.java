/*
 * A bar that fills from the bottom in proportion to progress over maxProgress and lays a
 * translucent white gradient band over it. setProgress redraws, while setProgressColor and
 * setMaxProgress only store a value for the next draw.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.util.DimenUtil;

public class PowerBoostProgressBar extends View {

    private float maxProgress = 100;
    private float progress = 50;                 //进度条的进度值

    private float strokeWidth = 4;              //画笔的宽度
    private int warningColor = Color.argb(0x78, 0xe6, 0x1e, 0x23);
    /**
     * Left edge of the gradient band; starting at -32dp with a 32dp width, the band ends at x 0.
     */
    private float shimmerOffset = 0;
    private int progressColor;

    public PowerBoostProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressColor = Color.rgb(0x1a, 0x4f, 0xb2);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        typedArray.recycle();
        shimmerOffset = -DimenUtil.dpToPx(32.0F, getContext().getResources());
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();


        RectF canvasBound = new RectF(0, 0, h, w);
        Paint backPaint = new Paint();
        backPaint.setColor(getResources().getColor(android.R.color.transparent));
        canvas.drawRoundRect(canvasBound, DimenUtil.dpToPx(8.0F, getContext().getResources()), DimenUtil.dpToPx(8.0F, getContext().getResources()), backPaint);

        Paint progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        // The fill's top is the unfilled share of the height: h 200, max 100 and progress 50 give
        // top 100, so the lower half is filled.
        RectF progressRect = new RectF(0, (maxProgress - progress) * h / maxProgress, w, h);
        canvas.drawRect(progressRect, progressPaint);

        float shimmerStartX = shimmerOffset;
        float shimmerWidth = DimenUtil.dpToPx(32.0F, getContext().getResources());
        float shimmerEndX = shimmerStartX + shimmerWidth;
        // Caps the band's right edge at progress * h / maxProgress, e.g. 100 for h 200 at half
        // progress.
        if (shimmerEndX >= progress * h / maxProgress) {
            shimmerEndX = h * progress / maxProgress;
        }
        // Runs from fully transparent to white at alpha 102 of 255, about 40 percent; CLAMP
        // repeats the edge colors outside the band.
        Shader shimmerShader = new LinearGradient(shimmerStartX, w, shimmerEndX, w, Color.argb(0, 0xff, 0xff, 0xff), Color.argb(102, 0xff, 0xff, 0xff), Shader.TileMode.CLAMP);

        Paint shimmerPaint = new Paint();
        shimmerPaint.setShader(shimmerShader);
        RectF shimmerRect = new RectF(shimmerStartX, 0, shimmerEndX, w);
        canvas.drawRect(shimmerRect, shimmerPaint);

    }


    public void setProgressColor(int color) {
        progressColor = color;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(float progress) {
        // Values above maxProgress are dropped, not clamped, so the old progress stays shown;
        // smaller values, negatives included, are taken.
        if (progress > maxProgress) {
            return;
        }

        this.progress = progress;
        invalidate();
    }


    public float getProgress() {
        return progress;
    }
}
