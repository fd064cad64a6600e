/*
 * Stand-in for the outside junk engine SDK's scanner (not that SDK). A scan walks the device:
 * 1 cache: Android/data/<pkg>/cache of each installed package (plus this app's own cache dir),
 * 2 APK: *.apk files on external storage outside Android/, 3 residual: Android/data and
 * Android/obb folders of packages that are not installed, 4 ad: folders named like ad caches,
 * 5 memory: one node listing the running apps with their PSS. Sections are filled in that order
 * on a worker thread; every listener call is posted to the main thread in this order:
 * onScanStart, onSucScanOnePath per junk path, then per section onJunkDataUpdate and
 * onScanSectionEnd, then onScanEnd exactly once (also after stopAllJob), or onScanInterrupted
 * when a new scan replaces this one. Each call carries the version of its scan.
 */
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

public class JunkScanManager {
    /** A finished scan's results are served from the cache for this long. */
    private static final long CACHE_VALID_MS = 10 * 60 * 1000L;
    private static final Pattern AD_FOLDER = Pattern.compile(
            "\\.?(ad|ads|adcache|ad_cache|admob|adsdk|adnet|splashad|splash_ad)", Pattern.CASE_INSENSITIVE);
    private static final int START = 0, PATH = 1, DATA = 2, SECTION_END = 3, END = 4, INTERRUPTED = 5;

    private static JunkScanManager instance;

    private final Context context;
    private final Map<Integer, List<ItemNode<JunkListModel>>> sections = new HashMap<>();
    private volatile int scanVersion;
    private Job current;
    private long cacheTime;

    private static class Job {
        int version;
        volatile boolean stopped;
        volatile boolean superseded;
        JunkScanManagerListener listener;
    }

    private JunkScanManager(Context context) {
        this.context = context.getApplicationContext();
        clearJunkCacheInfo();
    }

