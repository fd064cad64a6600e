/*
 * Stand-in for the outside battery SDK's callback interface (not that SDK); the app implements it.
 */
package com.battery.manager;

import android.content.Context;

public interface PowerSaveCallback {
    boolean isBatteryProtectEnable();

    String getTopActivityWithoutCheckPermission(Context context);
}
