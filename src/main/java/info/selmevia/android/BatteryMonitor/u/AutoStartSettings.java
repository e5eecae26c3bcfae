package info.selmevia.android.BatteryMonitor.u;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import info.selmevia.android.BatteryMonitor.AppUtils;
import info.selmevia.android.BatteryMonitor.PermissionUtils;

/**
 * Opens the vendor's autostart screen: Xiaomi's security center, or Huawei's system manager.
 */
public class AutoStartSettings {
    public static void open(Context context) {
        if (AppUtils.isXiaomiDevice()) {
            openVendorScreen(context, "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else {
            openVendorScreen(context, "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        }
    }

    /**
     * Opens the named screen in a new task, or this app's details screen where the device has no
     * such screen.
     */
    static void openVendorScreen(Context context, String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.putExtra("package_name", context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            context.startActivity(intent);
        } else {
            PermissionUtils.openAppSettings(context);
        }
    }
}