    public static synchronized JunkScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkScanManager(context);
        }
        return instance;
    }

    /** Stops a running scan or preload and starts a new scan; flags are not read, all 5 sections are scanned. */
    public synchronized void startScan(int flags, JunkScanManagerListener listener) {
        begin(listener);
    }

    /** Starts a background scan unless one is running; returns whether it started. */
    public synchronized boolean startPreload(int flags, JunkScanManagerListener listener) {
        if (current != null) {
            return false;
        }
        begin(listener);
        return true;
    }

    private void begin(JunkScanManagerListener listener) {
        if (current != null && !current.stopped) {
            current.superseded = true;
            current.stopped = true;
        }
        final Job job = new Job();
        job.version = ++scanVersion;
        job.listener = listener;
        current = job;
        cacheTime = 0;
        clearJunkCacheInfo();
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                scan(job);
            }
        });
    }

    /** The running scan ends early; its listener still gets onScanEnd. */
    public synchronized void stopAllJob() {
        if (current != null) {
            current.stopped = true;
        }
    }

    public int getScanVersion() {
        return scanVersion;
    }

    public synchronized boolean hasValidCache() {
        return cacheTime > 0 && System.currentTimeMillis() - cacheTime < CACHE_VALID_MS;
    }

    /** A copy of the section's nodes; the memory section always holds its one node. */
    public synchronized List<ItemNode<JunkListModel>> getSectionJunkData(int section) {
        List<ItemNode<JunkListModel>> list = sections.get(section);
        return list == null ? new ArrayList<ItemNode<JunkListModel>>() : new ArrayList<>(list);
    }

    public synchronized long getSectionJunkSize(int section) {
        long size = 0;
        List<ItemNode<JunkListModel>> list = sections.get(section);
        if (list != null) {
            for (ItemNode<JunkListModel> node : list) {
                size += node.getContent().size;
            }
        }
        return size;
    }

    public synchronized long getTotalJunkSize() {
        long size = 0;
        for (int section : sections.keySet()) {
            size += getSectionJunkSize(section);
        }
        return size;
    }

    /** Empties the data; whether it counts as a valid cache still follows the last finished scan. */
    public synchronized void clearJunkCacheInfo() {
        sections.clear();
        setSectionData(5, new ArrayList<ItemNode<JunkListModel>>());
    }

    public synchronized void setSectionData(int section, List<ItemNode<JunkListModel>> data) {
        List<ItemNode<JunkListModel>> list = new ArrayList<>(data);
        if (section == 5 && list.isEmpty()) {
            list.add(memoryNode(new ArrayList<JunkRunningAppInfo>()));
        }
        sections.put(section, list);
    }

    private void scan(Job job) {
        post(job, START, 0, null);
        File root = Environment.getExternalStorageDirectory();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        Set<String> installed = new HashSet<>();
        for (ApplicationInfo info : apps) {
            installed.add(info.packageName);
        }
        List<ItemNode<JunkListModel>> apks = new ArrayList<>();
        List<ItemNode<JunkListModel>> ads = new ArrayList<>();
        for (int section = 1; section <= 5 && !job.stopped; section++) {
            List<ItemNode<JunkListModel>> list = new ArrayList<>();
            if (section == 1) {
                scanCaches(job, root, apps, list);
            } else if (section == 2) {
                walk(job, root, root, apks, ads);
                list = apks;
            } else if (section == 3) {
                Map<String, List<File>> residual = new TreeMap<>();
                for (String dir : new String[]{"Android/data", "Android/obb"}) {
                    File[] files = new File(root, dir).listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        String pkg = files[i].getName();
                        if (files[i].isDirectory() && !installed.contains(pkg)) {
                            if (!residual.containsKey(pkg)) {
                                residual.put(pkg, new ArrayList<File>());
                            }
                            residual.get(pkg).add(files[i]);
                        }
                    }
                }
                for (Map.Entry<String, List<File>> entry : residual.entrySet()) {
                    add(job, list, entry.getKey(), entry.getKey(), 3, entry.getValue().toArray(new File[0]));
                }
            } else if (section == 4) {
                list = ads;
            } else {
                list.add(memoryNode(runningApps()));
            }
            synchronized (this) {
                if (job != current) {
                    break;
                }
                setSectionData(section, list);
            }
            post(job, DATA, section, null);
            post(job, SECTION_END, section, null);
        }
        synchronized (this) {
            if (job == current) {
                current = null;
                if (!job.stopped) {
                    cacheTime = System.currentTimeMillis();
                }
            }
        }
        post(job, job.superseded ? INTERRUPTED : END, 0, null);
    }

    private void scanCaches(Job job, File root, List<ApplicationInfo> apps, List<ItemNode<JunkListModel>> list) {
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo info : apps) {
            if (job.stopped) {
                return;
            }
            if (JunkCleanApi.whiteList.contains(info.packageName)) {
                continue;
            }
            File cache = new File(root, "Android/data/" + info.packageName + "/cache");
            File own = info.packageName.equals(context.getPackageName()) ? context.getCacheDir() : null;
            if (sizeOf(cache) + sizeOf(own) > 0) {
                add(job, list, pm.getApplicationLabel(info).toString(), info.packageName, 1, cache, own);
            }
        }
    }

    /** Collects *.apk files and ad folders below dir, leaving out Android/ at the top. */
    private void walk(Job job, File root, File dir, List<ItemNode<JunkListModel>> apks,
                      List<ItemNode<JunkListModel>> ads) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length && !job.stopped; i++) {
            File file = files[i];
            String name = file.getName();
            if (file.isDirectory()) {
                if (AD_FOLDER.matcher(name).matches()) {
                    String relative = file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
                    add(job, ads, relative, null, JunkListModel.TYPE_AD, file);
                } else if (!(dir.equals(root) && name.equals("Android"))) {
                    walk(job, root, file, apks, ads);
                }
            } else if (name.toLowerCase().endsWith(".apk")) {
                android.content.pm.PackageInfo info = context.getPackageManager()
                        .getPackageArchiveInfo(file.getAbsolutePath(), 0);
                add(job, apks, name, info == null ? null : info.packageName, 2, file);
            }
        }
    }

    private void add(Job job, List<ItemNode<JunkListModel>> list, String appName, String packageName,
                     int type, File... files) {
        JunkListModel model = new JunkListModel();
        model.appName = appName;
        model.packageName = packageName;
        model.mJunkType = type;
        for (File file : files) {
            if (file != null && file.exists()) {
                model.paths.add(file.getAbsolutePath());
                model.size += sizeOf(file);
                post(job, PATH, 0, file.getAbsolutePath());
            }
        }
        list.add(new ItemNode<>(model));
    }

    /** Running processes grouped by package (the part before ':'), without this app and the white list. */
    private List<JunkRunningAppInfo> runningApps() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Map<String, JunkRunningAppInfo> apps = new LinkedHashMap<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return new ArrayList<>();
        }
        int[] pids = new int[processes.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = processes.get(i).pid;
        }
        Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(pids);
        for (int i = 0; i < pids.length; i++) {
            String pkg = processes.get(i).processName.split(":")[0];
            if (pkg.equals(context.getPackageName()) || JunkCleanApi.whiteList.contains(pkg)) {
                continue;
            }
            JunkRunningAppInfo app = apps.get(pkg);
            if (app == null) {
                app = new JunkRunningAppInfo();
                app.packageName = pkg;
                apps.put(pkg, app);
            }
            if (memory != null && memory[i] != null) {
                app.memorySize += memory[i].getTotalPss() * 1024L;
            }
        }
        return new ArrayList<>(apps.values());
    }

    private static ItemNode<JunkListModel> memoryNode(List<JunkRunningAppInfo> apps) {
        JunkListModel model = new JunkListModel();
        model.mJunkType = 5;
        model.memoryJunkList = apps;
        for (JunkRunningAppInfo app : apps) {
            model.size += app.memorySize;
        }
        return new ItemNode<>(model);
    }

    private static long sizeOf(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private void post(final Job job, final int what, final int section, final String path) {
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JunkScanManagerListener listener = job.listener;
                if (what == START) {
                    listener.onScanStart(job.version);
                } else if (what == PATH) {
                    listener.onSucScanOnePath(job.version, path);
                } else if (what == DATA) {
                    listener.onJunkDataUpdate(job.version, section);
                } else if (what == SECTION_END) {
                    listener.onScanSectionEnd(job.version, section);
                } else if (what == END) {
                    listener.onScanEnd(job.version);
                } else {
                    listener.onScanInterrupted(job.version);
                }
            }
        });
    }
}
