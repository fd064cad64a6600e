package wolf.turbo.maxboost.security.booster.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.BatterySaveActivity;
import wolf.turbo.maxboost.security.booster.activity.BoostResultActivity;
import wolf.turbo.maxboost.security.booster.activity.ChildLockerActivity;
import wolf.turbo.maxboost.security.booster.activity.CoolerActivity;
import wolf.turbo.maxboost.security.booster.activity.JunkCleanActivity;
import wolf.turbo.maxboost.security.booster.activity.SecurityScanActivity;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;

/**
 * Cards on the result pages recommending the other features: junk 1, boost 4, battery 8,
 * cooler 16, Wi-Fi scan 32, full scan 64, and the app lock while no password is set. A result
 * page writes the chosen feature id under one of the keys below and the feature page reads it
 * back under another; they are all the same key.
 */
public class FeatureFillView extends LinearLayout {
    public static final String EXTRA_FEATURE = "feature_id";
    public static final String EXTRA_FEATURE_FLAG = EXTRA_FEATURE;
    public static final String EXTRA_FEATURE_TYPE = EXTRA_FEATURE;
    public static final String EXTRA_FEATURE_INDEX = EXTRA_FEATURE;
    public static final String EXTRA_FEATURE_ID = EXTRA_FEATURE;
    public static final String RECEIVE_FINISH = EXTRA_FEATURE;
    public static final String SCAN_ACTION_TYPE = EXTRA_FEATURE;
    private static final int FEATURE_SMART_LOCK = 128;

    public interface FeatureSelectListener {
        void onFeatureSelected(int featureId, Intent intent);
    }

    private Activity activity;
    private int selfFeature;
    private boolean backToMain;
    private FeatureSelectListener listener;
    private boolean smartLockShown;

    public FeatureFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The security result page: its own feature is the one its scan page handed on. */
    public int prepareContent(Activity activity, boolean backToMain, FeatureSelectListener listener) {
        return prepareContent(activity, activity.getIntent().getIntExtra(EXTRA_FEATURE, 64), backToMain, listener);
    }

    /** Fills in a card for every feature but selfFeature; returns the number of cards. */
    public int prepareContent(Activity activity, int selfFeature, boolean backToMain, FeatureSelectListener listener) {
        this.activity = activity;
        this.selfFeature = selfFeature;
        this.backToMain = backToMain;
        this.listener = listener;
        removeAllViews();
        addCard(1, R.string.junk_clean, JunkCleanActivity.class);
        addCard(4, R.string.boost_page, BoostResultActivity.class);
        addCard(8, R.string.page_battery_save, BatterySaveActivity.class);
        addCard(16, R.string.page_cpu_cooler, CoolerActivity.class);
        if (selfFeature != 32) {
            addCard(64, R.string.page_security_scan, SecurityScanActivity.class);
        }
        smartLockShown = !UnlockTimer.isPasswordStored(activity);
        if (smartLockShown) {
            addCard(FEATURE_SMART_LOCK, R.string.page_app_locker, ChildLockerActivity.class);
        }
        return getChildCount();
    }

    /** Called when the ad area gives way to the cards: fills them in again from the current state. */
    public void prepareAdView() {
        if (activity != null) {
            prepareContent(activity, selfFeature, backToMain, listener);
        }
    }

    public boolean hasShowSmartLock() {
        return smartLockShown;
    }

    private void addCard(final int featureId, int titleId, final Class<?> target) {
        if (featureId == selfFeature) {
            return;
        }
        TextView card = new TextView(getContext());
        card.setText(ResourceUtils.getString(titleId));
        card.setTextColor(Color.WHITE);
        card.setTextSize(16);
        card.setBackgroundColor(Color.rgb(0x1a, 0x4f, 0xb2));
        int padding = ScreenUtils.dp2Px(16);
        card.setPadding(padding, padding, padding, padding);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = ScreenUtils.dp2Px(8);
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentUtils.createActivityStartIntent(activity, target);
                intent.putExtra("back_to_main", backToMain);
                if (featureId == 64) {
                    intent.putExtra("scan_type", 0);
                }
                listener.onFeatureSelected(featureId, intent);
            }
        });
        addView(card, params);
    }
}
