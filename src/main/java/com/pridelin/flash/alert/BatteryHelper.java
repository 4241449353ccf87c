package com.pridelin.flash.alert;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import java.util.Iterator;
import java.util.List;

/**
 * Reads the battery level and the installed apps for the flash gates and the SMS settings.
 */
public class BatteryHelper {

    /**
     * The battery percentage (0-100) from the sticky battery broadcast, or 0 when none was sent.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return 0;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level * 100 / scale;
    }

    /**
     * With excludeSystemApps false the system apps, such as the default SMS app, stay in the list.
     */
    public static List<ApplicationInfo> getInstalledApps(Context context, boolean excludeSystemApps) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        Iterator<ApplicationInfo> li = packages.iterator();
        while (excludeSystemApps && li.hasNext()) {
            if ((li.next().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                li.remove();
            }
        }
        return packages;
    }
}
