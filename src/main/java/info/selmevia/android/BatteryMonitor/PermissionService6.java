package info.selmevia.android.BatteryMonitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started right after the draw-over-apps prompt is posted. While it runs it checks for the
 * permission every 300 ms, for about 600 s; once granted it removes the prompt, restarts the
 * monitor where it should run, and stops itself. App.permissionService holds the running one.
 */
public class PermissionService6 extends Service {
	private static final int CHECK_INTERVAL_MS = 300;
	private static final int MAX_CHECKS = 2000;

	private Thread waitThread;

	/**
	 * Starts the service unless one is already running.
	 */
	public static void start(Context context) {
		if (App.permissionService == null) {
			context.startService(new Intent(context, PermissionService6.class));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		App.permissionService = this;

		waitThread = new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < MAX_CHECKS; i++) {
						if (BatteryMonitorService.canDrawOverlays(PermissionService6.this)) {
							BatteryMonitorService.cancelOverlayPrompt(PermissionService6.this);
							RestartReceiver44.restartIfNeeded(PermissionService6.this);
							break;
						}
						sleep(CHECK_INTERVAL_MS);
					}
				}
				catch (InterruptedException e) {
					// stopped with the service
				}
				stopSelf();
			}
		};
		waitThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		waitThread.interrupt();
		App.permissionService = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
