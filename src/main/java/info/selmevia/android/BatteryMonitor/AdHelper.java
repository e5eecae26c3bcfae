/*
 * Decides from install age and an intent's "notify_mode" extra whether the banner ad should be
 * hidden or torn down. putNotifyModeTop writes the extra that hasNotifyModeTop reads, and
 * shouldHideAds and pauseAdIfNeeded combine that check with an install-age gate read through
 * AppUtils. Null arguments end in false or a no-op.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class AdHelper {

	/**
	 * Install age wins: from day 90 on the answer is false even with the extra set. Before that it
	 * is true only for a non-empty notify_mode, and any exception also gives false.
	 */
	public static boolean shouldHideAds(Context context, Intent intent) {
		try {
			if (isOlderThan90Days(context) == true) {
				return false;
			}
			
			if (intent != null)  {
				if (hasNotifyModeTop(intent) == true) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return false;
	}
	
	/**
	 * True once AppUtils.daysBetween reports at least 30 days since first install. A null
	 * context or an unknown install time (-1) gives false.
	 */
	public static boolean isOlderThan30Days(Context context) {		
		if (context != null) {
			long firstInstallTime = AppUtils.getInstallTime(context);
			if (firstInstallTime != -1) {
				Calendar now = Calendar.getInstance();				
				Calendar installCal = Calendar.getInstance();
				installCal.setTimeInMillis(firstInstallTime);
				long diffDays = AppUtils.daysBetween(now.getTime(), installCal.getTime());
				if (diffDays >= 30) {
					return true;
				}
			}					
		}
		
		return false;
	}
	
	/**
	 * Same steps as isOlderThan30Days with a 90-day threshold.
	 */
	public static boolean isOlderThan90Days(Context context) {		
		if (context != null) {
			long firstInstallTime = AppUtils.getInstallTime(context);
			if (firstInstallTime != -1) {
				Calendar now = Calendar.getInstance();				
				Calendar installCal = Calendar.getInstance();
				installCal.setTimeInMillis(firstInstallTime);
				long diffDays = AppUtils.daysBetween(now.getTime(), installCal.getTime());
				if (diffDays >= 90) {
					return true;
				}
			}					
		}
		
		return false;
	}
	
	public static boolean hasNotifyModeTop(Intent intent) {
		if (intent != null) {
			String notifyMode = intent.getStringExtra("notify_mode");
			if (notifyMode == null) {
				return false;
			}
			
			if (notifyMode.equals("")) {
				return false;
			}
			
			// any non-empty mode counts
			return true;
		}
		
		return false;
	}
	
	/**
	 * Before Marshmallow the intent is returned untouched, so hasNotifyModeTop stays false for it
	 * there. The same intent object is returned in every case.
	 */
	public static Intent putNotifyModeTop(Intent intent) {
		if (AppUtils.isMarshmallowOrLater() == false) {
			return intent;
		}
		
		if (intent != null) {
			intent.putExtra("notify_mode", "top_in");
		}
		
		return intent;
	}
	
	/**
	 * Acts only when all three of intent, adView and context are non-null and the install is
	 * younger than 30 days. Then a non-empty notify_mode stops the ad and collapses its container.
	 */
	public static void pauseAdIfNeeded(Context context, Intent intent, AdView adView, RelativeLayout bannerLayout) {
		if (intent == null) {
			return;
		}
		
		if (adView == null) {
			return;
		}
		
		if (context == null) {
			return;
		}
		
		try {
			if (isOlderThan30Days(context) == true) {
				return;
			}
			
			if (hasNotifyModeTop(intent) == true) {
				try {
					// A failure while pausing or destroying is only logged, and the banner layout
					// is still hidden.
					adView.pause();
					adView.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (bannerLayout != null) {
					bannerLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
}
