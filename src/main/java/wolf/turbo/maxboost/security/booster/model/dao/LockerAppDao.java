/*
 * Stores the package names of locked apps as LockerApp rows through ActiveAndroid queries.
 * addLockerApp hands its work to TaskScheduler, deletes any row with the same package name before
 * saving, so each name is stored once, and then posts a LockerChangedEvent on the default EventBus
 * so listeners can reload the list through getLockerAppList.
 */
package wolf.turbo.maxboost.security.booster.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.holder.LockerChangedEvent;
import wolf.turbo.maxboost.security.booster.model.pojo.LockerApp;

public class LockerAppDao {

	/**
	 * Returns the names in the order the query yields the rows; an empty table gives an empty
	 * list, not null.
	 */
	public static List<String> getLockerAppList() {
		List<LockerApp> packageList = new Select().from(LockerApp.class).execute();
		List<String> result = new ArrayList<String>();
		for (LockerApp lockerPackage : packageList) {
			result.add(lockerPackage.packageName);
		}
		return result;
	}

	public static void removeLockerApp(String packageName) {
		try {
			// Any exception from the delete is caught and dropped, so the caller gets no sign of
			// whether a row was removed.
			new Delete().from(LockerApp.class).where("packageName=?", packageName).execute();
		} catch (Exception e) {
		}
	}

	public static void addLockerApp(final String packageName) {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				// Deleting first means repeated adds of the same name still leave a single row,
				// and the event is posted only after the save.
				removeLockerApp(packageName);
				LockerApp lockerPackage = new LockerApp();
				lockerPackage.packageName = packageName;
				lockerPackage.save();
				EventBus.getDefault().post(new LockerChangedEvent());
			}
		});
	}
}
