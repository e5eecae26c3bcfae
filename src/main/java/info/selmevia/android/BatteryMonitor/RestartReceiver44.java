/*
 * Receiver whose static restartIfNeeded starts the monitor service only when isServiceStarted is
 * false, the "indicator" preference is true and "exit" is false. Restart4Android8JobService calls
 * the same helper.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class RestartReceiver44 extends BroadcastReceiver {

    public static void restartIfNeeded(Context context)
    {
        // ##### Restart logic #####
        try {
            if (BatteryMonitorService.isServiceStarted == false)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean isIndicatorOn = prefs.getBoolean("indicator", false);
                boolean isExiting = prefs.getBoolean("exit", false);
                // Both preferences default to false, so a never-set indicator means no restart;
                // "exit" is true after the user quits from the popup or the quit screen.
                if ( isIndicatorOn && !isExiting)
                {
                    // start the battery monitor service
                    BatteryMonitorService.startMonitorService(context);
                    Log.d("battery", "Restart logic 44");
                }
            }
        } catch (Exception ex) {
            // Errors while reading preferences or starting the service are only printed, so the
            // broadcast finishes normally.
            ex.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Restart service on Android 4.4 (API 19) and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            RestartReceiver44.restartIfNeeded(context);
        }
    }
}
