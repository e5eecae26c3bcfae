/*
 * Process-wide static holders for a start date, end date and enabled flag.
 */
package info.selmevia.android.BatteryMonitor;

import java.util.Date;

public class AppState {
	public static Date startDate = null;
	public static Date endDate = null;
	public static boolean isEnabled = false;
}
