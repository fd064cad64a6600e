/*
 * A ScrollView that classifies drags as direction 3 (finger moving down) or 4 (finger moving up)
 * and passes scroll changes, with the last touch event and that direction, to one listener. A
 * release or cancel forces one callback at the current position so the listener sees it, then
 * clears the direction; while it is 0 no scroll change is forwarded.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    // ScrollView滚动接口
    private OnScrollChangedListener listener = null;

    public void setScrollViewListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastEvent = event;
                onScrollChanged(getScrollX(), getScrollY(), getScrollX(),
                        getScrollY());
                scrollState = 0;
                lastY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastEvent != null) {
                    // Compared with the previous event, not the press, so the direction changes
                    // only after a 10-pixel step between two events; smaller steps keep the last
                    // direction.
                    if (event.getY() - lastY >= 10) {
                        scrollState = 3;
                    } else if (lastY - event.getY() >= 10) {
                        scrollState = 4;
                    }
                }
                break;

            default:
                break;
        }
        lastEvent = event;
        lastY = event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (listener != null && scrollState != 0) {
            listener.onScrollChanged(this, x, y, oldx, oldy, lastEvent, scrollState);
        }
    }

    private int scrollState;

    private MotionEvent lastEvent;
    private float lastY = 0;

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public interface OnScrollChangedListener {
        public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy, MotionEvent lastEvent, int direction);
    }
}
