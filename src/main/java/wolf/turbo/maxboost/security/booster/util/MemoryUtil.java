/*
 * Reports device RAM in bytes. Available memory always comes from ActivityManager.MemoryInfo.
 * Total memory comes from MemoryInfo.totalMem on Jelly Bean and later, where that field exists,
 * and otherwise from parsing the first line of /proc/meminfo.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.test.suitebuilder.annotation.Suppress;

import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;

@Suppress
public class MemoryUtil {

    private static String readMemInfoLine() {
        RandomAccessFile reader;
        String memoryLine = null;
        try {
            // Only the first line is read, which is the MemTotal entry; any failure leaves the
            // result null.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            memoryLine= reader.readLine();
            reader.close();
        }catch (Exception e){

        }catch (Throwable throwable){

        }
        return memoryLine;
    }

    private static long parseMemInfoTotal(){
        String memoryLine = readMemInfoLine();
        // Group 1 captures the digits and group 2 the two characters ending the line, e.g.
        // "MemTotal:  2048000 kB" gives "2048000" and "kB".
        Pattern pattern = Pattern.compile("(\\d+).*(.B$)");
        Matcher matcher = pattern.matcher(memoryLine);
        matcher.find();
        String memoryInUnit = matcher.group(1);
        String unit = matcher.group(2);

        Logger.d("memory", memoryInUnit+", "+unit);

        long memory = Long.parseLong(memoryInUnit);
        // Scales the number to bytes by its unit: the kB example becomes 2048000 × 1024 =
        // 2097152000. An unrecognised unit leaves the number as parsed.
        if(unit.equalsIgnoreCase("gb"))
            memory = memory * 1024 * 1024 * 1024;
        else if(unit.equalsIgnoreCase("mb"))
            memory = memory * 1024 * 1024;
        else if(unit.equalsIgnoreCase("kb"))
            memory = memory * 1024;

        return memory;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static long totalMemoryFromActivityManager(){
        ActivityManager manager = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static long available(){
        ActivityManager manager = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        // availMem is in bytes, the same unit total() returns.
        return memoryInfo.availMem;
    }

    public static long total(){
        // totalMem only exists from API 16, so older devices fall back to parsing /proc/meminfo.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
            return parseMemInfoTotal();
        }else {
            return totalMemoryFromActivityManager();
        }
    }
}
