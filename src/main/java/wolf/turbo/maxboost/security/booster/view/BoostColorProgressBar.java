/*
 * Custom view that fills a bar upward from its bottom edge in one of two colours, chosen by the
 * progress level. It overlays a horizontal band with a gradient from transparent to translucent
 * white. The setters only store values; setProgress alone triggers a redraw.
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

public class BoostColorProgressBar extends View {
    private float maxProgress = 100;
    private float progress = 50;
    private int firstProgressColor = Color.rgb(230, 30, 35);
    private int secondProgressColor = Color.rgb(51, 224, 115);

    private float strokeWidth = 4;
    private float gradientOffset = 0;

    private int firstLevel = 0;
    private int secondLevel = 0;

    public BoostColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The styled attributes are obtained and recycled without reading any value, so the field
        // defaults stay in effect until a setter changes them.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        ta.recycle();
        // The band starts 32dp before x = 0, and with its fixed 32dp width its unclamped end is x
        // = 0.
        gradientOffset = -DimenUtil.dpToPx(32, getContext().getResources());
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        RectF rectBg = new RectF(0, 0, height, width);
        Paint bgPaint = new Paint();
        bgPaint.setColor(getResources().getColor(android.R.color.transparent));// 背景
        canvas.drawRoundRect(rectBg, DimenUtil.dpToPx(8, getContext().getResources()), DimenUtil.dpToPx(8, getContext().getResources()), bgPaint);

        int progressColor;
        Paint paint;
        paint = new Paint();
        // Only a positive firstLevel with progress below it selects the first colour. Every other
        // case, including levels left at 0, uses the second colour.
        if (firstLevel > 0 && progress < firstLevel) {
            progressColor = firstProgressColor;
        } else if (secondLevel > 0 && progress > secondLevel) {
            progressColor = secondProgressColor;
        } else {
            progressColor = secondProgressColor;
        }
        paint.setColor(progressColor);
        // The fill's top edge is the height times the unfilled fraction. With max 100, progress 30
        // and height 200, the top is at 140, so the bottom 60px are filled.
        RectF progressRect = new RectF(0, height * (maxProgress - progress) / maxProgress, width, height);
        canvas.drawRect(progressRect, paint);

        //光。。。。。。。。
        float startX = gradientOffset;

        float endX = gradientOffset + DimenUtil.dpToPx(32, getContext().getResources());
        float clampedEndX;
        // The band's end is capped at height * progress / maxProgress, the same fill length the
        // bar uses vertically; with progress 0 the end is 0.
        if (endX >= height * progress / maxProgress) {
            clampedEndX = height * progress / maxProgress;
        } else {
            clampedEndX = endX;
        }

        int colorLeft = Color.argb(0, 255, 255, 255);//转换为透明
        int colorRight = Color.argb(102, 255, 255, 255);//半透明

        // The gradient runs horizontally from alpha 0 to alpha 102 (40%) white between startX and
        // the capped end, and is clamped beyond those points.
        LinearGradient linearGradient = new LinearGradient(
                startX, width,
                clampedEndX, width,
                colorLeft, colorRight, Shader.TileMode.CLAMP);
        Paint gradientPaint = new Paint();
        gradientPaint.setShader(linearGradient);

        RectF rectF = new RectF(startX, 0, clampedEndX, width);
        canvas.drawRect(rectF, gradientPaint);

    }


    public void setFirstLevel(int firstLevel) {
        this.firstLevel = firstLevel;
    }

    public void setSecondLevel(int secondLevel) {
        this.secondLevel = secondLevel;
    }

    public void setFirstProgressColor(int firstProgressColor) {
        this.firstProgressColor = firstProgressColor;
    }

    public void setSecondProgressColor(int secondProgressColor) {
        this.secondProgressColor = secondProgressColor;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(float progress) {
        // Values above maxProgress are ignored and trigger no redraw. Lowering maxProgress later
        // does not clip a progress value already stored.
        if (progress <= maxProgress) {
            this.progress = progress;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

}
