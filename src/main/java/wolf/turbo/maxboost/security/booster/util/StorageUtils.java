/*
 * Measures and lists removable external storage. On SDK versions above 10 it walks the volume list
 * from VolumeListReader, calling getPath and isRemovable on each volume by reflection. On older
 * versions it uses the primary external storage directory. Failures are swallowed: sizes fall back
 * to 0 and lists to what was gathered so far.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.log.Logger;

public class StorageUtils {

    /**
     * Returns the empty string if the reflective call throws.
     */
    public static String getStorageVolumePath(Object volume) {
        String path = "";
        try {
            path = (String) volume.getClass().getMethod("getPath").invoke(volume);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * False on any failure, including a null result, whose unboxing throws and is caught.
     */
    public static boolean getStorageVolumeRemovable(Object volume) {
        boolean r = false;
        try {
            r = (Boolean) volume.getClass().getMethod("isRemovable").invoke(volume);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * The block size is cast to long before multiplying, so the int block count is promoted and
     * the product cannot overflow int: 7,000,000 blocks of 4096 bytes give about 28.7 GB. Returns
     * 0 if StatFs fails.
     */
    private static long getTotalBytes(String path) {
        long r = 0L;
        try {
            StatFs f = new StatFs(path);
            r = f.getBlockCount() * ((long) f.getBlockSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Sums the sizes of removable volumes only; a volume whose size cannot be read adds 0. Any
     * Throwable ends the loop early and returns the partial sum.
     */
    public static long getExternalStorageTotalSize(Context context) {
        long r = 0L;
        try {
            if (Build.VERSION.SDK_INT > 10) {
                Object[] volumeList = new VolumeListReader(context).getVolumeList();
                if (volumeList != null) {
                    for (Object volume : volumeList) {
                        if (getStorageVolumeRemovable(volume)) {
                            r += getTotalBytes(getStorageVolumePath(volume));
                        }
                    }
                }
            } else {
                r = getTotalBytes(Environment.getExternalStorageDirectory().getPath());
            }
        } catch (Exception e) {
            Logger.error(e);
        } catch (Throwable th) {
        }
        return r;
    }

    public static List<String> getExternalStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        try {
            File f;
            String path;
            // Only removable volumes whose path exists as a directory are listed, so a missing
            // mount point is skipped.
            if (Build.VERSION.SDK_INT > 10) {
                Object[] volumeList = new VolumeListReader(context).getVolumeList();
                if (volumeList != null) {
                    for (Object volume : volumeList) {
                        if (getStorageVolumeRemovable(volume)) {
                            path = getStorageVolumePath(volume);
                            f = new File(path);
                            if (f.exists() && f.isDirectory()) {
                                paths.add(path);
                            }
                        }
                    }
                }
            } else {
                // On SDK 10 and below the primary external directory is the single candidate.
                f = Environment.getExternalStorageDirectory();
                if (f.exists() && f.isDirectory()) {
                    path = f.getAbsolutePath();
                    paths.add(path);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } catch (Throwable th) {
        }
        return paths;
    }
}
