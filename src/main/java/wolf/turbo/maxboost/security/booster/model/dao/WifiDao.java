/*
 * Keeps the Wi-Fi networks marked as checked, one WifiInfo row per bssid together with its ssid.
 * Adding runs on TaskScheduler, removes any row with the same bssid so re-adding a bssid replaces
 * its stored ssid, saves the new row and then calls ScanCache to report the change.
 */
package wolf.turbo.maxboost.security.booster.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import wolf.turbo.maxboost.security.booster.applock.ScanCache;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.pojo.WifiInfo;

public class WifiDao {

	public static List<WifiInfo> getCheckedWifiList() {
		List<WifiInfo> checkedWifiList = new Select().from(WifiInfo.class).execute();
		return checkedWifiList;
	}

	public static void addCheckedWifiInfo(final String bssid, final String ssid) {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				// The delete before the save keeps bssid unique, and ScanCache is called only
				// after the save has run.
				removeCheckedWifiInfo(bssid);
				WifiInfo info = new WifiInfo();
				info.bssid = bssid;
				info.ssid = ssid;
				info.save();
				//通知WifiChanged
				ScanCache.getInstance().notifyWifiInfoChanged();
			}
		});
	}

	public static void removeCheckedWifiInfo(String bssid) {
		try {
			new Delete().from(WifiInfo.class).where("bssid=?", bssid).execute();
		} catch (Exception e) {
		}
	}
}
