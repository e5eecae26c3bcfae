/*
 * Application subclass that holds process-wide state. This includes a static permission service, a
 * monitoring flag, references to several activities and a log list, which other classes exchange
 * through the setters and getters. At startup it installs multidex support, initialises ads and
 * creates the notification channel. On Oreo or later it also restarts NLService.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;

public class App extends Application {
	public static PermissionService6 permissionService = null;
	public static boolean monitoringEnabled;
	/**
	 * These references are filled only through the setters below. Each getter returns whatever was
	 * last set, or null before any set.
	 */
	private BatteryMonitorActivity batteryMonitorActivity;
	private PopupActivity popupActivity;
	private ArrayList<String> logEntries;
	private QuitActivity quitActivity;
	private StatusActivity statusActivity;

	public PopupActivity getPopupActivity() {
		return popupActivity;
	}

	public ArrayList<String> getLogEntries() {
		return logEntries;
	}

	public QuitActivity getQuitActivity() {
		return quitActivity;
	}

	public StatusActivity getStatusActivity() {
		return statusActivity;
	}

	public BatteryMonitorActivity getBatteryMonitorActivity() {
		return batteryMonitorActivity;
	}

	public void setQuitActivity(QuitActivity quitActivity) {
		this.quitActivity = quitActivity;
	}

	public void setStatusActivity(StatusActivity statusActivity) {
		this.statusActivity = statusActivity;
	}

	public void setLogEntries(ArrayList<String> logEntries) {
		this.logEntries = logEntries;
	}

	public void setBatteryMonitorActivity(BatteryMonitorActivity batteryMonitorActivity) {
		this.batteryMonitorActivity = batteryMonitorActivity;
	}

	public void setPopupActivity(PopupActivity popupActivity) {
		this.popupActivity = popupActivity;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Multidex must be installed in attachBaseContext, before onCreate runs, so that classes
		// in secondary dex files can be loaded by the code that runs afterwards.
		MultiDex.install(this);
	}


	@Override
	public void onCreate() {
		Logger.d("SafeDK|SafeDK: App> Linfo/selmevia/android/BatteryMonitor/App;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
		super.onCreate();

		// Ads are initialised before the notification channel and service restart, so that code
		// runs with ads already set up.
		AdsInitializer.initialize(this);

		// create notification chanenl
		AppUtils.createNotificationChannel(this);

		// NLService is restarted only on Oreo and later; older releases skip the call.
		if (AppUtils.isOreoOrLater()) {
			NLService.restartNotificationService(this);
		}

	}

}
