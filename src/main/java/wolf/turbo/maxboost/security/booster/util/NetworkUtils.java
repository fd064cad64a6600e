package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.activity.NetworkStatusActivity;

/**
 * State of the active network. Types are ConnectivityManager.TYPE_* values.
 */
public class NetworkUtils {

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The type of the given (active) network, -1 when there is none.
     */
    public static int getNetWorkType(NetworkInfo info) {
        return info != null ? info.getType() : -1;
    }

    /**
     * The name NetworkChangeReceiver gives a connected network: the Wi-Fi SSID, else the type
     * name; the disconnected text when no network is connected.
     */
    public static String getNetworkName(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) {
            return ResourceUtils.getString(R.string.network_disconnect);
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return NetworkStatusActivity.extractSSIDString(manager.getConnectionInfo().getSSID());
        }
        return getNetWorkTypeName(context, info.getType());
    }

    /**
     * Mobile data is named by its generation ("2G" to "5G", "Mobile" when unknown) from the
     * active network's subtype; other types by NetworkTypeNames, else "".
     */
    public static String getNetWorkTypeName(Context context, int type) {
        if (type == ConnectivityManager.TYPE_MOBILE) {
            NetworkInfo info = activeInfo(context);
            switch (info != null ? info.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return "Mobile";
                default:
                    return "3G";
            }
        }
        String name = NetworkTypeNames.typeNames.get(type);
        return name != null ? name : "";
    }
}
