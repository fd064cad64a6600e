/*
 * A scroll view that lets nested lists keep vertical drags until they reach an edge.
 * dispatchTouchEvent records whether the finger is above or below its press point, onDraw caches
 * this view's window position, and onLayout rebuilds the set of lists found under the single
 * child. onInterceptTouchEvent hit-tests each touch against those lists in window coordinates and
 * declines to intercept while the list under the finger can still scroll that way.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.log.Logger;

public class ListScrollView extends ScrollView {
    private List<ListView> listViews;
    private int[] location;
    /**
     * 1 when the finger is level with or below the press point, 0 when above it; read by
     * onInterceptTouchEvent.
     */
    private int scrollDirection;
    private int touchDownY;
    private int touchMoveY;
    private int viewLeft;
    private int viewTop;

    public ListScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.listViews = new ArrayList<>();
        this.location = new int[2];
        this.touchDownY = 0;
        this.touchMoveY = 0;
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDownY = (int) motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                this.touchMoveY = (int) motionEvent.getY();
                if (this.touchMoveY - this.touchDownY >= 0) {
                    this.scrollDirection = 1;
                    break;
                }
                this.scrollDirection = 0;
                break;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Touch coordinates are local to this view, so adding the cached window offset puts them
        // in the same space as getLocationInWindow: a touch at y 50 with this view at window y 300
        // gives 350.
        int x = ((int) motionEvent.getX()) + this.location[0];
        int y = ((int) motionEvent.getY()) + this.location[1];
        for (int i = 0; i < this.listViews.size(); i++) {
            ListView listView = this.listViews.get(i);
            if (listView.getVisibility() == View.VISIBLE) {
                int[] listLocation = new int[2];
                listView.getLocationInWindow(listLocation);
                int width = listView.getWidth();
                int height = listView.getHeight();
                // Hit test is inclusive on all four edges; both points are in window coordinates.
                if (x >= listLocation[0] && x <= listLocation[0] + width && y >= listLocation[1] && y <= listLocation[1] + height) {
                    // Let the scroll view take over once the list cannot scroll further in the drag direction
                    if (!listView.canScrollVertically(1) && this.scrollDirection == 0
                            || !listView.canScrollVertically(-1) && this.scrollDirection == 1) {
                        // Leaves the loop, so no later list is checked and the default ScrollView
                        // interception decides.
                        break;
                    }
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Depth-first walk that adds each ListView it reaches without descending into it, so rows are
     * not searched; each non-list group with at least one child is set non-focusable.
     */
    private void collectListViews(View view) {
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (!(view instanceof ListView)) {
                    collectListViews(((ViewGroup) view).getChildAt(i));
                    view.setFocusable(false);
                }
            }
            if (view instanceof ListView) {
                this.listViews.add((ListView) view);
            }
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.viewTop = getTop();
        this.viewLeft = getLeft();
        getLocationInWindow(this.location);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Expects exactly one child; any other count only logs a stack trace and layout goes on.
        if (getChildCount() != 1) {
            try {
                throw new Exception();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        // Clearing first keeps lists from being added twice over repeated layouts; with no child
        // getChildAt(0) is null and nothing is collected.
        this.listViews.clear();
        collectListViews(getChildAt(0));
    }

    /**
     * Returning zero stops ScrollView from scrolling by itself to bring a focused or resized child
     * into view.
     */
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }
}
