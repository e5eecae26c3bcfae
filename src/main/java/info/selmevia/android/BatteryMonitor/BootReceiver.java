/*
 * Handles the broadcast it is registered for and decides whether monitoring resumes. When
 * start-on-boot is on, which is the default, it checks the required permission and posts a
 * permission notification if that is missing. If the permission is present and the indicator
 * preference is on, it clears the exit flag and starts the monitor service. When start-on-boot is
 * off, it sets the exit flag to true instead.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);

			boolean blEnableBatteryIndicator = prefs.getBoolean("indicator", false);

			boolean bStartOnBoot = prefs.getBoolean("bstartonboot", true);

			SharedPreferences.Editor prefsEditor;

			if (bStartOnBoot) {
				// check the required permission first
				boolean permissionGranted = BatteryMonitorService.isPermissionGranted(context);

				if (!permissionGranted) {
					BatteryMonitorService.showPermissionNotification(context, true);
				} else {
					// if start on boot
					Log.d("battery", "start on boot enabled");
					if (blEnableBatteryIndicator) {
						prefsEditor = prefs.edit();
						prefsEditor.putBoolean("exit", false);
						// commit writes synchronously, so the exit flag is false on disk before
						// the monitor service is started.
						prefsEditor.commit();
						BatteryMonitorService.startMonitorService(context);
					}
				}

			} else {
				// if don't start on boot
				prefsEditor = prefs.edit();
				prefsEditor.putBoolean("exit", true);
				prefsEditor.commit();
				Log.d("battery", "start on boot disabled");
			}
		} catch (Exception e) {
			// Failures are only printed, so a preference or service error does not crash the
			// receiver.
			e.printStackTrace();
		}

	}

}
