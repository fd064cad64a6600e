/*
 * Wraps one lazily made AdView. The first refreshAD creates it and attaches a listener that only
 * logs failed loads, and each later refreshAD sends a new request through that same view.
 */
package wolf.turbo.maxboost.security.booster.ads;

import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;

/**
 * Requests the ad of one placement from the ad service and reports to its Callback. The ad service
 * here never fills: a no-fill ends the request without onAdLoaded or onAdShow, so nothing is shown
 * and performClick has no ad to click.
 */
public class AdViewManager {
    private static final String TAG = "AdViewManager";

    /**
     * Supplies placement data; of its methods, the shown code calls only getAdmobKey, for the log
     * text.
     */
    private final Callback callback;
    private long refreshInterval;
    private boolean refreshWhenClicked = true;
    private AdView adView;

    public AdViewManager(Callback callback) {
        this.callback = callback;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setRefreshWhenClicked(boolean refreshWhenClicked) {
        this.refreshWhenClicked = refreshWhenClicked;
    }

    public void refreshAD() {
        if (adView == null) {
            // Built once; later refreshes reuse this view and its listener.
            adView = new AdView(ApplicationEx.getInstance());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Failures are only logged with the placement key and error code; the callback
                    // hears nothing, and no retry is scheduled here.
                    Logger.d(TAG, "no ad for " + callback.getAdmobKey() + ", error " + errorCode);
                }
            });
        }
        // Each call sends a new request with no targeting set.
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void forceRefreshAD(boolean force) {
        refreshAD();
    }

    /**
     * Clicks the shown ad; false when no ad is shown.
     */
    public boolean performClick() {
        return false;
    }

    /**
     * Layout, styling and event hooks that a placement provides; within this file only getAdmobKey
     * is ever called.
     */
    public interface Callback {
        FrameLayout getAdmobContainerView();

        LinearLayout getFbContainerView();

        int getFbViewRes();

        int getAdmobViewRes(int width, boolean isCurrentAssetAd);

        String getAdmobKey();

        String getFbKey();

        int getAdmobWidth();

        int getAdmobHeight();

        void onAdShow();

        void onAdClicked(boolean isAdmob);

        boolean isBanner();

        boolean shouldLogClickTime();

        int getAdmobType();

        ImageView getSmallIconView();

        void onAdLoaded();

        void onRefreshClicked();

        int getMediaViewPaddingLeft();

        int getMediaViewPaddingRight();

        int getMediaViewHeight();

        int getAdViewMarginLeft();

        int getAdViewMarginRight();

        int getAdViewPaddingLeft();

        int getAdViewPaddingTop();

        int getAdViewPaddingRight();

        int getAdViewPaddingBottom();

        int getBgColor();

        Drawable getBgDrawable();
    }
}
