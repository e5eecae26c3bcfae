package info.selmevia.android.BatteryMonitor;

import android.os.Build;

/**
 * Release date of the platform, "yyyy-MM-dd": the security patch date, which Android reports from
 * Marshmallow on. Older versions give "", which callers treat as unknown.
 */
public class ReleaseInfo {
	public static String getReleaseDate() {
		if (AppUtils.isMarshmallowOrLater()) {
			return Build.VERSION.SECURITY_PATCH;
		}
		return "";
	}
}
