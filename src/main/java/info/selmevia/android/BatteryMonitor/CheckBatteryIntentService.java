/*
 * Background job that takes one battery sample and stores it. Work comes in through enqueueWork,
 * and onHandleWork then runs collectBatteryInfo. That method refreshes the last sample time and
 * the notification type, which are static fields on BatteryMonitorService, from preferences. It
 * stops unless the type is 1 and a sample is due, then reads the current battery broadcast,
 * inserts a record, and prunes old rows once there are more than 100. Finally it saves the new
 * sample time, so the throttle still holds after a process restart.
 */
package info.selmevia.android.BatteryMonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.Calendar;
import java.util.Date;

public class CheckBatteryIntentService extends JobIntentService {
	/**
	 * JobIntentService expects every piece of work for this service to be enqueued with this same
	 * job id.
	 */
	private static final int JOB_ID = 1001;

	private Context context = this;
	private float batteryPercent = 0;
	private int temperature = 0;
	private int voltage = 0;
	private static ActivityManager activityManager;

	private static PowerManager powerManager;

	static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, CheckBatteryIntentService.class, JOB_ID, work);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Converts the stored epoch milliseconds to a Date and asks AppUtils whether it lies within
	 * 300 seconds of now. A sample is due only when it does not.
	 */
	private boolean isCollectDue() {

		Calendar lastCollectCal = Calendar.getInstance();
		lastCollectCal.setTimeInMillis(BatteryMonitorService.lastCollectTimeNum);

		Calendar nowCal = Calendar.getInstance();

		boolean isWithinSeconds = AppUtils.isWithinSeconds(lastCollectCal.getTime(), nowCal.getTime(), 300);

		return !isWithinSeconds;
	}

	private void collectBatteryInfo() {
		// Must run first, because both checks below read the static fields it refreshes.
		loadPreferences();

		if (!isNotificationTypeOne()) {
			return;
		}

		// auto collect after 5 minutes. A time of 0 means no sample has been taken yet, so one is
		// taken regardless of the interval.
		if (!(BatteryMonitorService.lastCollectTimeNum == 0 || isCollectDue())) {
			return;
		}

		// Passing a null receiver returns the current sticky battery intent without registering
		// anything.
		Intent batteryStatus = context.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Level and scale default to -1, so a missing extra shows up as invalid in the check
		// below.
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

		int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

		this.temperature = temp;
		this.voltage = voltage;

		batteryPercent = 0;
		// only compute a percentage from valid level and scale values
		if (level >= 0 && scale > 0) {
			batteryPercent = (level / (float) scale) * 100.0f;
		}

		// The cast truncates rather than rounds, so 57.9 is stored as 57.
		long batteryLevel = (int) this.batteryPercent;
		String daysig = AppUtils.formatCalendarDate(Calendar.getInstance());

		BatteryDbHelper dbHelper = new BatteryDbHelper(context);
		BatteryRecord batteryRecord = new BatteryRecord();
		batteryRecord.setLevel(batteryLevel);
		batteryRecord.setTemp(this.temperature);
		batteryRecord.setVoltage(this.voltage);
		batteryRecord.setStatus(status);

		batteryRecord.setTagText1("");
		batteryRecord.setTagText2("");

		batteryRecord.setTagNum1("");
		batteryRecord.setTagNum2("");

		batteryRecord.setName("");

		batteryRecord.setDaysig(daysig);

		// Stores the SQLite expression for the local current time as text, not a time computed in
		// Java.
		String modifyDate = "DATETIME('now','localtime')";
		batteryRecord.setModifyDate(modifyDate);

		dbHelper.insertRecord(batteryRecord);

		int recordsCount = dbHelper.getRecordCount();

		// Old rows are pruned only once there are more than 100. VACUUM runs only when rows were
		// actually deleted, so space is reclaimed without vacuuming on every sample.
		if (recordsCount > 100) {
			int deletedCount = dbHelper.deleteOlderThanThreeDays(context);

			if (deletedCount > 0) {
				dbHelper.vacuum();
			}
		}

		Calendar cal = Calendar.getInstance();
		// The time is set only after a successful insert. If anything earlier throws, runWork
		// catches it, the old time stays, and the next job tries again.
		BatteryMonitorService.lastCollectTimeNum = cal.getTimeInMillis();

		savePreferences();
	}

	/**
	 * Returns the same calendar day at 23:59:59.000 in the default time zone.
	 */
	public static Date endOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * Returns midnight of the current day in the default time zone; it takes no argument.
	 */
	public static Date startOfDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	public static boolean isNotificationTypeOne() {
		return BatteryMonitorService.notificationType == 1;
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Each current static value serves as the default, so a missing key keeps what is already
		// in memory.
		BatteryMonitorService.lastCollectTimeNum = prefs.getLong("lastcollectinfotimenum", BatteryMonitorService.lastCollectTimeNum);
		BatteryMonitorService.notificationType = prefs.getInt("notifcationtypeindex", BatteryMonitorService.notificationType);
	}

	private void savePreferences() {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		prefsEditor.putLong("lastcollectinfotimenum", BatteryMonitorService.lastCollectTimeNum);
		prefsEditor.putInt("notifcationtypeindex", BatteryMonitorService.notificationType);
		// commit is synchronous, so the new time is stored before the job returns.
		prefsEditor.commit();
	}

	private void prepareWork() {
	}

	/**
	 * Any exception is printed and swallowed, so the job always completes normally.
	 */
	protected void runWork(Intent intent) {
		try {
			prepareWork();

			collectBatteryInfo();

			Log.d("battery", "finish");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		runWork(intent);
	}
}
