package info.selmevia.android.BatteryMonitor;

/**
 * The settings screen as the notification, the service and the popup open it. It registers in
 * App's status slot instead of the settings slot.
 */
public class StatusActivity extends BatteryMonitorActivity {

	@Override
	protected void setActivityReference(BatteryMonitorActivity activity) {
		App application = (App) getApplicationContext();
		application.setStatusActivity((StatusActivity) activity);
	}
}
