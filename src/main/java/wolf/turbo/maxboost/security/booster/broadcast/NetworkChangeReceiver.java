/*
 * Turns connectivity broadcasts into NetworkState events on the default EventBus, one per detailed
 * state of the network in the broadcast. The active network type and the Wi-Fi SSID are read for
 * every broadcast, before the action is checked, but only the CONNECTED event carries them. Other
 * states send a status word with null and 0 fields.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.activity.NetworkStatusActivity;
import wolf.turbo.maxboost.security.booster.model.holder.NetworkState;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This describes the current default network, which can differ from the network in the
        // broadcast's extra.
        int netWorkType = NetworkUtils.getNetWorkType(cm.getActiveNetworkInfo());
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // The SSID comes from WifiManager whatever the network type, and is cleaned by
        // NetworkStatusActivity.extractSSIDString.
        String ssid = NetworkStatusActivity.extractSSIDString(info.getSSID());
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // EXTRA_NETWORK_INFO describes the network this broadcast is about.
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState detailState = networkInfo.getDetailedState();
            switch (detailState) {
                case CONNECTING:
                    EventBus.getDefault().post(new NetworkState("connecting", null, 0, null));
                    break;
                case OBTAINING_IPADDR:
                    // No event is posted here, so subscribers keep the previous state until the
                    // next one arrives.
                    break;
                case CONNECTED:
                    EventBus.getDefault().post(new NetworkState("connected", ssid, netWorkType, networkInfo));
                    break;
                case SCANNING:
                    // Subscribers must match the status word exactly as spelled here, "scaning".
                    EventBus.getDefault().post(new NetworkState("scaning", null, 0, null));
                    break;
                // All remaining states, such as DISCONNECTED, FAILED or AUTHENTICATING, share the
                // "default" status.
                default:
                    EventBus.getDefault().post(new NetworkState("default", null, 0, null));
            }
        }
    }
}
