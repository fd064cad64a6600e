/*
 * Fades a companion shadow view with scroll position and, on release, snaps the content open to a
 * set range or back to the top. prepareContent must run first: it wraps the content in a
 * LinearLayout, adds it and registers this view as its own scroll listener, and only then do
 * setShadowBrotherView and bindStubAction take effect. The direction from ObservableScrollView, 3
 * or 4, picks both the fade formula and the snap target, and each callback is passed on to the
 * optional OnScrollListener.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.DefaultLockedApps;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;

public class MainPageScrollView extends ObservableScrollView implements View.OnClickListener, ObservableScrollView.OnScrollChangedListener {

    public static String KEY_SUCTION_TYPE = "suction_type";

    private View shadowView;
    private Map<Integer, View> stubViews = new HashMap<>();
    /**
     * Scroll distance used both as the upward snap target and as the scale for the shadow fade.
     */
    private float scrollRange = DefaultLockedApps.scrollRange;
    private boolean animating = false;
    private OnScrollListener scrollListener;
    private boolean prepared;

    public MainPageScrollView(Context context) {
        super(context);
    }

    public MainPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPageScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShadowBrotherView(View view) {
        if (prepared) {
            this.shadowView = view;
        }
    }

    public View getStubView(int resId) {
        return findViewById(resId);

    }

    public void setListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Each id found in the content gets this view as its click listener; an id not found makes the
     * call fail, which is logged, and the loop goes on.
     */
    public void bindStubAction(Map<Integer, View> actions) {
        if (!prepared) {
            Logger.error(new Exception("MainPageScrollView should be prepared before bindStubAction"));
        } else {
            stubViews.putAll(actions);
            for (int id : actions.keySet()) {
                try {
                    findViewById(id).setOnClickListener(this);
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }
        }
    }

    public void prepareContent(Activity activity, ViewGroup view) {
        prepareContent(activity, 240, view);
    }

    public void prepareContent(Activity activity, int paddingTop, ViewGroup view) {
        // Runs once; later calls are ignored, so the content cannot be replaced.
        if (!prepared) {
            LinearLayout layout = new LinearLayout(activity);
            layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            prepared = true;
            setScrollViewListener(this);
        }
    }

    public <T extends View> T findViewById(Class<T> tClass, int id) {
        View view = findViewById(id);
        if (view == null) {
            return null;
        }
        return (T) view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // performClick fires the mapped view's own click handling in place of the tapped one.
        if (stubViews.containsKey(id)) {
            View view = stubViews.get(id);
            view.performClick();
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, final int x, final int y, int oldx, int oldy, MotionEvent lastEvent, final int suctionType) {
        if (shadowView != null) {
            // Direction 4 fades in over half the range: with range 400, scrollY 100 gives alpha
            // 0.5 and 200 gives full. Otherwise 100 gives 1 - 300/400 = 0.25.
            if (4 == suctionType) {
                shadowView.setAlpha(Math.min(1.f, getScrollY() / (scrollRange / 2.f)));
            } else {
                shadowView.setAlpha(1 - Math.min(1.f, (scrollRange - getScrollY()) / scrollRange));
            }
        }
        boolean scrolling = false;

        switch (lastEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animating = false;
                break;
            case MotionEvent.ACTION_UP:
                if (getScrollY() <= ScreenUtils.dp2Px(10)) {
                    break;
                }
                // Snaps only after an upward drag, or a downward drag released more than 10dp
                // short of the range; a downward release near or past the range stays put.
                if (4 != suctionType && (3 != suctionType || !(getScrollY() < scrollRange - ScreenUtils.dp2Px(10)))) {
                    break;
                }
                animating = true;
                scrolling = true;
                final int startScrollY = getScrollY();
                final float startAlpha = shadowView != null ? shadowView.getAlpha() : 0;
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Upward drags snap to the range, or stay put when already past it;
                        // downward drags snap to 0.
                        final int maxValue = 4 == suctionType ? Math.max(startScrollY, (int) scrollRange) : 0;
                        ObjectAnimator animator = ObjectAnimator.ofInt(MainPageScrollView.this, "scrollY", startScrollY, maxValue);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setDuration(200);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int animatedScrollY = (Integer) valueAnimator.getAnimatedValue();
                                if (shadowView == null) {
                                    return;
                                }
                                if (4 == suctionType) {
                                    // Alpha goes from the start alpha at the release point to 1 at
                                    // the end value.
                                    shadowView.setAlpha(startAlpha + valueAnimator.getAnimatedFraction() * (1 - startAlpha));
                                } else {
                                    // Alpha shrinks with scroll position and reaches 0 at the top:
                                    // starting at 300 with alpha 0.6, it is 0.3 at 150.
                                    shadowView.setAlpha(animatedScrollY * startAlpha / startScrollY);
                                }
                            }
                        });
                        animator.start();
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                animating = false;
                break;
        }
        if (scrollListener != null) {
            // snapping is true only for the release that started the animation; its frames are not
            // forwarded, since ObservableScrollView clears its direction on release.
            scrollListener.onScroll(getScrollY(), suctionType, scrolling);
        }
    }

    @Override
    public void fling(int velocityY) {
        // Zero velocity is passed on, so lifting the finger adds no fling momentum and movement
        // after release comes only from the snap animation.
        super.fling(0);
    }

    public interface OnScrollListener {
        public void onScroll(int scrollY, int suctionType, boolean snapping);
    }
}
