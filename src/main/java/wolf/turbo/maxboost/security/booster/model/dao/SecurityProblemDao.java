/*
 * Keeps SecurityProblemInfo rows matched by packageName: adding first deletes every row with the
 * same packageName and then saves the given object, and removing deletes by packageName. Each
 * write runs on the caller's thread when sync is true or is handed to TaskScheduler when it is
 * false. Reads return a fresh list and catch every Throwable, so a failed query gives an empty
 * list.
 */
package wolf.turbo.maxboost.security.booster.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;

public class SecurityProblemDao {

	/**
	 * Catching Throwable as well as Exception means even errors from the query return whatever was
	 * already added, normally an empty list.
	 */
	public static List<SecurityProblemInfo> getUnHandleProblem() {
		List<SecurityProblemInfo> problemInfoList = new ArrayList<SecurityProblemInfo>();
		try {
			problemInfoList.addAll(new Select().from(SecurityProblemInfo.class).execute());
		} catch (Exception ignore) {
		} catch (Throwable throwable) {
		}
		return problemInfoList;
	}

	/**
	 * With sync true the delete and save finish before this returns; with false the background
	 * task reads info later, so changing the object after the call changes what gets stored.
	 */
	public static void addProblemInfo(final SecurityProblemInfo info, boolean sync) {
		if (sync) {
			deleteProblemInfo(info);
			saveProblemInfo(info);
		} else {
			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					deleteProblemInfo(info);
					saveProblemInfo(info);
				}
			});
		}
	}

	public static void removeProblemInfo(final SecurityProblemInfo info, boolean sync) {
		if (sync) {
			deleteProblemInfo(info);
		} else {
			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					deleteProblemInfo(info);
				}
			});
		}
	}

	private static void saveProblemInfo(SecurityProblemInfo info) {
		info.save();
	}

	/**
	 * Matches on packageName alone, so every row for that package is removed whatever its other
	 * fields hold; failures are ignored.
	 */
	private static void deleteProblemInfo(SecurityProblemInfo info) {
		try {
			new Delete().from(SecurityProblemInfo.class).where("packageName=?", info.packageName).execute();
		} catch (Exception e) {
		}
	}
}
