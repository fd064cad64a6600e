/*
 * A GridView that measures to its full content height and reports touches landing on blank space,
 * away from any item, to an optional listener, while normal grid touch handling still runs
 * afterward.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 fits the size bits of a measure spec, so AT_MOST with it lets
        // every row be laid out.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }

    /**
     * Point of the last press on blank space, zeroed on a blank release; used to filter out small
     * moves.
     */
    private float downX;
    private float downY;
    private OnTouchBlankListener touchBlankListener;

    public interface OnTouchBlankListener {
        void onTouchBlank(MotionEvent event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchBlankListener != null) {
            if (!isEnabled())
                // A disabled view that is clickable still consumes the touch
                // events, it just doesn't respond to them.
                return isClickable() || isLongClickable();

            final int action = event.getActionMasked();
            final float x = event.getX();
            final float y = event.getY();
            final int position = pointToPosition((int) x, (int) y);
            // pointToPosition returns INVALID_POSITION when the point is over no item, which is
            // what counts as blank here.
            if (position == INVALID_POSITION) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX = x;
                        downY = y;
                        touchBlankListener.onTouchBlank(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        downX = 0;
                        downY = 0;
                        touchBlankListener.onTouchBlank(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Reported only past 10 pixels on either axis from the press point: a
                        // press at (100,100) moved to (105,112) is reported because 12 > 10.
                        if (Math.abs(downX - x) > 10 || Math.abs(downY - y) > 10) {
                            touchBlankListener.onTouchBlank(event);
                        }
                        break;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 设置GridView空白区域的触摸监听器。
     *
     * @param listener OnTouchBlankListener监听器。
     */
    public void setOnTouchBlankPositionListener(OnTouchBlankListener listener) {
        touchBlankListener = listener;
    }
}
