/*
 * Finds processes, their pids and their CPU use by running the ps and top shell commands and
 * splitting each output row on whitespace. When a command prints nothing usable, it falls back to
 * the activity manager's list of running apps. Each command method closes the child's input
 * stream, reads stdout line by line and swallows nearly every exception, so callers get -1, an
 * empty list or null rather than an error. Both top parsers work the same way: a header row
 * holding pid and name fixes the column indices, and only rows after that header are parsed.
 * getRealTimeCpuInfoWithFilter is a sum over getRealTimeCpuUsageList.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.pojo.AppItem;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;

public class ProcessHelper {
    /**
     * Returns the pid of the first ps row ending with pkg, else of the first running app the
     * activity manager lists ending with it, or -1 when none matches. This is a suffix match, so a
     * name that only ends with pkg also counts. Every exception is swallowed.
     */
    public static int getPid(String pkg) {
        Process process = null;
        DataOutputStream os = null;
        BufferedReader in = null;
        String matchedLine = null;
        // Stays -1 unless a ps row parses or the activity manager fallback finds a match.
        int pid = -1;
        try {
            process = Runtime.getRuntime().exec("ps");
            os = new DataOutputStream(process.getOutputStream());
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.flush();
        } catch (Exception e) {
        } catch (Throwable e) {
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                String line = null;
                try {
                    // Only the first ps line ending with the package name is used. The output is
                    // read before waiting, so a long listing cannot fill the pipe and block ps.
                    while ((line = in.readLine()) != null) {
                        if (line.endsWith(pkg)) {
                            matchedLine = line;
                            break;
                        }
                    }
                    process.destroy();
                    process.waitFor();
                } catch (Exception e) {
                } catch (Throwable e) {
                }
                try {
                    if (!StringUtils.isEmpty(matchedLine)) {
                        // Whitespace runs collapse to one space, and the second field is taken as
                        // the pid; for example "u0_a45   1234  567 ... com.x" yields 1234. A
                        // non-numeric field throws, is swallowed, and leaves pid at -1, which
                        // triggers the fallback below.
                        pid = Integer.valueOf(matchedLine.replaceAll("\\s+", " ").split(" ")[1]);
                    }
                } catch (Exception e) {
                } catch (Throwable e) {
                }
            } catch (Exception e) {
            } catch (Throwable e) {
            }
        }
        // The fallback runs when ps is missing, prints no matching row, or its row fails to parse.
        if (pid == -1) {
            for (ActivityManager.RunningAppProcessInfo info : getRunningAppProcesses()) {
                if (info.processName.endsWith(pkg)) {
                    pid = info.pid;
                    break;
                }
            }
        }
        return pid;
    }

    /**
     * The running apps the activity manager lists: the source when ps and top print no Android
     * rows, as on a JVM host. Empty, never null, when it lists none.
     */
    private static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // Substitutes an empty list for a null result, so callers can loop over it without a
        // check.
        return processes != null ? processes : new ArrayList<ActivityManager.RunningAppProcessInfo>();
    }

    /**
     * Lists ps rows as ProcessItem: name from the last column, pid from the second, memory looked
     * up per pid. When ps gives no rows, the activity manager's running apps are listed instead.
     * Never null.
     */
    public static ArrayList<ProcessItem> getRunningAppList(boolean userApp) {
        Process process = null;
        DataOutputStream os = null;
        BufferedReader in = null;
        ApplicationEx application = ApplicationEx.getInstance();
        ArrayList<ProcessItem> appList = new ArrayList<>();
        try {
            process = Runtime.getRuntime().exec("ps");
            os = new DataOutputStream(process.getOutputStream());
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.flush();
        } catch (Exception e) {
        } catch (Throwable e) {
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                String line = null;
                try {
                    // read to the end before waiting, so a long listing cannot fill the pipe
                    while ((line = in.readLine()) != null) {
                        try {
                            if (userApp) {
                                // Keeps rows whose user column starts with "u0", in any case. It
                                // skips the row ending in "ps", which is the ps command itself.
                                if (line.toLowerCase().startsWith("u0") && !line.endsWith("ps")) {
                                    line = line.replaceAll("\\s+", " ");
                                    ProcessItem item = new ProcessItem();
                                    String[] subString = line.split(" ");
                                    item.name = subString[subString.length - 1];
                                    // The pid is the second field and the name the last; for
                                    // example "u0_a45 1234 567 ... com.x" gives pid 1234 and name
                                    // com.x.
                                    item.pid = Integer.valueOf(subString[1]);
                                    item.memory = MemoryUtils.getMemorySizebyPid(application, item.pid);

                                    appList.add(item);
                                }
                            } else {
                                // Without the user filter, every row is parsed, including ps's
                                // header. Its second field "PID" makes Integer.valueOf throw, so
                                // the inner catch drops that row and reading continues.
                                line = line.replaceAll("\\s+", " ");
                                ProcessItem item = new ProcessItem();
                                String[] subString = line.split(" ");
                                item.name = subString[subString.length - 1];
                                item.pid = Integer.valueOf(subString[1]);
                                // Memory is looked up once per row, so the cost grows with the
                                // number of processes listed.
                                item.memory = MemoryUtils.getMemorySizebyPid(application, item.pid);

                                appList.add(item);
                            }

                        } catch (Exception e) {
                        }
                    }
                    process.waitFor();
                    process.destroy();
                } catch (Exception e) {
                } catch (Throwable e) {
                }
            } catch (Exception e) {
            } catch (Throwable e) {
            }
        }
        // The fallback runs only when no ps row produced an item.
        if (appList.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo info : getRunningAppProcesses()) {
                // The "u0" rows of ps: the app uids of user 0
                if (!userApp || info.uid >= android.os.Process.FIRST_APPLICATION_UID && info.uid < 100000) {
                    ProcessItem item = new ProcessItem();
                    item.name = info.processName;
                    item.pid = info.pid;
                    item.memory = MemoryUtils.getMemorySizebyPid(application, item.pid);
                    appList.add(item);
                }
            }
        }
        return appList;
    }

    /**
     * Returns the process name of the calling process by matching its own pid against the
     * running-app list. Returns "" when the activity manager is unavailable or no entry has that
     * pid.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return "";
    }

    /**
     * Sums the CPU percentages of the 15 busiest processes minus this app
     * and top. For example, rows of 12, 5 and 3 give 20.
     */
    public static int getRealTimeCpuInfoWithFilter() {
        int result = 0;
        // When top prints no header, the fallback items carry a CPU percent of 0, so the sum is 0.
        List<AppItem> appItems = ProcessHelper.getRealTimeCpuUsageList(15, true);
        for (AppItem appItem : appItems) {
            result += appItem.cpuPercent;
        }

        return result;
    }

    /**
     * Runs top once over its 20 busiest processes and returns the first row whose name, cut at
     * ':', equals name exactly. Returns null when no row matches, top prints no header, or parsing
     * throws; a throw is logged. For example, the header "PID PR CPU% S ... Name" gives pidIndex 0
     * and cpuIndex 2, so the row "1234 0 12% S ... com.x:remote" becomes pid 1234, 12 %, com.x.
     */
    public static AppItem getRealTimeCpuInfoForName(String name) {
        AppItem result = null;
        String cmd = "top -d 1 -n 1 -s cpu -m 20";

        Process process = null;
        DataOutputStream os = null;
        BufferedReader in = null;
        int pidIndex = -1, cpuIndex = -1;
        // Rows before the header, such as top's summary lines, are skipped until this flag is set.
        boolean started = false;

        try {
            process = Runtime.getRuntime().exec(cmd);
            os = new DataOutputStream(process.getOutputStream());
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.flush();
            // top ends on its own after the single iteration that -n 1 asks for, so waiting before
            // reading returns.
            process.waitFor();
        } catch (Exception e) {
        } catch (Throwable e) {
        } finally {
            try {
                if (os != null) {
                    os.close();
                }

                String line = null;
                while ((line = in.readLine()) != null) {

                    String lowerCaseLine = line.toLowerCase(Locale.ROOT);

                    // The header line of top gives the column positions of pid and cpu
                    if (lowerCaseLine.contains("pid") && lowerCaseLine.contains("name")) {
                        lowerCaseLine = lowerCaseLine.replaceAll("\\s+", " ");
                        // Collapsing a leading run of spaces leaves one space, and split would
                        // then put "" at index 0. That would shift every field one place away from
                        // the header's indices, so the space is removed first.
                        if (lowerCaseLine.startsWith(" ")) {
                            lowerCaseLine = lowerCaseLine.substring(1);
                        }
                        String[] keys = lowerCaseLine.split(" ");
                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i].startsWith("pid")) {
                                pidIndex = i;
                                // continue stops a key from setting both indices. A later line
                                // that also holds pid and name would set the indices again.
                                continue;
                            }

                            if (keys[i].startsWith("cpu")) {
                                cpuIndex = i;
                                continue;
                            }
                        }
                        started = true;

                    } else if (started) {
                        lowerCaseLine = lowerCaseLine.replaceAll("\\s+", " ");
                        if (lowerCaseLine.startsWith(" ")) {
                            lowerCaseLine = lowerCaseLine.substring(1);
                        }
                        String[] subString = lowerCaseLine.split(" ");

                        // A name such as com.x:remote loses its ":remote" process suffix, so it
                        // matches the package name.
                        String appName = subString[subString.length - 1];
                        if (appName.contains(":")) {
                            appName = appName.split(":")[0];
                        }

                        if (appName.equals(name)) {
                            result = new AppItem();
                            result.pid = Integer.valueOf(subString[pidIndex]);
                            // The CPU percent, e.g. "12%" becomes 12.
                            result.cpuPercent = Integer.valueOf(subString[cpuIndex].replace("%", ""));
                            result.packageName = appName;

                            break;
                        }
                    }
                }

            } catch (Exception e) {
                Logger.error(e);
            } catch (Throwable e) {
            }

        }

        return result;
    }


    /**
     * Returns rows in top's order, with the pid, the CPU percent and the name cut at ':' as
     * packageName. A row that fails to parse logs and stops the scan, keeping the rows
     * collected so far. Without a top header, the activity manager's running apps, with 0 %.
     */
    public static List<AppItem> getRealTimeCpuUsageList(int limitCount, boolean ignoreAppItself) {
        List<AppItem> result = new ArrayList<>();

        // -m caps the number of rows top prints, so limitCount bounds the list.
        String cmd = "top -d 1 -n 1 -s cpu -m " + limitCount;

        Process process = null;
        DataOutputStream os = null;
        BufferedReader in = null;
        int pidIndex = -1, cpuIndex = -1;
        boolean started = false;

        try {
            process = Runtime.getRuntime().exec(cmd);
            os = new DataOutputStream(process.getOutputStream());
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.flush();
            process.waitFor();
        } catch (Exception e) {
        } catch (Throwable e) {
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                String line = null;
                while ((line = in.readLine()) != null) {

                    // The default locale is used here, and under a Turkish locale "PID" lowercases
                    // to "pıd" with a dotless i. That is why both spellings are accepted for the
                    // header and its pid key.
                    String lowerCaseLine = line.toLowerCase();

                    // The header line of top gives the column positions of pid and cpu
                    if ((lowerCaseLine.contains("pid") || lowerCaseLine.contains("pıd"))
                            && lowerCaseLine.contains("name")) {
                        lowerCaseLine = lowerCaseLine.replaceAll("\\s+", " ");
                        if (lowerCaseLine.startsWith(" ")) {
                            lowerCaseLine = lowerCaseLine.substring(1);
                        }
                        String[] keys = lowerCaseLine.split(" ");
                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i].startsWith("pid") || keys[i].startsWith("pıd")) {
                                pidIndex = i;
                                continue;
                            }

                            if (keys[i].startsWith("cpu")) {
                                cpuIndex = i;
                                continue;
                            }
                        }
                        started = true;

                    } else if (started) {
                        lowerCaseLine = lowerCaseLine.replaceAll("\\s+", " ");
                        if (lowerCaseLine.startsWith(" ")) {
                            lowerCaseLine = lowerCaseLine.substring(1);
                        }
                        String[] subString = lowerCaseLine.split(" ");

                        AppItem appItem = new AppItem();
                        // If the header lacked a pid or cpu column, its index stays -1. Indexing
                        // then throws, which ends the scan through the catch below.
                        appItem.pid = Integer.valueOf(subString[pidIndex]);

                        appItem.cpuPercent = Integer.valueOf(subString[cpuIndex].replace("%", ""));
                        appItem.packageName = subString[subString.length - 1];
                        if (appItem.packageName.contains(":")) {
                            appItem.packageName = appItem.packageName.split(":")[0];
                        }
                        // Drops this app's own rows and the top process that produced the listing.
                        if (ignoreAppItself && (appItem.packageName.equals(ApplicationEx.getInstance().getPackageName()) || appItem.packageName.equals("top"))) {
                            continue;
                        }


                        result.add(appItem);
                    }
                }

            } catch (Exception e) {
                Logger.error(e);
            }

        }
        // started is false only when no header line was read, and in that case result is still
        // empty.
        if (!started) {
            // No top header: the running apps, their CPU use unknown (0)
            for (ActivityManager.RunningAppProcessInfo info : getRunningAppProcesses()) {
                AppItem appItem = new AppItem();
                appItem.pid = info.pid;
                // Cut at ':' so the names match the ones the top path produces.
                appItem.packageName = info.processName.split(":")[0];
                // limitCount also caps this fallback list; entries past the limit are skipped.
                if (result.size() < limitCount && !(ignoreAppItself && appItem.packageName.equals(ApplicationEx.getInstance().getPackageName()))) {
                    result.add(appItem);
                }
            }
        }
        return result;
    }
}
