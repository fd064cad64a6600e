/*
 * Singleton that lists running apps that can be killed and kills them, reporting progress to an
 * optional callback. getCanCleanList trims each process name to its package and drops duplicates.
 * It also drops packages in PackageFilter.allPackages when enableKeep is set, and packages without
 * an icon or label when requireCleanEntry is set. doMemoryClean takes such a list and, on a
 * TaskScheduler worker, calls ActivityManager.restartPackage for each entry. Meanwhile it
 * schedules UI-thread callbacks spaced sleepTime apart. onAppClose does nothing.
 */
package wolf.turbo.maxboost.security.booster.applock;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.d.a.PackageFilter;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ProcessHelper;
import wolf.turbo.maxboost.security.booster.util.StringUtils;

/**
 * boost manager
 */
public class MemoryCleaner implements ApplicationEx.AppCloseListener {

    private static MemoryCleaner instance = null;

    /**
     * the target app, the {@link MemoryCleaner} running in
     */
    private ApplicationEx app;

    private MemoryCleaner() {
        app = ApplicationEx.getInstance();
    }

    public static MemoryCleaner getInstance() {
        if (instance == null) {
            synchronized (MemoryCleaner.class) {
                if (instance == null) {
                    instance = new MemoryCleaner();
                }
            }
        }
        return instance;
    }

    /**
     * A package counts as cleanable only when both an icon and a non-empty label resolve for it.
     */
    private boolean isCleanable(String pkgName) {
        return PackageUtils.getPackageIcon(pkgName, false) != null
                && !StringUtils.isEmpty(PackageUtils.getNameByPackage(pkgName, false));
    }

    /**
     * 获取可清理进程列表
     *
     * @param enableKeep        如需过滤应该被保留的进程，则设为true
     * @param requireCleanEntry 如需只保留有图标和名称的进程，则设为true
     */
    public ArrayList<ProcessItem> getCanCleanList(boolean enableKeep, boolean requireCleanEntry) {
        ArrayList<ProcessItem> canCleanList = ProcessHelper.getRunningAppList(true);
        // With enableKeep false an empty list is used, so no package is exempted.
        List<String> packagesShouldNotKill = enableKeep ? PackageFilter.allPackages : new ArrayList<String>();
        Set<String> packageFilter = new HashSet<>();

        // 过滤掉应该被保留的进程和重复的包名
        for (int i = canCleanList.size() - 1; i >= 0; i--) {
            ProcessItem processItem = canCleanList.get(i);
            String name = processItem.name;
            // Strips the process suffix, for example "com.x:remote" becomes "com.x". The item
            // itself is renamed too, so the kill and the callbacks later use the package name.
            if (name.contains(":")) {
                name = name.split(":")[0];
                processItem.name = name;
            }

            if (packagesShouldNotKill.contains(name)
                    || packageFilter.contains(name)
                    || requireCleanEntry && !isCleanable(name)) {
                canCleanList.remove(i);
            } else {
                packageFilter.add(name);
            }
        }
        return canCleanList;
    }

    /**
     * 执行内存清理
     */
    public void doMemoryClean(CleanCallback callback,
                              final ArrayList<ProcessItem> canCleanList, final long sleepTime) {

        // The method returns at once; kills happen on a worker thread, and callbacks arrive later
        // on the UI thread.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCleanStart();
                        }
                    });
                }

                final AtomicInteger index = new AtomicInteger(0);
                ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                for (final ProcessItem processItem : canCleanList) {
                    // Kills run back to back without waiting; only the callbacks are spread out in
                    // time.
                    am.restartPackage(processItem.name);

                    if (callback != null) {
                        // The n-th item's callback fires after sleepTime × n ms. With sleepTime
                        // 200 and three items, onClean fires at 0, 200 and 400 ms, and
                        // onCleanFinish at 600 ms.
                        TaskScheduler.scheduleTaskOnUiThread(sleepTime * index.getAndIncrement(), new Runnable() {
                            @Override
                            public void run() {
                                callback.onClean(processItem.name, processItem.memory);
                            }
                        });
                    }
                }

                if (callback != null) {
                    // The counter has already advanced past the last item, so the finish comes one
                    // step after it, or at delay 0 for an empty list.
                    TaskScheduler.scheduleTaskOnUiThread(sleepTime * index.getAndIncrement(), new Runnable() {
                        @Override
                        public void run() {
                            callback.onCleanFinish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onAppClose() {
    }

    public interface CleanCallback {
        void onCleanStart();

        void onClean(String packageName, long memSize);

        void onCleanFinish();
    }
}
