package wolf.turbo.maxboost.security.booster.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The apps suggested for locking, and the sizes of the home pages' sliding cards (px, from the
 * screen at class load).
 */
public class DefaultLockedApps {
    /**
     * Apps that hold private messages, photos, mail or payments.
     */
    public static final Set<String> packageNames = new HashSet<>(Arrays.asList(
            "com.whatsapp",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.instagram.android",
            "com.snapchat.android",
            "com.twitter.android",
            "org.telegram.messenger",
            "com.viber.voip",
            "jp.naver.line.android",
            "com.kakao.talk",
            "com.tencent.mm",
            "com.skype.raider",
            "com.google.android.gm",
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.google.android.apps.photos",
            "com.android.gallery3d",
            "com.android.contacts",
            "com.google.android.contacts",
            "com.android.vending",
            "com.paypal.android.p2pmobile"));

    /**
     * Height of the transparent part above a card, which shows the page's header; the card
     * slides up over it.
     */
    public static final int cardStubHeight = ScreenUtils.dp2Px(300);

    /**
     * A card is at least a screen tall, so it can always slide the whole stub height.
     */
    public static final int cardMinHeight = ScreenUtils.getScreenHeight();

    /**
     * The slide distance, over which the header's shadow fades in: the stub height.
     */
    public static final int scrollRange = cardStubHeight;
}
