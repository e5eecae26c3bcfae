/*
 * Broadcast receiver for the ongoing notification's action buttons. Pause and resume flip the
 * shared indicator flag, persist it, toggle monitoring and then ask AppUtils to close the app's
 * open activities, while the setting action opens BatteryMonitorActivity in a new task.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * Intent actions this receiver compares exactly against the incoming action; a null or unknown
     * action is ignored.
     */
    public final static String ACTION_SETTING = "NOTIFICATION_ACTION_SETTING";
    public final static String ACTION_PAUSE = "NOTIFICATION_ACTION_PAUSE";
    public final static String ACTION_RESUME = "NOTIFICATION_ACTION_RESUME";

    private void refreshNotificationState(Context context) {

        try {
            // If finishing the main activities throws, the secondary activity is not finished, and
            // the exception is only printed.
            AppUtils.finishMainActivities(context);
            AppUtils.finishSecondaryActivity(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("battery", "@NotificationActionReceiver onReceive");

        try {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(ACTION_PAUSE)) {
                        // Pause acts only while the indicator is on and resume only while it is
                        // off, so a repeated tap changes nothing.
                        if (BatteryMonitorService.isIndicatorOn) {
                            setIndicatorEnabled(false, context);
                            refreshNotificationState(context);
                        }
                    } else if (action.equals(ACTION_RESUME)) {
                        if (!BatteryMonitorService.isIndicatorOn) {
                            setIndicatorEnabled(true, context);
                            refreshNotificationState(context);
                        }
                    } else if (action.equals(ACTION_SETTING)) {
                        Intent i = new Intent();
                        i.setClass(context, BatteryMonitorActivity.class);
                        // NEW_TASK is needed because a receiver's context has no activity task to
                        // start into.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void setIndicatorEnabled(boolean state, Context context) {

        if (context != null) {
            try {
                // The static flag is updated first, then written synchronously to default
                // preferences under the key indicator, which OnGoingDismissReceiver reads back,
                // and then passed to BatteryMonitorService.setMonitoringEnabled.
                BatteryMonitorService.isIndicatorOn = state;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("indicator", BatteryMonitorService.isIndicatorOn);
                editor.commit();

                BatteryMonitorService.setMonitoringEnabled(state, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
