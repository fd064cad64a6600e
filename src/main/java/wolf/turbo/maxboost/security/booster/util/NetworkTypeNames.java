package wolf.turbo.maxboost.security.booster.util;

import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the non-cellular network types (ConnectivityManager.TYPE_*). Mobile data has
 * no entry: its name depends on the subtype (NetworkUtils.getNetWorkTypeName).
 */
public class NetworkTypeNames {
    public static final Map<Integer, String> typeNames = new HashMap<Integer, String>() {{
        put(ConnectivityManager.TYPE_WIFI, "WIFI");
        put(ConnectivityManager.TYPE_WIMAX, "WiMAX");
        put(ConnectivityManager.TYPE_BLUETOOTH, "Bluetooth");
        put(ConnectivityManager.TYPE_ETHERNET, "Ethernet");
        put(ConnectivityManager.TYPE_VPN, "VPN");
    }};
}
