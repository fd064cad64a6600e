/*
 * Runs a list of ScanActions chosen by a scan-type code, one at a time, and tracks overall
 * progress as a percentage. setSingleAppInfo must come before init for type 16, and init before
 * start, because init builds the actions and their shares and checkValid rejects an empty list.
 * run starts the first action; runNextAction starts each following one and advances actionIndex,
 * which getPercentage and isLastAction read. cancel detaches the listener from every action and
 * sets their cancelled flags.
 */
package wolf.turbo.maxboost.security.booster.task.action;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.util.ToastUtils;

public class ScanActionChain extends Action {

    private List<ScanAction> actions = new ArrayList<>();
    private ScanAction.ScanActionListener listener;
    /**
     * Number of actions started so far, which is also the index of the next one to start.
     */
    private int actionIndex = 0;

    /**
     * One share per action, summing to 100, filled by randomActionPercentage.
     */
    private List<Integer> percentages = new ArrayList<>();
    private String singleAppPkg;
    private int scanType;

    public ScanActionChain(ScanAction.ScanActionListener pListener, int type){
        listener = pListener;
        scanType = type;
    }

    public void setSingleAppInfo (String pkg){
        singleAppPkg = pkg;
    }

    public void init (){
        addActions(scanType);
    }

    @Override
    protected boolean checkValid() {
        boolean result = true;
        // Type 16 also needs a package name, since its only action scans that package.
        if (16 == scanType){
            if (StringUtils.isEmpty(singleAppPkg) || actions.size()<=0)
                result = false;
        }else if (actions.size()<=0)
            result = false;

        return result;
    }

    private void addActions(int scanType) {
        switch (scanType) {
            case 8:
                actions.add(new SpyAppScanAction(listener, false));
                break;
            case 1:
                // DNS, SSL and ARP checks are added only when connected, the encryption check only
                // on Wi-Fi; offline, type 1 ends with no actions and fails checkValid.
                if (NetworkUtils.isConnected(ApplicationEx.getInstance())){
                    actions.add(new WifiSecurityAction(ScanAction.ActionType.ACTION_DNS_SAFE, listener));
                    actions.add(new WifiSecurityAction(ScanAction.ActionType.ACTION_SSL_SAFE, listener));
                    actions.add(new WifiSecurityAction(ScanAction.ActionType.ACTION_ARP_SAFE, listener));
                }
                if (NetworkUtils.isConnectedWifi(ApplicationEx.getInstance())){
                    actions.add(new WifiSecurityAction(ScanAction.ActionType.ACTION_WIFI_ENCRYPT, listener));
                }
                break;
            case 4:
                actions.add(new VirusScanAction(listener, 4));
                break;
            case 32:
                actions.add(new VirusScanAction(listener, 32));
                break;
            case 16:
                actions.add(new SingleAppScanAction(listener, singleAppPkg));
                break;
            // Any other code runs whichever network checks apply now, then the spy-app scan and a
            // virus scan built with 36.
            default:
                if (NetworkUtils.isConnected(ApplicationEx.getInstance())){
                    actions.add(new WifiSecurityAction(ScanAction.ActionType.ACTION_DNS_SAFE, listener));
                    actions.add(new WifiSecurityAction(ScanAction.ActionType.ACTION_SSL_SAFE, listener));
                    actions.add(new WifiSecurityAction(ScanAction.ActionType.ACTION_ARP_SAFE, listener));
                }
                if (NetworkUtils.isConnectedWifi(ApplicationEx.getInstance())){
                    actions.add(new WifiSecurityAction(ScanAction.ActionType.ACTION_WIFI_ENCRYPT, listener));
                }
                actions.add(new SpyAppScanAction(listener, false));
                actions.add(new VirusScanAction(listener, 36));
                break;
        }

        // Every type except 1 shows the local-scan tip when there is no connection.
        if (1 != scanType && !NetworkUtils.isConnected(ApplicationEx.getInstance())){
            ToastUtils.showToast(R.string.local_scan_tips, Toast.LENGTH_LONG);
        }

        randomActionPercentage();
    }

    public void cancel(){
        for (ScanAction action : actions){
            action.setCallback(null);
            action.cancelled.set(true);
        }
        listener = null;
    }

    @Override
    public void run(){
        // Resetting the index lets the chain run again from its first action.
        actionIndex = 0;
        runNextAction();
    }

    public void randomActionPercentage(){
        // firstPercent falls in 30 to 39. With 4 actions and 35, averagePercent is 65/3 = 21, the
        // loop adds 21 and 21, then 100-35-42 = 23 and 35 follow, giving 21, 21, 23, 35. With
        // fewer than two actions the list is just 100.
        if (actions.size() >= 2){
            int firstMinPercent = 30, firstMaxPercent = 40;
            int firstPercent = (int)(Math.floor(Math.random() * (firstMaxPercent-firstMinPercent) + firstMinPercent));
            int averagePercent = (100 - firstPercent) / (actions.size()-1);
            for (int i=0; i<actions.size()-2; ++i){
                percentages.add(averagePercent);
            }
            // The remainder absorbs the integer-division loss so the shares sum to 100; the random
            // share is appended last, so it sits at the final index.
            percentages.add(100 - firstPercent - averagePercent*(actions.size()-2));
            percentages.add(firstPercent);
        }else
            percentages.add(100);
    }
    public void runNextAction(){
        // Does nothing once every action has been started.
        if (actionIndex <= actions.size()-1){
            actions.get(actionIndex).start();
            ++actionIndex;
            Logger.d("mIndex", actionIndex+"");
        }
    }

    public int getPercentage(){
        int total = 0;
        // Sums the shares of every started action, including the one running: with shares 21, 21,
        // 23, 35 and actionIndex 2 it returns 42.
        for (int i=0; i< actionIndex; ++i)
            total += percentages.get(i);
        return total;
    }

    /**
     * True once the last action has been started, not necessarily finished.
     */
    public boolean isLastAction(){
        return actionIndex == actions.size();
    }
}
