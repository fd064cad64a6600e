/*
 * Periodically samples per-app network byte counters and pushes each snapshot to registered
 * listeners. start() schedules a java.util.Timer that runs sample() at once and then every
 * samplePeriod milliseconds on the timer's own thread. Each run builds a TrafficStats2 holding the
 * period, the device-wide totals and one TrafficRecord per installed app that requests the
 * INTERNET permission and has moved bytes. Per-app bytes come from TrafficStats, or from
 * /proc/uid_stat for other packages when isSecurityPatch() holds. The listener list is guarded by
 * lock, and stop() both cancels the timer and drops every listener.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import wolf.turbo.maxboost.security.booster.log.CallerInfo;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.c.DataUpdateListener;
import wolf.turbo.maxboost.security.booster.model.pojo.TrafficRecord;
import wolf.turbo.maxboost.security.booster.model.pojo.TrafficStats2;

public class NetworkSampler {

    /**
     * Resolved once when the class loads, so ApplicationEx must already exist before
     * NetworkSampler is first used.
     */
    private static Context appContext = ApplicationEx.getInstance().getApplicationContext();

    private ArrayList<DataUpdateListener> listeners;
    private Timer timer;
    /**
     * Guards listeners; it is held for the whole notification, so add and remove wait until a
     * running notification finishes.
     */
    private Object lock;
    /**
     * Set by start() and cleared by stop(); setSamplePeriod reads it to decide whether to replace
     * the timer.
     */
    private AtomicBoolean running;
    /**
     * Interval between samples in milliseconds, 3000 by default; each snapshot also records it as
     * its duration.
     */
    private long samplePeriod;
    private String name;
    private boolean securityPatch;
    private String packageName;

    public NetworkSampler(String name) {
        listeners = new ArrayList<>();
        lock = new Object();
        running = new AtomicBoolean(false);
        samplePeriod = 3000;
        this.name = "network_sampler";
        securityPatch = false;
        packageName = ApplicationEx.getInstance().getPackageName();

        this.name = name;
        // Evaluated once here; the /proc/uid_stat check is not repeated on later samples.
        this.securityPatch = isSecurityPatch();
    }

    private void notifyListeners(TrafficStats2 ts) {
        // Runs on the Timer thread, so updateData is called off the main thread, and a slow
        // listener delays both later listeners and the next sample.
        synchronized (lock) {
            for (DataUpdateListener l : listeners) {
                l.updateData(ts);
            }
        }
    }

    private boolean isEligiblePackage(PackageInfo info) {
        // Before API 17 every returned package counts; from then on only packages flagged as
        // installed for the current user are sampled.
        return Build.VERSION.SDK_INT < 17 || (info.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) > 0;
    }

    /**
     * True on release 6.0.1 or any API above 23 when the device has /proc/uid_stat. Then other
     * packages' bytes come from there instead of TrafficStats.
     */
    private boolean isSecurityPatch() {
        boolean ret = false;
        if ((Build.VERSION.RELEASE.equals("6.0.1") || Build.VERSION.SDK_INT > 23)
                && new File("/proc/uid_stat/").isDirectory()) {
            ret = true;
            Logger.d("sample", "isSecurityPatchVersion !");
        }
        return ret;
    }

    private long readTcpRcvForUid(int uid) {
        String kernelRcvSize = "0";
        try {
            File f = new File("/proc/uid_stat/");
            // Returns 0 when the directory cannot be listed or has no entry named after the uid;
            // uid 10123, for example, needs /proc/uid_stat/10123.
            if (f.list() == null) {
                return 0;
            } else if (!Arrays.asList(f.list()).contains(String.valueOf(uid))) {
                return 0;
            }

            File rcvFile = new File("/proc/uid_stat/" + String.valueOf(uid));
            File rcvFd = new File(rcvFile, "tcp_rcv");
            BufferedReader in = new BufferedReader(new FileReader(rcvFd));
            // The file holds one decimal count, so only the first line is parsed as the received
            // byte total.
            String temp = in.readLine();
            in.close();
            if (temp != null) {
                kernelRcvSize = temp;
                return Long.valueOf(kernelRcvSize);
            }

            return Long.valueOf(kernelRcvSize);
        } catch (Exception e) {
            Logger.error(e);
        } finally {

            // This return in finally supplies the result on every path: kernelRcvSize stays "0"
            // unless a line was read, and caught exceptions are logged before it runs.
            return Long.valueOf(kernelRcvSize);
        }
    }

    private long readTcpSndForUid(int uid) {

        String kernelSndSize = "0";
        try {
            File f = new File("/proc/uid_stat/");
            // Same lookup as readTcpRcvForUid, but it reads tcp_snd for the bytes sent.
            if (!Arrays.asList(f.list()).contains(String.valueOf(uid))) {
                return 0L;
            }
            File sndFile = new File("/proc/uid_stat/" + String.valueOf(uid));

            File sndFd = new File(sndFile, "tcp_snd");
            BufferedReader in = new BufferedReader(new FileReader(sndFd));
            String temp = in.readLine();
            in.close();
            if (temp != null) {
                kernelSndSize = temp;
                return Long.valueOf(kernelSndSize);
            }

            return Long.valueOf(kernelSndSize);
        } catch (Exception e) {
            Logger.error(e);
        } finally {

            // As in the receive reader, this finally return supplies the result, "0" unless a line
            // was read.
            return Long.valueOf(kernelSndSize);
        }
    }

    // TrafficStats is used for the own package, or for all packages when no security patch restricts it
    private boolean useTrafficStats(String pkgName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(packageName) && packageName.equals(pkgName)) {
            ret = true;
        }

        // Example: with securityPatch true, the app's own package still uses TrafficStats while
        // any other package gets false and is read from /proc/uid_stat; with securityPatch false
        // every package uses TrafficStats.
        if (ret || !securityPatch) {
            return true;
        } else {
            return false;
        }
    }

    private long rxBytesForUid(int uid, String pkgName) {
        // Both sources give running totals, so each snapshot carries cumulative counts; the
        // sampler itself never subtracts one sample from another.
        return useTrafficStats(pkgName) ? TrafficStats.getUidRxBytes(uid) : readTcpRcvForUid(uid);
    }

    private long txBytesForUid(int uid, String pkgName) {
        return useTrafficStats(pkgName) ? TrafficStats.getUidTxBytes(uid) : readTcpSndForUid(uid);
    }


    private void sample() {
        TrafficStats2 trafficstats = new TrafficStats2();
        trafficstats.setDuration(samplePeriod);
        // The device-wide totals are read before the per-app loop, slightly earlier than the
        // per-app counts.
        trafficstats.setTotalBytes(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes());
        PackageManager pm = appContext.getPackageManager();
        List<PackageInfo> apps = new ArrayList<>();

        try {
            // GET_PERMISSIONS makes requestedPermissions available for the INTERNET check below.
            apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            Logger.d("sample", CallerInfo.getFileLineMethod(1) + e.getMessage());
        } finally {
            // Runs from finally, so if the package query fails, listeners still get a snapshot
            // holding only the device totals.
            Iterator<PackageInfo> iterator = apps.iterator();

            while (iterator.hasNext()) {

                PackageInfo app = iterator.next();
                if (isEligiblePackage(app)) {

                    boolean hasInternetAccess = false;
                    // Only apps that declare android.permission.INTERNET are counted; the search
                    // stops at the first match.
                    if (app.requestedPermissions != null && app.requestedPermissions.length > 0) {

                        String permissions[] = app.requestedPermissions;
                        int count = permissions.length;

                        for (int index = 0; index < count; ++index) {

                            String permission = permissions[index];
                            if ("android.permission.INTERNET".equals(permission)) {
                                hasInternetAccess = true;
                                break;
                            }
                        }
                    }

                    if (hasInternetAccess) {
                        int uid = app.applicationInfo.uid;
                        String pkgName = app.packageName;
                        long bytesIn = this.rxBytesForUid(uid, pkgName);
                        long bytesOut = this.txBytesForUid(uid, pkgName);
                        // Apps with no traffic in either direction are left out; a negative
                        // reading also fails this test unless the other direction is positive.
                        if (bytesIn > 0L || bytesOut > 0L) {
                            trafficstats.add(new TrafficRecord(pkgName, bytesIn, bytesOut));
                        }
                    }
                }
            }

            this.notifyListeners(trafficstats);
        }
    }


    private void scheduleTimer() {
        // Cancelling the old timer first keeps at most one sampling thread alive when the period
        // changes.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                sample();
            }
        }, 0, samplePeriod);
    }


    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }


    private void startSampling() {
        scheduleTimer();
    }

    private void stopSampling() {
        cancelTimer();
        // Listeners are dropped on stop, so they must be added again before a later start() if
        // they still want data.
        synchronized (lock) {
            if (listeners != null && !listeners.isEmpty()) {
                listeners.clear();
            }
        }

    }

    /**
     * Calls while already running do nothing; the flag is set after scheduling, so a first sample
     * may already be under way when start() returns.
     */
    public void start() {
        if (!running.get()) {
            startSampling();
            running.set(true);
        }

    }


    public void stop() {
        if (running.get()) {
            stopSampling();
            running.set(false);
        }

    }

    public void addListener(DataUpdateListener l) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayList<>();
            }

            listeners.add(l);
        }

    }

    public void removeListener(DataUpdateListener l) {
        synchronized (lock) {
            if(listeners!=null){
                listeners.remove(l);
            }
        }

    }

    private void rescheduleIfRunning(){
        if (running.get()){
            scheduleTimer();
        }
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    /**
     * While running, a new period replaces the timer, which also takes an immediate sample; when
     * stopped, it only applies from the next start().
     */
    public void setSamplePeriod(long samplePeriod) {
        this.samplePeriod = samplePeriod;
        this.rescheduleIfRunning();
    }
}
