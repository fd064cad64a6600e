/*
 * Builds the list of processes to clean from MemoryCleaner's cleanable list. It drops each entry
 * that AppPrefs.runningAppCache holds under the same name with the same pid. ignoredApps is a
 * shared static set.
 */
package wolf.turbo.maxboost.security.booster.applock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;

public class CleanListManager implements ApplicationEx.AppCloseListener {

    private static CleanListManager instance = null;
    private List<ProcessItem> cleanList;
    private ApplicationEx application = ApplicationEx.getInstance();

    public static Set<ProcessItem> ignoredApps = new HashSet<ProcessItem>();

    public static CleanListManager getInstance() {
        if (null == instance) {
            synchronized (CleanListManager.class) {
                if (null == instance) {
                    instance = new CleanListManager();
                }
            }
        }
        return instance;
    }

    public List<ProcessItem> getCleanList() {

        cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);

        // Walking backwards keeps removals from shifting items not yet visited. A process
        // restarted under a new pid no longer matches its cache entry and stays in the list.
        for (int i = cleanList.size() - 1; i >= 0; i--) {
            ProcessItem item = cleanList.get(i);
            if (AppPrefs.runningAppCache.containsKey(item.name)
                    && AppPrefs.runningAppCache.get(item.name).pid == item.pid) {
                cleanList.remove(item);
            }
        }

        return cleanList;
    }

    @Override
    public void onAppClose() {
    }

}
