/*
 * Receiver that, on Android 14 or later while the service is running, reloads the indicator flag
 * from preferences and reposts the ongoing notification unless the service is set to exit on stop
 * or the indicator is off.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OnGoingDismissReceiver extends BroadcastReceiver {

    private void loadIndicatorState(Context context) {

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Reads the key written by NotificationActionReceiver; a value that was never saved
            // defaults to false, which counts as off.
            BatteryMonitorService.isIndicatorOn = prefs.getBoolean("indicator", false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (BatteryMonitorService.isServiceStarted && AppUtils.isAndroid14OrLater()) {
                loadIndicatorState(context);

                if (BatteryMonitorService.isExitOnStop || !BatteryMonitorService.isIndicatorOn) {
                    return;
                }

                // Reposts the notification through BatteryMonitorService.refreshNotification.
                BatteryMonitorService.refreshNotification(true, context, false);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
