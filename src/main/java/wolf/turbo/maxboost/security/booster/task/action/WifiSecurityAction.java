/*
 * Runs one Wi-Fi check chosen by the action type passed in: encryption, DNS, ARP or HTTPS hooking,
 * each answered by a ValidStringUtils call that run() turns into isSafe. run() reports start and
 * update, does the check on the calling thread, then reports finish. For the encryption check it
 * then records the current network's BSSID and SSID through WifiDao on a background task.
 * getResponseResult() picks start or finish text by action type and state, and always carries the
 * current isSafe.
 */
package wolf.turbo.maxboost.security.booster.task.action;

import android.content.Context;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ValidStringUtils;
import wolf.turbo.maxboost.security.booster.model.dao.WifiDao;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;

public class WifiSecurityAction extends ScanAction {
    private ValidStringUtils wifiSecurity;
    private boolean isSafe = true;
    /**
     * Application context taken when the object is created and used to build wifiSecurity.
     */
    private Context appContext = ApplicationEx.getInstance().getApplicationContext();

    public WifiSecurityAction(ActionType actionType, ScanActionListener scanActionListener) {
        super(scanActionListener);
        this.actionType = actionType;
        this.wifiSecurity = new ValidStringUtils(this.appContext);
        // Truncation leaves only 1 or 2 whole seconds: Math.random() = 0.6 gives 2.2, cast to 2,
        // then 2000 ms.
        this.minDurationMs = ((long) ((Math.random() * 2.0d) + 1.0d)) * 1000;
    }

    @Override
    public void run() {
        // Stays true unless the encryption type reads 0 or -1; only the encryption case uses it.
        boolean encrypted = true;
        responseStart();
        responseUpdated();
        // Any other action type leaves isSafe at its initial true.
        switch (this.actionType) {
            case ACTION_WIFI_ENCRYPT:
                int encryptionType = this.wifiSecurity.getEncryptionType();
                if (encryptionType == 0 || encryptionType == -1) {
                    encrypted = false;
                }
                this.isSafe = encrypted;
                break;
            case ACTION_DNS_SAFE:
                this.isSafe = this.wifiSecurity.checkDns();
                break;
            case ACTION_ARP_SAFE:
                // checkArp() returning true marks the network unsafe.
                // checkHttpsHook() below works the same way, while checkDns() is used as returned.
                this.isSafe = !this.wifiSecurity.checkArp();
                break;
            case ACTION_SSL_SAFE:
                this.isSafe = !this.wifiSecurity.checkHttpsHook();
                break;
        }
        responseFinish();
        // The network record is written after responseFinish() and off this thread. Each value
        // comes from a new ValidStringUtils built on the application instance.
        if (ActionType.ACTION_WIFI_ENCRYPT == this.actionType) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    WifiDao.addCheckedWifiInfo(new ValidStringUtils(ApplicationEx.getInstance()).getBSSID(), new ValidStringUtils(ApplicationEx.getInstance()).getSSID());
                }
            });
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        // States 1 and 2 get the start text for the action, states 3 and 4 the finish text and
        // the check's verdict. Action types other than these four fall to default and get no
        // description.
        ScanResult result = new ScanResult();
        // Set before the switch, so the start states also carry isSafe, which is still true then
        // unless run() has already set it.
        result.safe = this.isSafe;
        switch (this.actionType) {
            case ACTION_WIFI_ENCRYPT:
                // A state outside 1 to 4 takes no branch and falls into the next case's checks,
                // which fail the same way, ending at default with no description.
                if (1 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.wifi_encrypt_scan_start);
                    break;
                } else if (2 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.wifi_encrypt_scan_start);
                    break;
                } else if (3 == this.responseState || 4 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.wifi_encrypt_scan_finish);
                    break;
                }
            case ACTION_DNS_SAFE:
                if (1 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.dns_safe_scan_start);
                    break;
                } else if (2 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.dns_safe_scan_start);
                    break;
                } else if (3 == this.responseState || 4 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.dns_safe_scan_finish);
                    break;
                }
            case ACTION_ARP_SAFE:
                if (1 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.arp_attack_scan_start);
                    break;
                } else if (2 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.arp_attack_scan_start);
                    break;
                } else if (3 == this.responseState || 4 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.arp_attack_scan_finish);
                    break;
                }
            case ACTION_SSL_SAFE:
                if (1 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.ssl_safe_scan_start);
                    break;
                } else if (2 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.ssl_safe_scan_start);
                    break;
                } else if (3 == this.responseState || 4 == this.responseState) {
                    result.description = ResourceUtils.getString(R.string.ssl_safe_scan_finish);
                    break;
                }
            default:
                break;
        }
        return result;
    }
}
