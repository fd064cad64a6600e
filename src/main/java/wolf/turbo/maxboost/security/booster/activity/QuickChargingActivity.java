/*
 * Full-screen charging screen that hosts a QuickChargingPage inside a scroll view and lets the
 * user swipe up to dismiss it. The scroll listener drives the page's unlock animation while
 * dragging. On release it either slides the content off the top and finishes, or scrolls back to
 * the top. The touch listener records whether a gesture began near the bottom of the screen and
 * decides from that whether the scroll view may scroll. The activity also finishes on an
 * "action_finish_quick_charging" broadcast or on a TouchState event that is not a long press; the
 * receiver and EventBus registrations made in onCreate are removed in onDestroy.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.log.CallerInfo;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.ChargingUpdateEvent;
import wolf.turbo.maxboost.security.booster.model.holder.TouchState;
import wolf.turbo.maxboost.security.booster.quickcharge.QuickChargingPage;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.view.ObservableScrollView;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

/**
 * <h2>急速充电</h2>
 */
public class QuickChargingActivity extends BaseActivity {
    /**
     * Holds the charging page built in initViews; resume and back presses are passed on to it.
     */
    private QuickChargingPage waveView;
    private LinearLayout rootLayout;
    private ObservableScrollView scrollView;
    private FinishReceiver finishReceiver = new FinishReceiver();
    /**
     * Set by an ACTION_DOWN inside the bottom 72dp of the screen and cleared on ACTION_UP; it
     * decides which touches the scroll view gets.
     */
    private boolean startedFromBottom;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quickcharge_screensaver);
        // Views are built before the broadcast receiver and EventBus registrations, so their
        // callbacks never find waveView unset.
        initViews();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_finish_quick_charging");
        registerReceiver(finishReceiver, intentFilter);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override protected void onResume() {
        super.onResume();

        try {
            // Applied on every resume, since the system bars can come back while the screen is
            // away; any exception is ignored.
            hideSystemUiBarFromView(this.getWindow().getDecorView());
        } catch (Exception e) {
        }
        waveView.pageOnResume();
    }

    private void initViews() {
        // A Turkish language setting selects a separate page layout.
        int layoutId = LanguageManager.get().getLanguage().equals("tr") ? R.layout.layout_quick_charging_page_tr : R.layout.layout_quick_charging_page;
        waveView = new QuickChargingPage(this, layoutId, false);
        rootLayout = findViewById(LinearLayout.class, R.id.layout_root);
        rootLayout.addView(waveView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView = findViewById(ObservableScrollView.class, R.id.layout_scroll);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollViewListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView view, int x, final int y, int oldx, int oldy, MotionEvent ev, int scrollState) {
                if (ev != null) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // While dragging, the current scroll offset drives the page's unlock
                            // animation.
                            waveView.doUnlockAnimation(y);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Dismissal needs an offset of at least 100dp and a scroll state of 4.
                            // For example, if dp2Px(100) is 300, a release at y = 350 dismisses
                            // and one at y = 200 springs back.
                            if (y >= ScreenUtils.dp2Px(100) && 4 == scrollState) {
                                /*
                                 * If the offset is at least 100dp at the moment the finger was lifted up, let it keep on scrolling and finish
                                 * current Activity in the end.
                                 * */
                                Animation scale = new TranslateAnimation(0, 0, 0, -(scrollView.getHeight() - y));
                                scale.setDuration(300);
                                scale.setFillAfter(true);
                                scale.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        finish();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                scrollView.clearAnimation();
                                scrollView.startAnimation(scale);
                                waveView.enableWaveView(false);
                            } else {
                                // Scrolls back to the top and resets the unlock animation to
                                // offset 0.
                                TaskScheduler.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.smoothScrollTo(0, 0);
                                        waveView.doUnlockAnimation(0);
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean touchFromBottomHandled = false;
                // Any touch closes the page's menu first.
                if (waveView.isMenuShowed()) {
                    waveView.hideMenu();
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The bottom band starts at the screen height minus 72dp; only a press
                        // inside it marks the gesture as started from the bottom.
                        if (!startedFromBottom && event.getY() >= (ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(72))) {
                            startedFromBottom = true;
                            touchFromBottomHandled = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchFromBottomHandled = startedFromBottom;
                        startedFromBottom = false;
                        break;
                }
                // Returning true consumes the touch, so the scroll view never scrolls. Only
                // gestures that began in the bottom band return false, letting the scroll view
                // move and take the release. A press elsewhere returns true and the page stays
                // still.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    return !touchFromBottomHandled;
                } else {
                    return !startedFromBottom;
                }
            }
        });
    }

    /**
     * 隐藏顶部系统栏 状态栏
     */
    public void hideSystemUiBarFromView(View view) {
        try {
            // These base flags are ORed with the view's current flags and written only when
            // IMMERSIVE_STICKY is not yet set. Repeated calls from onResume therefore change
            // nothing once the sticky mode is on. The version checks add the hide-navigation,
            // fullscreen and sticky flags on systems that support them.
            int newVis = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            int oldVis = view.getSystemUiVisibility();
            boolean immersiveStickyMissing = (oldVis & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (immersiveStickyMissing) {
                newVis = oldVis | newVis;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    newVis |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    newVis |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    newVis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                view.setSystemUiVisibility(newVis);
            }
        } catch (Exception ignore) {
        }
    }

    public void onEventMainThread(ChargingUpdateEvent event) {
    }

    public void onEventMainThread(TouchState event) {
        // A TouchState that is not a long press closes the screen.
        if (!event.longPress) {
            finish();
        }
    }

    @Override protected void onDestroy() {
        // The receiver and the EventBus subscription are both removed before super.onDestroy.
        unregisterReceiver(finishReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override public void onBackPressed() {
        if (null != waveView) {
            // Back is passed to the page; the activity does not finish here.
            waveView.onBackPressed();
        }
    }

    class FinishReceiver extends BroadcastReceiver {
        /**
         * Any broadcast this receiver gets closes the screen; it is registered only for
         * "action_finish_quick_charging".
         */
        @Override public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
