/*
 * Draws a touch-driven unlock grid and records the dots hit as cell indices. Touch events feed
 * addCellAt, which hit-tests every dot, appends each new one to pattern and marks it in selected.
 * onDraw reads the same two fields to draw the joining lines and enlarged dots, coloured by the
 * display mode. A press always starts over, and the callbacks fire in the order start, one
 * cell-added per dot, then detected or cleared.
 */
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.R;

/**
 * Pattern lock grid (size x size dots, 3 x 3 by default). A finger drawn across the dots joins
 * each dot it touches once; on release the listener hears onPatternDetected. The pattern reads as
 * one char per dot in the order drawn, '0' for the top-left dot, row by row ('0'..'8' on 3 x 3).
 */
public class PatternView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        void onPatternDetected();
    }

    private int size = 3;
    /**
     * Cell indices in the order drawn; selected marks the same cells for constant-time lookup.
     */
    private final List<Integer> pattern = new ArrayList<>();
    private boolean[] selected = new boolean[size * size];
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    /**
     * True from press to release; only then does onDraw add the line from the last dot to the
     * finger.
     */
    private boolean drawing = false;
    private float touchX;
    private float touchY;
    private OnPatternListener listener;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int normalColor = Color.WHITE;
    private final int wrongColor;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wrongColor = getResources().getColor(R.color.patch_err);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSize(int size) {
        // selected must be size * size long, so a new size needs the fresh arrays that
        // clearPattern makes.
        this.size = size;
        clearPattern();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        selected = new boolean[size * size];
        displayMode = DisplayMode.Correct;
        drawing = false;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int cell : pattern) {
            // Plain char arithmetic: cell 4 gives '4'. On grids larger than 3 x 3, cells from 10
            // up give the characters after '9'.
            sb.append((char) ('0' + cell));
        }
        return sb.toString();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    private float cellSize() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Cells are square and fit the shorter side: a 300 x 450 content area with size 3 gives
        // 100.
        return Math.min(w, h) / (float) size;
    }

    private float centerX(int cell) {
        float grid = cellSize() * size;
        // Centres the grid in the free space. With that 300 x 450 area the top offset is (450 -
        // 300) / 2 = 75, so cell 4 sits at (150, 225) plus padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - grid) / 2;
        return left + (cell % size + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        float grid = cellSize() * size;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - grid) / 2;
        return top + (cell / size + 0.5f) * cellSize();
    }

    /**
     * Adds the dot under (x, y) if the point is within a third of a cell from its centre and the
     * dot is not in the pattern yet.
     */
    private void addCellAt(float x, float y) {
        float radius = cellSize() / 3;
        for (int cell = 0; cell < size * size; cell++) {
            // A dot counts when the point lies in the square two thirds of a cell wide around its
            // centre, about 33 px each way for a 100 px cell; the first match ends the search.
            if (!selected[cell] && Math.abs(x - centerX(cell)) <= radius && Math.abs(y - centerY(cell)) <= radius) {
                selected[cell] = true;
                pattern.add(cell);
                if (listener != null) {
                    listener.onPatternCellAdded();
                }
                return;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            // Returning false leaves the gesture unconsumed while input or the view is disabled.
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new press discards the previous pattern and its Wrong mode.
                clearPattern();
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched points are checked in order, so a fast swipe still picks up dots passed
                // between events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (listener != null) {
                    // A release that touched no dot reports onPatternCleared instead of a pattern.
                    if (pattern.isEmpty()) {
                        listener.onPatternCleared();
                    } else {
                        listener.onPatternDetected();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
        }
        // Redrawing on every event keeps the trailing line under the finger.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        int color = displayMode == DisplayMode.Wrong ? wrongColor : normalColor;
        linePaint.setColor(color);
        linePaint.setStrokeWidth(cell / 12);
        for (int i = 1; i < pattern.size(); i++) {
            canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
                    centerX(pattern.get(i)), centerY(pattern.get(i)), linePaint);
        }
        if (drawing && !pattern.isEmpty()) {
            int last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
        for (int i = 0; i < size * size; i++) {
            dotPaint.setColor(selected[i] ? color : normalColor);
            // Selected dots use the mode colour and radius cell / 6, and the others are white at
            // cell / 12: about 16.7 and 8.3 px for a 100 px cell.
            canvas.drawCircle(centerX(i), centerY(i), selected[i] ? cell / 6 : cell / 12, dotPaint);
        }
    }
}
