/*
 * Logs the current Wi-Fi BSSID when a connectivity broadcast reports its network as CONNECTED and
 * the active network is Wi-Fi. It posts no events and stores nothing.
 */
package wolf.turbo.maxboost.security.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;

public class WifiConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network type is read for every broadcast, before the action is checked.
        int netWorkType = NetworkUtils.getNetWorkType(cm.getActiveNetworkInfo());
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState detailState = networkInfo.getDetailedState();
            if (detailState == NetworkInfo.DetailedState.CONNECTED) {
                // The state is taken from the broadcast's own NetworkInfo, but the type from the
                // active network. So a CONNECTED broadcast about another network still logs the
                // BSSID while Wi-Fi is the active network.
                if (networkInfo.isConnected() && netWorkType == ConnectivityManager.TYPE_WIFI) {
                    Logger.d("wifi", "bssid: " + manager.getConnectionInfo().getBSSID());
                }
            }
        }
    }
}
