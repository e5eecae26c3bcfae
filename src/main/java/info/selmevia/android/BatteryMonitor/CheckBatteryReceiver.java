/*
 * Turns each broadcast it receives into a CheckBatteryIntentService job by enqueuing an explicit
 * intent. Any failure is printed instead of crashing the receiver.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckBatteryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, CheckBatteryIntentService.class);
			CheckBatteryIntentService.enqueueWork(context, serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
