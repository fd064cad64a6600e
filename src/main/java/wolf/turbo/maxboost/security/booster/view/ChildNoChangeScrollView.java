/*
 * ScrollView that never scrolls by itself to reveal a child rectangle, such as a newly focused
 * child.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ChildNoChangeScrollView extends ScrollView {
    public ChildNoChangeScrollView(Context context) {
        super(context);
    }

    public ChildNoChangeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildNoChangeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {

        // A delta of 0 tells ScrollView that no scroll is needed to bring the requested rectangle
        // on screen.
        return 0;//不自动滑动
    }
}
