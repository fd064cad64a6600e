/*
 * Records which app hash codes have already been uploaded, as RiskAppHashUploaded rows.
 * addLoadedApp runs on TaskScheduler and removes any row with the same hash before saving, so each
 * hash appears once. getRiskAppHashcodeUploadedList reads every row back as a string and logs each
 * one. No event is posted after a save, unlike the locker table.
 */
package wolf.turbo.maxboost.security.booster.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.pojo.RiskAppHashUploaded;

public class RiskAppHashDao {

	public static List<String> getRiskAppHashcodeUploadedList() {
		List<RiskAppHashUploaded> uploadedAppHashcodeList = new Select().from(RiskAppHashUploaded.class).execute();
		List<String> result = new ArrayList<String>();
		for (RiskAppHashUploaded uploadedHashcode : uploadedAppHashcodeList) {
			result.add(uploadedHashcode.appHashcode);
			// One log line is written per row, so a large table produces as many log entries as
			// stored hashes.
			Logger.i("RiskAppHashcodeUploadedDAO", uploadedHashcode.appHashcode);
		}
		return result;
	}

	public static void removeAppHashcode(String appHashcode) {
		try {
			new Delete().from(RiskAppHashUploaded.class).where("appHashcode=?", appHashcode).execute();
		} catch (Exception e) {
		}
	}

	/**
	 * The delete and save are handed to TaskScheduler, so a read right after this call may not
	 * include the new hash yet.
	 */
	public static void addLoadedApp(final String appHashcode) {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				removeAppHashcode(appHashcode);
				RiskAppHashUploaded uploadedHashcode = new RiskAppHashUploaded();
				uploadedHashcode.appHashcode = appHashcode;
				uploadedHashcode.save();
			}
		});
	}
}
