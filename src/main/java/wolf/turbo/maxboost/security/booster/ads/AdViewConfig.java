/*
 * Answers AdViewManager's queries for one native ad placed inside a given root view, from the six
 * constructor values or fixed defaults. Both ad containers are looked up under containerView on
 * every call, so that view must hold layout_admob and nativeAdContainer. The banner flag chooses
 * the banner Facebook layout and an 80 dp AdMob height, against the big-result layout and 250 dp.
 * The event hooks do nothing here, and subclasses such as the detail screen's config override
 * getters to change layout or spacing.
 */
package wolf.turbo.maxboost.security.booster.ads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;

public class AdViewConfig implements AdViewManager.Callback {
    private View containerView;
    private String fbKey;
    private String admobKey;
    private int admobType;
    private String placement;
    protected boolean banner;

    public AdViewConfig(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
        this.containerView = containerView;
        this.fbKey = fbKey;
        this.admobKey = admobKey;
        this.admobType = admobType;
        this.placement = placement;
        this.banner = banner;
    }

    @Override
    public FrameLayout getAdmobContainerView() {
        return (FrameLayout) containerView.findViewById(R.id.layout_admob);
    }

    @Override
    public LinearLayout getFbContainerView() {
        return (LinearLayout) containerView.findViewById(R.id.nativeAdContainer);
    }

    @Override
    public int getFbViewRes() {
        return banner ? R.layout.layout_facebook_ad_banner : R.layout.layout_facebook_ad_big_result;
    }

    @Override
    public int getAdmobViewRes(int width, boolean isCurrentAssetAd) {
        // The width argument is not used; only whether the current ad is an app-install asset
        // picks the layout.
        return isCurrentAssetAd ?
                R.layout.layout_admob_advanced_app_install_ad :
                R.layout.layout_admob_advanced_content_ad;
    }

    @Override
    public String getAdmobKey() {
        return admobKey;
    }

    @Override
    public String getFbKey() {
        return fbKey;
    }

    @Override
    public int getAdmobWidth() {
        // AdMob width is always the full screen width in pixels.
        return ScreenUtils.getScreenWidth();
    }

    @Override
    public int getAdmobHeight() {
        // Converted from dp to pixels, so on a screen with density 2 a banner gets 160 px and a
        // non-banner 500 px.
        return banner ? ScreenUtils.dp2Px(80) : ScreenUtils.dp2Px(250);
    }

    @Override
    public void onAdShow() {

    }

    @Override
    public void onAdClicked(boolean isAdmob) {

    }

    @Override
    public boolean isBanner() {
        return banner;
    }

    @Override
    public boolean shouldLogClickTime() {
        return true;
    }

    @Override
    public int getAdmobType() {
        // With no AdMob key the type is forced to 0 whatever the constructor received; with a key
        // set and type 2 passed in, 2 is returned.
        return StringUtils.isEmpty(admobKey) ? 0 : admobType;
    }

    @Override
    public ImageView getSmallIconView() {
        return null;
    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onRefreshClicked() {

    }

    @Override
    public int getMediaViewPaddingLeft() {
        // The left and right media padding are each 6 dp, converted to pixels.
        return ScreenUtils.dp2Px(6);
    }

    @Override
    public int getMediaViewPaddingRight() {
        return ScreenUtils.dp2Px(6);
    }

    @Override
    public int getMediaViewHeight() {
        return 0;
    }

    @Override
    public int getAdViewMarginLeft() {
        return 0;
    }

    @Override
    public int getAdViewMarginRight() {
        return 0;
    }

    @Override
    public int getAdViewPaddingLeft() {
        return -1;
    }

    @Override
    public int getAdViewPaddingTop() {
        return -1;
    }

    @Override
    public int getAdViewPaddingRight() {
        return -1;
    }

    @Override
    public int getAdViewPaddingBottom() {
        return -1;
    }

    @Override
    public int getBgColor() {
        return -1;
    }

    @Override
    public Drawable getBgDrawable() {
        return null;
    }
}
