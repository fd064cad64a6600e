/*
 * Reads the Play Store INSTALL_REFERRER broadcast, URL-decodes the referrer, and stores its
 * "channel" and "sub_ch" values in AppPrefs. The full decoded referrer is stored only when a
 * channel pair is present, and utm_source is only logged. Any exception is caught and dropped, so
 * pairs handled before the failure stay stored.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;

import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.log.Logger;

public class InstallRefererReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action.equals("com.android.vending.INSTALL_REFERRER") && intent.hasExtra("referrer")) {
                Logger.d("InstallRefererReceiver", "Install:" + intent.getStringExtra("referrer"));
                // Decoding comes before splitting, so an encoded separator becomes a real one:
                // "channel%3Dabc%26sub_ch%3Dx" decodes to "channel=abc&sub_ch=x" and yields two
                // pairs.
                String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
                String utm_source = "";
                // The referrer is a list of key=value pairs joined by '&'
                String[] result = referrer.split("&");
                for (String raw : result) {
                    // -1 keeps an empty value, so "key=" gives "" rather than ending the loop
                    String[] temp = raw.split("=", -1);

                    // When a matching key has no '=', temp has one element, reading temp[1]
                    // throws, and the catch below ends the whole loop.
                    if (temp[0].equals("utm_source")) {
                        // When a key repeats, the later pair wins, and the same holds for channel
                        // and sub_ch in prefs.
                        utm_source = temp[1];
                    } else if (temp[0].equals("channel")) {
                        String channel = temp[1];
                        AppPrefs.setString("channel", channel);
                        // The referrer is saved again for each channel pair, but the value is the
                        // same decoded string each time.
                        AppPrefs.setString("referrer", referrer);
                    } else if (temp[0].equals("sub_ch")) {
                        String subChannel = temp[1];
                        AppPrefs.setString("sub_ch", subChannel);
                    }
                }
                // utm_source stays "" when no such pair was found, giving "Install()".
                String desc = String.format("Install(%s)", utm_source);
                Logger.d("InstallRefererReceiver", desc);

            }
        } catch (Exception e) {
        }
    }
}
