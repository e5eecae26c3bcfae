package info.selmevia.android.BatteryMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Receives the tap and the OK action of the draw-over-apps prompt. It opens the system's
 * draw-over-apps screen for this package and brings the user back to PermissionCheckActivity once
 * the permission is granted.
 */
public class PermissionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + context.getPackageName()));
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(settingsIntent);

		BatteryMonitorService.startReturnOverlayCheckLogic(context.getApplicationContext());
	}
}
