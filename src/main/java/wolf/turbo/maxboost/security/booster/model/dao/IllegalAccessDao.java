package wolf.turbo.maxboost.security.booster.model.dao;

import com.activeandroid.query.Select;

import java.util.List;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.holder.IllegalAccessChangedEvent;
import wolf.turbo.maxboost.security.booster.model.pojo.IllegalAccessInfo;

public class IllegalAccessDao {

	public static List<IllegalAccessInfo> getIllegalAccessInfoList() {
		List<IllegalAccessInfo> packageList = new Select().from(IllegalAccessInfo.class).execute();
		return packageList;
	}

	/**
	 * Runs on TaskScheduler, so the row may not exist yet when this returns. Nothing is deleted
	 * first, so each call adds a row stamped with the current time. The event is posted only after
	 * the save, from the background task.
	 */
	public static void addIllegalAccessInfo(final String packageName) {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				IllegalAccessInfo info = new IllegalAccessInfo();
				info.packageName = packageName;
				info.timeStamp = System.currentTimeMillis();
				info.save();
				EventBus.getDefault().post(new IllegalAccessChangedEvent());
			}
		});
	}
}
