package info.selmevia.android.BatteryMonitor.u;

import android.content.Context;

import info.selmevia.android.BatteryMonitor.AppUtils;

/**
 * Opens the vendor's protected-apps / background screen: Xiaomi's battery saver settings, or
 * Huawei's protected apps.
 */
public class ProtectedAppSettings {
    public static void open(Context context) {
        if (AppUtils.isXiaomiDevice()) {
            AutoStartSettings.openVendorScreen(context, "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        } else {
            AutoStartSettings.openVendorScreen(context, "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
        }
    }
}
