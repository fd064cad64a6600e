package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import wolf.turbo.maxboost.security.booster.log.Logger;

/**
 * Security checks of the connected Wi-Fi, all from local state: its encryption, where its DNS
 * points, ARP spoofing of the gateway, and whether HTTPS can be intercepted.
 */
public class ValidStringUtils {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public ValidStringUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * -1 unknown, 0 open, 1 WEP, 2 WPA/WPA2/WPA3 or enterprise. Read from the connection, else
     * from the scan result of the connected access point.
     */
    public int getEncryptionType() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return -1;
        }
        int type = Build.VERSION.SDK_INT >= 31 ? info.getCurrentSecurityType() : WifiInfo.SECURITY_TYPE_UNKNOWN;
        if (type != WifiInfo.SECURITY_TYPE_UNKNOWN) {
            return type == WifiInfo.SECURITY_TYPE_OPEN ? 0 : (type == WifiInfo.SECURITY_TYPE_WEP ? 1 : 2);
        }
        for (ScanResult result : wifiManager.getScanResults()) {
            if (result.BSSID != null && result.BSSID.equals(info.getBSSID())) {
                String caps = result.capabilities;
                if (caps.contains("WEP")) {
                    return 1;
                }
                return caps.contains("PSK") || caps.contains("SAE") || caps.contains("EAP") || caps.contains("OWE") ? 2 : 0;
            }
        }
        return -1;
    }

    /**
     * True (safe) when each DNS server the Wi-Fi hands out is the gateway or in the local subnet,
     * i.e. the router resolves names and not an outside server pushed onto the network.
     */
    public boolean checkDns() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            return true;
        }
        return isLocalDns(dhcp, dhcp.dns1) && isLocalDns(dhcp, dhcp.dns2);
    }

    private static boolean isLocalDns(DhcpInfo dhcp, int dns) {
        return dns == 0 || dns == dhcp.gateway || (dns & dhcp.netmask) == (dhcp.ipAddress & dhcp.netmask);
    }

    /**
     * True (attack) when another address in the ARP table has the gateway's hardware address.
     * Without access to /proc/net/arp (Android 10 and later) nothing is found.
     */
    public boolean checkArp() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return false;
        }
        int g = dhcp.gateway;
        String gateway = (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >>> 24) & 0xff);
        Map<String, String> macs = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
            try {
                String line = reader.readLine();
                while ((line = reader.readLine()) != null) {
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length >= 4 && !"00:00:00:00:00:00".equals(cols[3])) {
                        macs.put(cols[0], cols[3]);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Logger.d("wifi", "arp table not readable: " + e.getMessage());
            return false;
        }
        String gatewayMac = macs.remove(gateway);
        return gatewayMac != null && macs.containsValue(gatewayMac);
    }

    /**
     * True (hooked) when a proxy is set for the network or a user-installed CA certificate is
     * trusted: either lets a third party read HTTPS traffic.
     */
    public boolean checkHttpsHook() {
        if (connectivityManager.getDefaultProxy() != null) {
            return true;
        }
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                if (aliases.nextElement().startsWith("user:")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.d("wifi", "CA store not readable: " + e.getMessage());
        }
        return false;
    }

    public String getBSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String bssid = info != null ? info.getBSSID() : null;
        return bssid != null ? bssid : "";
    }

    public String getSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return convertValidString(info != null ? info.getSSID() : null);
    }

    /**
     * The SSID without the quotes Android puts around it; "" for null.
     */
    public static String convertValidString(String ssid) {
        if (ssid == null) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
