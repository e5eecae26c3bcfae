/*
 * Reacts to screen broadcasts unless the "exit" preference records that the user quit.
 * ACTION_SCREEN_ON resumes monitoring silently and checks the battery, but only when isIndicatorOn
 * is set. Any other action pauses monitoring and finishes the main, secondary and tertiary
 * activities. Only ACTION_SCREEN_OFF then also checks the battery. A garbage collection is
 * requested whatever the action or flag.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {

    private SharedPreferences prefs = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Preferences are read again on each broadcast, so a change to "exit" takes effect on the
        // next one.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isExit = prefs.getBoolean("exit", false);
        if ( !isExit )
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("battery", "Battery Monitor Mini ON");
                if ( BatteryMonitorService.isIndicatorOn ) {
                    BatteryMonitorService.setMonitoringEnabledSilently(true, context);

                    BatteryMonitorService.checkBatteryNow(context);
                }
            } else {
                Log.d("battery", "Battery Monitor Mini OFF");
                BatteryMonitorService.setMonitoringEnabledSilently(false, context);

                AppUtils.finishMainActivities(context);
                AppUtils.finishSecondaryActivity(context);
                AppUtils.finishTertiaryActivity(context);

                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    BatteryMonitorService.checkBatteryNow(context);
                }
            }
        }

        // Requested after every broadcast, including when the exit flag skipped all other work.
        System.gc();
    }

}
