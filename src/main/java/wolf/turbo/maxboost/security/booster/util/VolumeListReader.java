/*
 * Reads StorageManager's volume list by reflection. The constructor fetches the service and looks
 * up getVolumeList once, and each getVolumeList call then invokes that method again. The result is
 * returned as plain Objects, which StorageUtils inspects through reflection too.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Role: reads the storage volume list of StorageManager by reflection.<br/>
 */
public class VolumeListReader {
    private Context context;
    private StorageManager storageManager;
    private Method volumeListMethod;

    /**
     * With a null context both fields stay null, and each later getVolumeList call returns null.
     */
    public VolumeListReader(Context context) {
        this.context = context;
        if (this.context != null) {
            storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
            try {
                volumeListMethod = storageManager.getClass().getMethod("getVolumeList");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null on any failure, including a method that was never found, so callers must check
     * for null, as StorageUtils does.
     */
    public Object[] getVolumeList() {
        Object[] list = null;
        try {
            list = (Object[]) volumeListMethod.invoke(storageManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
