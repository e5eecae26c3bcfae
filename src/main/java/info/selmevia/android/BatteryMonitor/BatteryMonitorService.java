/*
 * Shows live battery level, temperature and voltage either in a small overlay window of three text
 * views or, when notificationType is 1, in an ongoing custom notification with a 12-hour chart.
 * batteryReceiver stores each ACTION_BATTERY_CHANGED reading in static fields. A monitor thread
 * wakes every 1080 or 3240 ms, checks the screen and the foreground package, and sends snapshots
 * to uiUpdateHandler on the main looper, which writes the views. Most state is static and shared
 * by the service instance, the handler, the thread and other classes that call the static methods.
 * onCreate must run first: it sets appContext, reads the preferences that shape the window,
 * creates the views, loads the remaining settings and starts the thread, and onStartCommand then
 * puts the service in the foreground.
 */
package info.selmevia.android.BatteryMonitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.safedk.android.utils.Logger;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class BatteryMonitorService extends Service {

	/**
	 * Job id for the periodic restart job; scheduleJob cancels this id before scheduling, so
	 * repeated calls leave one job instead of adding copies.
	 */
	private static final int JOB_ID = 10101;
	/**
	 * Loop condition of the monitor thread. It starts true, is cleared by
	 * setMonitoringEnabled(false), setMonitoringEnabledSilently(false) and stopMonitorThread, and
	 * is set back to true only when a new thread is started from the stopped state.
	 */
	public static boolean isRunning = true;
	/**
	 * Mirrors the value returned by updateBatteryStatus: true while the status is charging or
	 * full, false otherwise. It is copied into each BatteryAlertState the monitor thread sends.
	 */
	public static boolean isPowerConnected = false;
	public static boolean isTempCelsius = true;
	public static boolean isCompactLayout = false;
	public static boolean isLargeLayout = false;
	public static boolean isCustomDpLayout = false;
	public static boolean isHighFrequency = false;
	public static boolean isCustomSize = false;
	/**
	 * Custom overlay size in pixels, used only while isCustomSize is set; loadAllSettings reads
	 * these from "useheight" and "usewidth".
	 */
	public static int overlayHeight = 18;
	public static int overlayWidth = 100;
	/**
	 * Text size of the three views when isCustomSize is on; otherwise applyOverlayLayout uses 10.
	 */
	public static int fontSize = 10;
	/**
	 * Components of the custom text color, applied only when textColorIndex is 6; each goes
	 * straight into Color.rgb, so the usable range is 0 to 255.
	 */
	public static int textRed = 255;
	public static int textGreen = 0;
	public static int textBlue = 0;
	/**
	 * Latest battery readings, written by batteryReceiver on the main thread and read by the
	 * monitor thread to build each snapshot. Temperature is in tenths of a degree Celsius and
	 * voltage in millivolts, as ACTION_BATTERY_CHANGED delivers them.
	 */
	public static int lastBatteryLevel = 0;
	public static int batteryScale = 100;
	public static int batteryStatus = 0;
	public static int lastTemperature = 0;
	public static int lastVoltage = 0;
	/**
	 * Capacity from AppUtils.getBatteryCapacity. Zero means unknown, and the notifications then
	 * show the bare percentage instead of the remaining mAh.
	 */
	public static double batteryCapacityMah = 0;
	public static int cornerIndex = 1; // 1: TL, 2: TR, 3: BL, 4: BR, 5: top center, 6: bottom center
	public static int textColorIndex = 1; // 1: white, 2: green, 3: cyan, 4: yellow, 6: custom
	/**
	 * Converted to a 0 to 255 alpha as floor(index / 10 * 255), so 3 gives 76 and 10 gives 255.
	 */
	public static int backgroundAlpha = 0; // 0 ~ 10
	public static int textAlphaIndex = 10; // 0 ~ 10
	/**
	 * Width in pixels of each of the three text views. The overlay window is three times this when
	 * voltage is shown and twice otherwise, so 82 gives a 246 pixel window.
	 */
	public static int overlayTextWidth = 82;
	/**
	 * Height in pixels shared by the overlay window and each text view; applyOverlayLayout
	 * replaces it from the size presets or the custom size.
	 */
	public static int overlayViewHeight = 30;
	/**
	 * Id of the ongoing notification. onCreate sets it to R.string.app_name, the same id
	 * handleStartIntent passes to startForeground, so later notify calls replace the foreground
	 * notification instead of adding a second one.
	 */
	public static int notificationId = 0;
	public static boolean usePredefinedFont = false;
	public static boolean useStatusBar = false;
	public static boolean useTopLayer = false;
	public static boolean showVoltage = true;
	public static boolean voltageInMillivolts = true;
	/**
	 * Set to the service itself in onCreate and used as the Context by the static methods, the
	 * handler and the thread; isServiceStartedFlag reports whether it has been set.
	 */
	private static Context appContext = null;
	/**
	 * Window-level container holding levelView, temperatureView and voltageView in that order; it
	 * is added to windowManager with layoutParams.
	 */
	public static LinearLayout overlayLayout = null;
	public static WindowManager.LayoutParams layoutParams = null;
	public static TextView voltageView = null;
	public static TextView levelView = null;
	public static TextView temperatureView = null;
	public static WindowManager windowManager = null;
	public static SharedPreferences prefs = null;
	/**
	 * Set just before a deliberate interrupt of the monitor thread. Its InterruptedException
	 * handler uses the flag to tell a requested stop from an unexpected one, and only the
	 * unexpected one restarts the thread.
	 */
	private static boolean isInterruptedByUser = false;
	/**
	 * Set by updateBatteryStatus. isChargingState adds the plus sign after the overlay percentage
	 * when showChargingPlus is on.
	 */
	public static boolean isChargingState = false;
	public static boolean isFullState = false;
	public static boolean showChargingPlus = true;
	public static int textAlignIndex = 0; // 0: left, 1: center, 2: right
	private static Typeface typeface = null;
	public static String fontName;
	public static boolean startOnBoot = true;
	public static boolean isAskRate = true;
	public static boolean isExitOnStop = false;
	public static String TEMP_PREFIX = "T:";
	public static String BATTERY_PREFIX = "Bat:";
	public static boolean isKbatteryInstalled = false;
	/**
	 * Epoch milliseconds at which onCreate ran recordStartTime.
	 */
	public static long lastCollectTime = 0;
	public static String degreeSymbol = "";
	/**
	 * initSettingsFlags may reset this to 0, but loadPreferences and loadAllSettings read the
	 * stored value afterwards, so a saved choice wins.
	 */
	public static int notificationType = 0; // 0: overlay, 1: notification
	/**
	 * Time the chart bitmap was last drawn; updateStatusNotification reuses chartBitmap while this
	 * is under 15 seconds old.
	 */
	public static Date lastChartTime = null;
	public static Date lastNotificationTime = null;
	/**
	 * Main-looper handler through which refreshNotification posts updateStatusNotification, so
	 * notification-mode refreshes run on the main thread whichever thread asks for them.
	 */
	public static Handler uiHandler = new Handler(Looper.getMainLooper());
	public static Thread monitorThread;
	private static final int defaultHeightDp = 20;
	private static final int defaultWidthDp = 61;

	/**
	 * Cached chart image shown in the notification; it is set to null to force a redraw on the
	 * next update.
	 */
	private static Bitmap chartBitmap;
	/**
	 * Opened on the first chart build and kept for the life of the process.
	 */
	private static BatteryDbHelper batteryHistory;
	/**
	 * Pixel sizes computed once on the first chart build; zero means not yet computed.
	 */
	private static float chartTextSize = 0;
	private static int chartLineWidth = 0;
	/**
	 * Number of points in the last chart, counting the current reading that buildChartBitmap
	 * appends; more than 2 hides the "come back later" message.
	 */
	public static int chartPointCount = 0;
	/**
	 * Read from the "lastcollectinfotimenum" preference.
	 */
	public static long lastCollectTimeNum = 0;
	/**
	 * Epoch milliseconds of the first and last chart points. Both are reset to 0 at the start of
	 * each chart build, and 0 means no time labels are drawn.
	 */
	public static long chartStartTime = 0;
	public static long chartEndTime = 0;
	/**
	 * buildChartBitmap asks the database for one more record than this.
	 */
	private static final int MAX_HISTORY_POINTS = 150;
	
	/**
	 * Created on first use with a fixed US locale, so the HH:mm labels use ASCII digits whatever
	 * the device locale.
	 */
	public static SimpleDateFormat timeFormat;
	
	/**
	 * Shared by all notification methods; created on first use, though some methods fetch it again
	 * each time.
	 */
	public static NotificationManager notificationManager;
	/**
	 * Last notification built, by either updateStatusNotification or showMonitorNotification;
	 * handleStartIntent passes it to startForeground.
	 */
	private static Notification notification;
	/**
	 * Same values as BatteryManager's BATTERY_STATUS constants for discharging, not charging,
	 * charging and full.
	 */
	public static final int STATUS_DISCHARGING = 3;
	public static final int STATUS_NOT_CHARGING = 4;
	public static final int STATUS_CHARGING = 2;
	public static final int STATUS_FULL = 5;
	public static final int INVALID_VALUE = -3;
	/**
	 * Repeat interval of the battery-check alarm.
	 */
	public static final long ONE_HOUR_MILLIS = 3600000L;
	public static final String TIME_PATTERN = "HH:mm";

	/**
	 * Separate request codes for the pause and resume action PendingIntents built in
	 * showMonitorNotification.
	 */
	private static final int PAUSE_REQUEST_CODE = 10001;
	private static final int RESUME_REQUEST_CODE = 10002;
	/**
	 * Id of the overlay-permission notice, kept apart from notificationId so it can be posted and
	 * cancelled on its own.
	 */
	private static final int PERMISSION_NOTIFICATION_ID = 12345;

	/**
	 * System services fetched on first use and kept in static fields.
	 */
	private static UsageStatsManager usageStatsManager;
	
	private static AlarmManager alarmManager;
	public static PowerManager powerManager;
	
	private static ActivityManager activityManager;
	
	/**
	 * Formats volts with up to two decimals and no trailing zeros, so 4123 mV shows as 4.12 and
	 * 4200 mV as 4.2.
	 */
	public static NumberFormat voltFormatter = new DecimalFormat("#.##");
	
	public static boolean isOverlayTestMode = false;
	
	public static boolean isOutsideEea = true;
	
	// last time the permission notification vibrated
	private static Date permissionNoticeTime;
	
	/**
	 * When set, tapping either notification opens PopupActivity instead of StatusActivity.
	 */
	public static boolean isPopupMode = false;
	
	/**
	 * Long.MAX_VALUE is the "not recorded" marker tested by isAgeRecorded and isAgeChecked; real
	 * values come from the "agecheckbirthdatetimestampnum" preference.
	 */
	public static long ageCheckTimestamp = Long.MAX_VALUE;
	
	public static boolean isForegroundStarted = false;
	
	/**
	 * Set in handleStartIntent and cleared by onDestroy and stopMonitorService.
	 */
	public static boolean isServiceStarted = false;
	
	// hide overlay information when the package installer is in front
	public static boolean hideForPackageInstaller = false;
	/**
	 * Set in initSettingsFlags from AppUtils.isAndroid51To53Build. When true, getForegroundPackage
	 * skips both ActivityManager strategies and reads usage events.
	 */
	private static boolean isPackageInstalled = false;
	
	private IntentFilter screenOnFilter = null;
	private IntentFilter screenOffFilter = null;
	/**
	 * Receives screen on and off broadcasts; registered by createOverlayViews and released in
	 * onDestroy.
	 */
	private BroadcastReceiver screenReceiver = null;
	
	/**
	 * Read from the "startbyuser" extra; true opens StatusActivity on that start.
	 */
	private boolean isStartedByUser = false;
	
	public static boolean isNotificationEnabled = false;
	public static boolean isSamsungDevice = false;
	
	/**
	 * Last package found through usage events. It is returned again when the last 10 seconds hold
	 * no foreground event, so a quiet period keeps the previous answer.
	 */
	private static String lastForegroundPackage = "";
	
	/**
	 * These flags are fixed once when the class loads. isSamplingEnabled turns on the periodic
	 * overlay-permission check in uiUpdateHandler.
	 */
	public static boolean isSamplingEnabled = AppUtils.isMarshmallowOrLater();
	
	public static boolean isCompactNotification = AppUtils.isOreoMr1OrLater();
	/**
	 * isDetailedNotification puts the summary into the notification title, and
	 * updateNotificationSupport turns package-installer hiding off whenever it is set.
	 */
	public static boolean isDetailedNotification = AppUtils.isOreoOrLater();
	public static boolean isDataCollectionDisabled = AppUtils.isDataCollectionDisabled();
	public static boolean isRestrictedDevice = AppUtils.isRestrictedDevice();
	
	private boolean isRestartRequested = false;
	
	/**
	 * Gates the window-alpha update in updateOverlayAlpha.
	 */
	private static boolean isOverlayUpdatable = true;
	/**
	 * When false, updateNotificationSupport can enable notification support without turning on
	 * package-installer hiding.
	 */
	public static boolean isAutoHideAllowed = true;

	/**
	 * Sleep between monitor-thread passes. The shorter one is used while isHighFrequency or
	 * hideForPackageInstaller is set, so the overlay hides sooner after the package installer
	 * comes to the front.
	 */
	private static int activeIntervalMs = 1080;
	private static int idleIntervalMs = 3240;
	
	/**
	 * Hides only while hideForPackageInstaller is on and the foreground name contains the
	 * installer fragment anywhere, so any package whose name holds that fragment after some prefix
	 * also matches.
	 */
	protected static boolean shouldHidePackage(String packageName) {
			return hideForPackageInstaller && packageName.contains(".android.packageinstaller");
	}
	
	/**
	 * Called from the monitor thread's interrupt handler; it starts a fresh thread with
	 * appContext, which also refreshes the notification.
	 */
	private static void restartMonitorThread() {
		startMonitorThread(appContext);
		
	}

	/**
	 * Layout flags from AppUtils screen checks, refreshed in onCreate; applySizeFromSettings and
	 * applyOverlayLayout pick size presets from them.
	 */
	private void refreshCustomLayoutFlag() {
		if (AppUtils.isHighResolution(appContext)) {
			isCustomDpLayout = true;
		}
		else {
			isCustomDpLayout = false;
		}
	}

	private void startOverlay() {
		createOverlayViews();
	}

	/**
	 * Also records in isKbatteryInstalled whether either of two fixed packages is installed.
	 */
	private void recordStartTime() {
		lastCollectTime = System.currentTimeMillis();
		isKbatteryInstalled = isBatteryDoctorInstalled(appContext);
	}

	private void refreshCompactLayoutFlag() {
		if (AppUtils.isTabletResolution(appContext)) {
			isCompactLayout = true;
		}
		else {
			isCompactLayout = false;
		}
	}

	private void refreshLargeLayoutFlag() {
		if (AppUtils.isFullHdDisplay(appContext)) {
			isLargeLayout = true;
		}
		else {
			isLargeLayout = false;
		}
	}

	/* Generate battery information and set to notification */
	public static synchronized void updateStatusNotification(Context context, boolean forceRefresh) {
		
		// Static synchronized, so concurrent calls run one at a time. It builds a fresh
		// RemoteViews each time and cancels and returns if the indicator is off. Otherwise it
		// decides whether to redraw the chart, colors the texts for the current night mode, fills
		// in the chart, time labels and readings, and posts the result under notificationId. A
		// failure while filling blanks the chart image, but the notification is still posted.
		if (context == null) {
			return;
		}
		
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
		}
		
		int id = notificationId;
		RemoteViews contentView = null;
		
		// Android 12 or later uses its own layout
		if (AppUtils.isAndroid12OrLater()) {
			// Android 12 and later get a separate layout; the same view ids are set on either one
			// below.
			contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_31);
			
		}
		else {
			contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
			
		}
		
		Intent appIntent = new Intent(context, StatusActivity.class);
		
		if (isPopupMode) {
			appIntent = new Intent(context, PopupActivity.class);
			
		}
		
		// The unique action makes each refresh's intent differ from the last, so PendingIntent
		// matching yields a new PendingIntent instead of returning the previous one.
		appIntent = AdHelper.putNotifyModeTop(appIntent);
		appIntent.setAction(Long.toString(System.currentTimeMillis()));
		
		PendingIntent appPendingIntent = PendingIntents.getActivityPendingIntent(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setTicker(context.getString(R.string.app_name))
				.setAutoCancel(false)
				.setOngoing(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(appPendingIntent);

		// One RemoteViews serves as the plain, custom and expanded content, so the notification
		// looks the same collapsed and expanded.
		builder.setContent(contentView);
		builder.setCustomContentView(contentView);
		builder.setCustomBigContentView(contentView);

		// Minimum priority matters on versions that honour builder priority; on Oreo and later the
		// channel set below governs importance.
		builder.setPriority(NotificationCompat.PRIORITY_MIN);

		setDismissIntent(context, builder);
		
		// With the indicator off nothing is shown: the id is cancelled and the builder above is
		// dropped before any chart work.
		if (!isIndicatorOn) {
			notificationManager.cancel(id);
			return;
		}
		
		// A forced refresh clears the cache, and a missing bitmap or draw time redraws; otherwise
		// a chart drawn within the last 15 seconds is reused. A call 10 seconds after the last
		// draw keeps the bitmap, one 20 seconds after redraws it.
		boolean redrawChart = true;

		if (forceRefresh) {
			chartBitmap = null; // clear the bitmap for chart redraw
			redrawChart = true;
			
		}
		else if (chartBitmap == null) {
			
			redrawChart = true;
		}
		else if (lastChartTime == null) {
			redrawChart = true;
			
		}
		else if (AppUtils.isWithinSeconds(new Date(), lastChartTime, 15)) {
			
			redrawChart = false;
		}
		else {
			redrawChart = true;
		}
		
		String lastLevelText  = "";
		String lastTemperatureText = "";
		String lastVoltText = "";
		
		try {
			// Only the NO and YES night modes set colors; UNDEFINED and the mask value just log,
			// leaving the layout's own colors.
			int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		    
			if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
				// dark mode (OFF)
				contentView.setTextColor(R.id.tvRemain, Color.BLACK);
				contentView.setTextColor(R.id.tvTemp, Color.BLACK);
				contentView.setTextColor(R.id.tvVoltage, Color.BLACK);
				contentView.setTextColor(R.id.tvBatteryLevel, Color.BLACK);
				contentView.setTextColor(R.id.tvBatteryLevelPercent, Color.BLACK);
				contentView.setTextColor(R.id.chartMessage, Color.BLACK);
				contentView.setTextColor(R.id.leftTimeMessage, Color.BLACK);
				contentView.setTextColor(R.id.rightTimeMessage, Color.BLACK);
				contentView.setTextColor(R.id.middleTimeMessage, Color.BLACK);
				contentView.setTextColor(R.id.tvLastUpdate, Color.BLACK);
				contentView.setInt(R.id.holderLayout, "setBackgroundColor", Color.TRANSPARENT);
			    
			} else if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
				// dark mode (ON)
				contentView.setTextColor(R.id.tvRemain, Color.WHITE);
				contentView.setTextColor(R.id.tvTemp, Color.WHITE);
				contentView.setTextColor(R.id.tvVoltage, Color.WHITE);
				contentView.setTextColor(R.id.tvBatteryLevel, Color.WHITE);
				contentView.setTextColor(R.id.tvBatteryLevelPercent, Color.WHITE);
				contentView.setTextColor(R.id.chartMessage, Color.WHITE);
				contentView.setTextColor(R.id.leftTimeMessage, Color.WHITE);
				contentView.setTextColor(R.id.rightTimeMessage, Color.WHITE);
				contentView.setTextColor(R.id.middleTimeMessage, Color.WHITE);
				contentView.setTextColor(R.id.tvLastUpdate, Color.WHITE);
				contentView.setInt(R.id.holderLayout, "setBackgroundColor", Color.TRANSPARENT);
			} else if (nightModeFlags == Configuration.UI_MODE_NIGHT_UNDEFINED) {
				Log.d("battery", "*** UNDEFINED");
			} else if (nightModeFlags == Configuration.UI_MODE_NIGHT_MASK) {
				Log.d("battery", "*** MASK");
			}
			
			// Load battery chart
			
			if (redrawChart) {
				// buildChartBitmap reads the database and a sticky broadcast; anything it throws
				// lands in the outer catch, which blanks the image.
				chartBitmap = buildChartBitmap(context);
			}
			if (chartBitmap != null) {
				contentView.setBitmap(R.id.image, "setImageBitmap", chartBitmap);
			}
			
			// set text message
			if (chartPointCount > 2) {
				// The count includes the current reading added by buildChartBitmap, so the message
				// disappears once at least two stored readings fall inside the 12-hour window.
				contentView.setTextViewText(R.id.chartMessage, "");
			}
			else {
				contentView.setTextViewText(R.id.chartMessage, context.getString(R.string.come_back_later));
			}
			
			if (timeFormat == null) {
				timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.US);
			}
			
			// Left label is the first point's time, right always reads "now", and the middle is
			// the first time plus half the minutes from it to now. For a first point at 08:00
			// viewed at 12:00, diff is 240 and the middle reads 10:00; below 5 minutes, or -1 from
			// minutesBetween, it stays empty.
			if (chartStartTime != 0 && chartEndTime != 0) {
				Calendar leftCal = Calendar.getInstance();
				leftCal.setTimeInMillis(chartStartTime);

				contentView.setTextViewText(R.id.leftTimeMessage, timeFormat.format(leftCal.getTime()));
				
				// Start and end are equal when the only point is the current reading, as with an
				// empty history window.
				if (chartStartTime == chartEndTime) {
					contentView.setTextViewText(R.id.middleTimeMessage, "");
					
				} else {
					Calendar rightCal = Calendar.getInstance();
					Calendar middleCal = Calendar.getInstance();
					middleCal.setTime(leftCal.getTime());
					int diff = AppUtils.minutesBetween(leftCal.getTime(), rightCal.getTime());
					
					if (diff == -1 || diff < 5) {
						contentView.setTextViewText(R.id.middleTimeMessage, "");
					}
					else {
						// middle time message has value
						middleCal.add(Calendar.MINUTE, diff / 2);
						contentView.setTextViewText(R.id.middleTimeMessage, timeFormat.format(middleCal.getTime()));
					}
				}
				
				contentView.setTextViewText(R.id.rightTimeMessage, context.getString(R.string.now));
			}
			else {
				contentView.setTextViewText(R.id.leftTimeMessage, "");
				contentView.setTextViewText(R.id.middleTimeMessage, "");
				contentView.setTextViewText(R.id.rightTimeMessage, context.getString(R.string.now));
			}
			
			// set battery information message
			Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			// registerReceiver with a null receiver registers nothing and returns the sticky
			// ACTION_BATTERY_CHANGED intent. Level defaults to -1 and scale to 100 when an extra
			// is missing.
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

			int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			
			// Temperature arrives in tenths of a degree Celsius, so 325 becomes 32.5.
			float temp = temperature / 10f;
			
			try {
				// The tenth is kept before converting: 325 becomes 32.5, then 90.5°F.
				double tempF = (temperature / 10.0) * 9.0 / 5.0 + 32.0;
				
				// Both forms are built; isTempCelsius picks which one goes into tvTemp and into
				// lastTemperatureText.
				String tempF2 = String.format("%.1f", tempF) + degreeSymbol + "F";
				lastTemperatureText = String.format("%.1f", temp) + degreeSymbol + "C";
				
				// Millivolts print without decimals, as "4123mV"; volts go through voltFormatter,
				// giving "4.12V".
				if (voltageInMillivolts) {
					lastVoltText = String.format("%.0f", (double) voltage) + "mV";
				}
				else {
					lastVoltText = voltFormatter.format(voltage / 1000d) + "V";
				}
				
				contentView.setTextViewText(R.id.tvVoltage, context
						.getString(R.string.volt_short) + " " + lastVoltText);
				
				if (isTempCelsius) {
					
					contentView.setTextViewText(R.id.tvTemp, context
							.getString(R.string.temp_short) + " " + lastTemperatureText);
					
				}
				else {
					
					contentView.setTextViewText(R.id.tvTemp, context
							.getString(R.string.temp_short) + " " + tempF2);
					lastTemperatureText = tempF2;
						
				}
			}
			catch (Exception e) {
				// texts that could not be set are left empty
				lastTemperatureText = "";
				lastLevelText = "";
				// Rethrowing hands the failure to the outer catch, which skips the remaining texts
				// and blanks the chart image.
				throw e;
			}

			// Level 57 of scale 100 gives 0.57, shown as "57"; with a 3000 mAh capacity the remain
			// text becomes "1710mAh". A level of -1 from a missing extra shows as "-1".
			float batteryPct = level / (float) scale;
			
			try {
				contentView.setTextViewText(R.id.tvBatteryLevel, String.format("%.0f", batteryPct * 100));
				
				// Zero capacity means unknown, so the remain text falls back to the bare
				// percentage.
				if (batteryCapacityMah == 0) {
					lastLevelText = String.format("%.0f", batteryPct * 100);
	
				}
				else {
					lastLevelText = String.format("%.0f", batteryPct * batteryCapacityMah) + "mAh";
				}
			}
			catch (Exception e) {
				lastLevelText = "";
				throw e;
			}
			
			contentView.setTextViewText(R.id.tvRemain, context
					.getString(R.string.battery_short) + " " + lastLevelText);
			
		} catch (Exception e) {
			e.printStackTrace();
			contentView.setInt(R.id.image, "setBackgroundResource", R.drawable.blank);
		}

		// Created again here because an exception before the first creation above skips it, and
		// the update time below must still be formatted.
		if (timeFormat == null) {
			timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.US);
		}
		
		Calendar now = Calendar.getInstance();
		// Set outside the try, so the update time shows even when the readings fail.
		contentView.setTextViewText(R.id.tvLastUpdate, timeFormat.format(now.getTime()));

		// Title reads "level / temperature / voltage"; any part that was never filled stays an
		// empty string.
		if (isDetailedNotification) {
			builder.setContentTitle(lastLevelText + " / " + lastTemperatureText + " / " + lastVoltText);
			builder.setWhen(0);
		}
		
		if (AppUtils.isOreoOrLater()) {
			// Oreo and later require a channel; the id comes from AppUtils.
			builder.setChannelId(AppUtils.getDefaultChannelId());
		}

		notification = builder.build();
		
		// Adjusts the built notification's icon through AppUtils before posting.
		AppUtils.setMiuiCustomizedIcon(notification);

		// Finally, display notification
		if (notification != null) {
			notificationManager.notify(id, notification);
			
		}
		
		// Time of the last posted status notification.
		lastNotificationTime = new Date();
		
	}

	/**
	 * From Android 14 on, dismissing the ongoing notification broadcasts to
	 * OnGoingDismissReceiver; earlier versions get no delete intent.
	 */
	private static void setDismissIntent(Context context, NotificationCompat.Builder builder) {
		if (AppUtils.isAndroid14OrLater()) {
			Intent intent = new Intent();
			intent.setClass(context, OnGoingDismissReceiver.class);
			PendingIntent pendingIntent = PendingIntents.getBroadcastPendingIntent(context, 0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setDeleteIntent(pendingIntent);
		}
	}

	/**
	 * Cancels any pending alarm for CheckBatteryReceiver and, unless forceScheduleImmediately is
	 * true, sets an inexact repeating one starting now, so passing true only cancels.
	 * ELAPSED_REALTIME does not wake the device, so checks are delivered when it is next awake.
	 */
	public static void scheduleBatteryCheck(Context context, boolean forceScheduleImmediately) {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		
		Intent nextIntent = new Intent(context, CheckBatteryReceiver.class);

		// The same intent and request code give the same PendingIntent each time, which is what
		// lets cancel remove the previous alarm.
		PendingIntent nextPendingIntent = PendingIntents.getBroadcastPendingIntent(context, 0, nextIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		long sampleIntervalMs = getSampleIntervalMs();
		
		alarmManager.cancel(nextPendingIntent);
		
		if (!forceScheduleImmediately) {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), sampleIntervalMs, nextPendingIntent);
			
		}
	}

	/**
	 * Fixed at one hour.
	 */
	private static long getSampleIntervalMs() {
		return ONE_HOUR_MILLIS;
	}

	// UI updater
	public static Handler uiUpdateHandler = new Handler(Looper.getMainLooper()) {
		
		// Runs on the main looper and handles three codes: 2 writes a BatteryAlertState snapshot
		// into the overlay views, 3 sets placeholder texts after the views are created, and 4
		// hides the overlay. These fields live as long as the static handler.
		private String lastText = "";
	    private double tempC = 0;
	    private double tempF = 0;
		// Counts handled snapshots; it wraps to 0 above 10,000,000, so the modulo test below never
		// sees an overflowed value.
		private int tickCounter = 0;
		
		// Code 2 with a null obj is ignored. Codes 2 and 3 expect the views to exist, as they do
		// after createOverlayViews.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				BatteryAlertState alertState = null;
				if (msg.obj != null) {
					alertState = (BatteryAlertState) msg.obj;
					
					tickCounter++;
					if (tickCounter > 10000000) {
						tickCounter = 0;
					}
					
					// The permission is checked on every fifth snapshot, roughly every 5.4 seconds
					// at the short interval or 16.2 at the long one, and only while the screen is
					// on, since snapshots are sent only then.
					if (isSamplingEnabled) {
						checkPermissionEveryFiveTicks(appContext, tickCounter);
					}
					
					int level = alertState.getBatteryLevel();
					int scale = alertState.getScale();
					
					// Integer percent: 57 of 100 gives 57, and 149 of 200 gives 74 because the
					// division truncates.
					int levelPercentage = level * 100 / scale;

					String levelText;
					
					// The plus sign marks charging only; a full battery shows a plain percentage.
					if (showChargingPlus) {
						if (isChargingState) {
							levelText = BATTERY_PREFIX + levelPercentage + "%+";
						}
						else {
							levelText = BATTERY_PREFIX + levelPercentage + "%";
						}
					}
					else {
						levelText = BATTERY_PREFIX + levelPercentage + "%";
					}
					
					levelView.setText(levelText);
					
					// With voltage hidden the view keeps its last text; the window is then only
					// two views wide, so the third view lies beyond its width.
					if (showVoltage) {
						int currentVoltage = alertState.getVoltage();
						if (voltageInMillivolts) {
							voltageView.setText(currentVoltage + "mV");
						}
						else {
							voltageView.setText(voltFormatter.format(currentVoltage / 1000d) + "V");
							
						}
					}

					int currentTemperature = alertState.getTemperature();
					
					if (isTempCelsius) {
						// Celsius is truncated to whole degrees, so 325 and 329 both give 32.
						lastText = (int) (currentTemperature / 10d) + degreeSymbol + "C";
						temperatureView.setText(TEMP_PREFIX + lastText);

					}			    
					else {
						tempC = currentTemperature / 10d;
						// 325 becomes 32.5, then 90.5, shown as "90°F".
						tempF = 32 + (tempC) * 9 / 5;
						// The cast truncates Fahrenheit as well, so 90.5 shows as 90.
						lastText = (int) tempF + degreeSymbol + "F";
						temperatureView.setText(TEMP_PREFIX + lastText);
						
					}
					
					// Runs after every snapshot, so a change to isIndicatorOn shows or hides the
					// overlay within one pass.
					applyOverlayVisibility();
				}
				break;
			case 3:
				// Init views
				setPlaceholderText(0, 0);
				applyOverlayVisibility();
				break;
			case 4:
				if (overlayLayout != null) {

					// Sent by the monitor thread while the package installer is in front; the next
					// code 2 message makes the overlay visible again.
					overlayLayout.setVisibility(View.GONE);

				}
				break;
			}
		}

		// The int counter widens to long here. The whole check is skipped when data collection is
		// disabled.
		private void checkPermissionEveryFiveTicks(Context context, long ticks) {
			// every 5 ticks, check the overlay permission
			if ((ticks % 5) == 0 && !isDataCollectionDisabled) {

				// Without the overlay permission: cancel both notification ids, post the
				// permission notice without vibration, then start PermissionService6. With it, the
				// notice is removed and its vibration timer reset.
				if (!isPermissionGranted(context)) {
					cancelNotifications(context);
					showPermissionNotification(context, false);
					clearPermissionNotification(context);
				}
				else {
					cancelOverlayPrompt(context);
				}
			}
		}

		// Requires overlayLayout to be non-null.
		private void applyOverlayVisibility() {
			if (isIndicatorOn) {
				overlayLayout.setVisibility(View.VISIBLE);
			}
			else {
				overlayLayout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Three strategies in order. If AppUtils.isLollipopCompat is true and isPackageInstalled is
	 * false, the first running process name is returned. Otherwise, up to Lollipop, the top
	 * activity of the first running task. Otherwise, the usage events of the last 10 seconds. The
	 * first strategy turns any exception into "", the second only a SecurityException.
	 */
	@SuppressLint("NewApi")
	public static String getForegroundPackage(Context context) {
		boolean shouldUseLollipopStyle = AppUtils.isLollipopCompat();
		String packageName = "";
		
		if (shouldUseLollipopStyle && !isPackageInstalled) {
			if (activityManager == null) {
				activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			}
			try {
				return activityManager.getRunningAppProcesses().get(0).processName;
			}
			catch (Exception e) {
				return "";
			}
		}
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && !isPackageInstalled) {
			try {
				if (activityManager == null) {
					activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				}
				return activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
			}
			catch (SecurityException e) {
				return "";
			}
		}
		
		// most recent foreground event of the last 10 seconds
		if (usageStatsManager == null) {
			usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		}
		
		long now = System.currentTimeMillis();
		List<UsageEvents.Event> foregroundEvents = new ArrayList<UsageEvents.Event>();
		UsageEvents usageEvents = usageStatsManager.queryEvents(now - 10000L, now);
		
		if (usageEvents != null) {
			while (usageEvents.hasNextEvent()) {
				UsageEvents.Event event = new UsageEvents.Event();
				usageEvents.getNextEvent(event);
				// Only MOVE_TO_FOREGROUND events are kept; every other event type is skipped.
				if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
					foregroundEvents.add(event);
				}
			}
		}
		
		if (foregroundEvents.size() == 0) {
			// With no foreground event in the window, the previous result is returned, or ""
			// before the first one.
			return lastForegroundPackage;
		}
		
		// Keyed by timestamp, so events in the same millisecond overwrite each other and the later
		// one in the stream wins, and events stamped after now are dropped. The last key is the
		// most recent foreground move.
		SortedMap<Long, UsageEvents.Event> sortedEvents = new TreeMap<Long, UsageEvents.Event>();
		for (UsageEvents.Event event : foregroundEvents) {
			long timeStamp = event.getTimeStamp();
			if (timeStamp > now) {
				continue;
			}
			sortedEvents.put(timeStamp, event);
		}
		
		// If every event was stamped in the future, packageName stays "" and that empty result is
		// cached.
		if (!sortedEvents.isEmpty()) {
			packageName = sortedEvents.get(sortedEvents.lastKey()).getPackageName();
		}
		
		lastForegroundPackage = packageName;
		return packageName;
	}
	
	/**
	 * Cancels both R.string.app_name and notificationId; after onCreate these are the same id,
	 * before it notificationId is 0. Errors are printed and ignored.
	 */
	public static void cancelNotifications(Context context) {
		
		Log.d("battery", "cancelNotificationAfter44");
		try{
			if (notificationManager == null) {
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
			}
			notificationManager.cancel(R.string.app_name);
			notificationManager.cancel(notificationId);
	}
	catch (Exception e) {
		e.printStackTrace();
	}
		
	}

	/**
	 * From Android 12, touches pass through an untouchable overlay from another app only when its
	 * opacity is at or below this system limit. Below API 31, with a null context or on error, the
	 * fallback is 0.8.
	 */
	private static float getMaxObscuringOpacity(Context context) {
		try {
			// InputManager exposes this value from API level 31
			if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
				if (im != null) {
					return im.getMaximumObscuringOpacityForTouch();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0.8f;
	}

	/**
	 * Shadow with radius 1, offset one pixel left and one down; removeTextShadow sets radius 0,
	 * which turns it off.
	 */
	public static void addTextShadow(TextView tv) {
		tv.setShadowLayer(1, -1.0f, 1.0f, Color.BLACK);
	}

	public static void removeTextShadow(TextView tv) {
		tv.setShadowLayer(0, 0.0f, 0.0f, Color.BLACK);
	}

	/* Update charging flags; returns true while charging or full */
	private static boolean updateBatteryStatus(int level, int scale, int status, int temperature, String plugged, Context context) {
		
		// Sets isChargingState and isFullState for the five known status values and returns true
		// only for charging and full. Any other status value leaves both flags as they were and
		// returns false.
		StringBuilder sb = new StringBuilder();
		sb.append(context.getText(R.string.battery) + ": ");
		sb.append((int) ((double) level / scale * 100) + "%");

		switch (status) {
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			sb.append(" / "
					+ context.getText(R.string.unknown).toString());
			isChargingState = false;
			isFullState = false;
			break;
		case BatteryManager.BATTERY_STATUS_CHARGING:
			sb.append(" / "
					+ context.getText(R.string.charge).toString());
			isChargingState = true;
			isFullState = false;
			return true;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			sb.append(" / "
					+ context.getText(R.string.discharge).toString());
			isChargingState = false;
			isFullState = false;
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			sb.append(" / "
					+ context.getText(R.string.not_charge).toString());
			isChargingState = false;
			isFullState = false;
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			sb.append(" / " + context.getText(R.string.full).toString());
			isChargingState = false;
			isFullState = true;
			return true;
		}
		return false;
	}

	/**
	 * Builds a 450 by 170 pixel line chart of level, temperature and voltage over the last 12
	 * hours. Stored records inside the window are followed by the current reading from the sticky
	 * broadcast, and the chart view is drawn onto a new bitmap. It also sets chartPointCount,
	 * chartStartTime, chartEndTime and lastChartTime, which updateStatusNotification reads
	 * afterwards.
	 */
	public static Bitmap buildChartBitmap(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (chartTextSize == 0) {
			chartTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
					metrics);
		}
		if (chartLineWidth == 0) {
			// The thinner line is used when isLargeLayout is set; both widths are converted from
			// dp and kept for later builds.
			if (isLargeLayout) {
				chartLineWidth = AppUtils.dpToPixels(context, 1.2f);
			}
			else {
				chartLineWidth = AppUtils.dpToPixels(context, 2.5f);
			}
		}
		
		// Init battery history database
		if (batteryHistory == null) {
			batteryHistory = new BatteryDbHelper(context);
			
		}

		// Fetches 151 records and reverses their order, so that with the current reading appended
		// last, the first entry gives the chart's start time and the x values count from it.
		List<BatteryRecord> readings = batteryHistory.getRecentRecords(MAX_HISTORY_POINTS + 1);
		Collections.reverse(readings);

		// Start is 12 hours back with seconds cleared, end is the next whole minute. At 14:37:20
		// the window runs from 02:37:00 to 14:38:00.
		Calendar endCal = Calendar.getInstance();
		endCal.set(Calendar.SECOND, 0);
		endCal.set(Calendar.MILLISECOND, 0);
		endCal.add(Calendar.MINUTE, 1);
		
		Calendar startCal = Calendar.getInstance();
		startCal.add(Calendar.HOUR_OF_DAY, -12);
		startCal.set(Calendar.SECOND, 0);
		startCal.set(Calendar.MILLISECOND, 0);
		
		Date startDate = startCal.getTime();
		Date endDate = endCal.getTime();
		
		List<BatteryRecord> windowReadings = new ArrayList<BatteryRecord>();
		BatteryRecord record = null;
		Date thisDate = null;
		
		for (int i = 0; i != readings.size(); i++) {
			record = readings.get(i);
			thisDate = AppUtils.parseDateTime(record.createDate);
			
			// Both bounds are excluded, so a record exactly at either bound is skipped.
			if (!thisDate.after(startDate) || !thisDate.before(endDate)) {
				continue;
			}
			
			windowReadings.add(record);
			
		}
		
		// The current reading is appended with the present time, so the chart always ends now and
		// holds at least one point even with an empty history.
		Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int lastBatteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		int lastTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		int lastVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

		record = new BatteryRecord();
		record.level = lastBatteryLevel;
		record.temp = lastTemperature;
		record.voltage = lastVoltage;
		record.status = batteryStatus;
		record.modifyDate = record.createDate = AppUtils.formatDateTime(new Date());
		windowReadings.add(record);
		
		// Includes the appended current reading.
		chartPointCount = windowReadings.size();

		XYSeries levelSeries = new XYSeries("LEVEL");
		XYSeries tempSeries = new XYSeries("TEMP");
		XYSeries voltSeries = new XYSeries("VOLT");

		chartStartTime = 0;
		chartEndTime = 0;
		
		if (windowReadings.size() > 0) {
			chartStartTime = AppUtils.parseDateTime(windowReadings.get(0).createDate).getTime();
			chartEndTime = AppUtils.parseDateTime(windowReadings.get(windowReadings.size() - 1).createDate).getTime();
		}
		
		// lowest temperature in the chart
		double graphStartTemp = 999999;
		
		// x is milliseconds since the first point, so the first x is 0.
		for (int i = 0; i != windowReadings.size(); i++) {
			BatteryRecord b = windowReadings.get(i);
			double tempYValue = 0;
			
			double xValue = AppUtils.parseDateTime(b.createDate).getTime() - chartStartTime;

			levelSeries.add(xValue, b.level);

			long temperature = b.temp;
			// Stored temperatures above 1000 are taken as thousandths and others as tenths, both
			// with integer division, so 325 and 32500 both plot as 32.
			if (temperature > 1000) {
				tempYValue = temperature / 1000L;
				tempSeries.add(xValue, tempYValue);
			} else {
				tempYValue = temperature / 10L;
				tempSeries.add(xValue, tempYValue);
			}

			// Tracks the lowest plotted temperature to decide the bottom of the y axis.
			if (tempYValue < graphStartTemp) {
				graphStartTemp = tempYValue;
			}
			
			// Voltage is divided by 100 with integer division, so 4123 mV plots as 41 on the same
			// axis as the percentage and temperature.
			voltSeries.add(xValue, b.voltage / 100L);
		}
		
		// The axis starts at 0 unless the lowest temperature is 0 or below, in which case it
		// starts there; a minimum of -5 gives an axis from -5 to 102.
		double yMin = graphStartTemp > 0 ? 0 : graphStartTemp;

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(levelSeries);
		dataset.addSeries(tempSeries);
		dataset.addSeries(voltSeries);

		// The three series renderers differ only in color, and they are added in the dataset's
		// series order: level, temperature, voltage.
		XYSeriesRenderer levelRenderer = new XYSeriesRenderer();
		levelRenderer.setColor(getGreenColor());
		levelRenderer.setPointStyle(PointStyle.CIRCLE);
		levelRenderer.setFillPoints(true);
		levelRenderer.setLineWidth(chartLineWidth);
		levelRenderer.w(false);
		levelRenderer.t(chartTextSize);

		XYSeriesRenderer temperatureRenderer = new XYSeriesRenderer();
		temperatureRenderer.setColor(getRedColor());
		temperatureRenderer.setPointStyle(PointStyle.CIRCLE);
		temperatureRenderer.setFillPoints(true);
		temperatureRenderer.setLineWidth(chartLineWidth);
		temperatureRenderer.w(false);
		temperatureRenderer.t(chartTextSize);

		XYSeriesRenderer voltageRenderer = new XYSeriesRenderer();
		voltageRenderer.setColor(getBlueColor());
		voltageRenderer.setPointStyle(PointStyle.CIRCLE);
		voltageRenderer.setFillPoints(true);
		voltageRenderer.setLineWidth(chartLineWidth);
		voltageRenderer.w(false);
		voltageRenderer.t(chartTextSize);
		
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		renderer.j2(0);
		renderer.r0(true);
		renderer.addSeriesRenderer(levelRenderer);
		renderer.addSeriesRenderer(temperatureRenderer);
		renderer.addSeriesRenderer(voltageRenderer);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false, false);
		renderer.n0(false);
		renderer.j0(true);
		renderer.m0(false);
		renderer.R(0);
		// Alpha 0 makes the margins fully transparent, so the notification background shows around
		// the plot.
		renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
		renderer.setLabelsTextSize(chartTextSize);
		renderer.setYAxisMin(yMin);
		// A top of 102 leaves a little room above the line of a full battery.
		renderer.setYAxisMax(102);
		
		View view = ChartFactory.getLineChartView(context, dataset, renderer);

		// Fixed size in pixels, whatever the screen density.
		int width = 450;
		int height = 170;

		view.setDrawingCacheEnabled(true);
		view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		view.buildDrawingCache(true);

		// The view is drawn straight onto a new canvas of this size; the bitmap is new on each
		// build, and the caller stores it in the static cache.
		Bitmap chartBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas chartCanvas = new Canvas(chartBitmap);

		view.draw(chartCanvas);

		// Marks the draw time used by the 15-second reuse check.
		lastChartTime = new Date();
		
		return chartBitmap;
	}

	/**
	 * Returns the cached chart, which is null before the first build and after a forced refresh
	 * clears it.
	 */
	public static Bitmap getChartBitmap() {
		return chartBitmap;
	}

	/* Set Text color with saving setting value */
	public static void applyTextColor() {
		
		// Unknown indexes such as 5 leave the current colors; the text alpha from textAlphaIndex
		// is applied afterwards. All three views must already exist.
		switch (textColorIndex) {
		case 1:
			levelView.setTextColor(Color.WHITE);
			voltageView.setTextColor(Color.WHITE);
			temperatureView.setTextColor(Color.WHITE);
			break;
		case 2:
			levelView.setTextColor(Color.GREEN);
			voltageView.setTextColor(Color.GREEN);
			temperatureView.setTextColor(Color.GREEN);
			break;
		case 3:
			levelView.setTextColor(Color.CYAN);
			voltageView.setTextColor(Color.CYAN);
			temperatureView.setTextColor(Color.CYAN);
			break;
		case 4:
			levelView.setTextColor(Color.YELLOW);
			voltageView.setTextColor(Color.YELLOW);
			temperatureView.setTextColor(Color.YELLOW);
			break;
		case 6:
			levelView.setTextColor(Color.rgb(textRed, textGreen, textBlue));
			voltageView.setTextColor(Color.rgb(textRed, textGreen, textBlue));
			temperatureView.setTextColor(Color.rgb(textRed, textGreen, textBlue));
			break;
		}

		// Index 7 gives floor(255 * 0.7) = 178; 10 gives 255, and 0 makes the text invisible.
		int newAlpha = (int) Math.floor(255f * (textAlphaIndex / 10f));
		levelView.setTextColor(levelView.getTextColors().withAlpha(newAlpha));
		voltageView.setTextColor(voltageView.getTextColors().withAlpha(newAlpha));
		temperatureView.setTextColor(temperatureView.getTextColors().withAlpha(newAlpha));
	}

	/**
	 * Chart series colors parsed from fixed hex strings.
	 */
	private static int getGreenColor() {
		return Color.parseColor("#339E28");
	}

	private static int getBlueColor() {
		return Color.parseColor("#2196F3");
	}

	private static int getRedColor() {
		return Color.parseColor("#FF4433");
	}
	
	/* Register the BroadcastReceiver */
	private void registerBatteryReceiver() {
		// ACTION_BATTERY_CHANGED is sticky, so onReceive runs with the current reading right after
		// registering. Errors are printed and ignored.
		try {
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryReceiver, filter);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Create a BroadcastReceiver for ACTION_BATTERY_CHANGED
	private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		// Runs on the main thread for every battery broadcast. It updates the charging flags,
		// compares level, temperature and voltage with the stored values, stores the new values
		// for the monitor thread, and in notification mode refreshes the notification only when
		// something changed and the screen is on.
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Get extra data included in the Intent
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			String statusText = "";

			int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

			boolean hasChanged = false;
			
			// The returned flag becomes isPowerConnected below.
			boolean bPowerConnected = updateBatteryStatus(level, scale, status, temperature, statusText,
					appContext);
			// A change in level, temperature or voltage counts; a change in status alone does not.
			if (!hasChanged) {
				if (((level == lastBatteryLevel) && (lastTemperature == temperature))
						&& (lastVoltage == voltage)) {
					hasChanged = false;
				}
				else {
					hasChanged = true;
				}
			
			}
			lastBatteryLevel = level;
			batteryScale = scale;
			batteryStatus = status;
			lastTemperature = temperature;
			lastVoltage = voltage;

			isPowerConnected = bPowerConnected;
			
			// not process if stopping is processing
			if (BatteryMonitorActivity.isExiting) {
				// The readings above are stored even while exiting; only the notification refresh
				// is skipped.
				return;
			}
			
			if (isNotificationMode()) { 
				
				if (hasChanged) {
					if (powerManager == null) {
						powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					}
					// With the screen off the notification is not updated; the next changed
					// reading after the screen comes on refreshes it.
					if (powerManager.isScreenOn()) {
						if (appContext != null) {
							// appContext is preferred; the broadcast's context is the fallback
							// before onCreate has set it.
							refreshNotification(false, appContext, false);
						}
						else {
							refreshNotification(false, context, false);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Enqueues work on CheckBatteryIntentService; a null context does nothing.
	 */
	public static void checkBatteryNow(Context context) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setClass(context, CheckBatteryIntentService.class);
			CheckBatteryIntentService.enqueueWork(context, intent);
		}
	}
	
	/**
	 * Sets minimum priority on the notification built last. In showMonitorNotification it runs
	 * before the new build, so it changes the previous notification object.
	 */
	@SuppressLint("NewApi")
	private static void setNotificationPriorityLow() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			
			if (notification != null) {
				notification.priority = Notification.PRIORITY_MIN;
			}
		}
	}

	/**
	 * On Oreo and later, startForegroundService requires the service to call startForeground soon
	 * after, which handleStartIntent does.
	 */
	public static void startMonitorService(Context context) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setClass(context, BatteryMonitorService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}
	}

	/**
	 * Same version split for a caller-supplied intent; a null context does nothing.
	 */
	public static void startServiceCompat(Context context, Intent intent) {
		if (context == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
			
		} else {
			context.startService(intent);
			
		}

	}
	
	/**
	 * Starts PermissionService6; a null context does nothing.
	 */
	public static void clearPermissionNotification(Context context) {
		if (context == null) return;
		PermissionService6.start(context);
		
	}
	
	/**
	 * Fetches the manager again and cancels notificationId; the context must not be null.
	 */
	public static void clearMonitorNotification(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
		
	}

	/**
	 * In overlay mode this builds the overlay-mode notification on the calling thread. In
	 * notification mode it posts updateStatusNotification to the main thread with appContext
	 * instead of the given context, and does nothing while BatteryMonitorActivity is killing the
	 * process. clearNotification applies only to overlay mode and forceRefresh only to
	 * notification mode.
	 */
	public static void refreshNotification(boolean clearNotification, Context context, final boolean forceRefresh) {
		if (!isNotificationMode()) {
			
			showMonitorNotification(clearNotification, context);
			
		}
		else {

			if (BatteryMonitorActivity.isKillingProcess) {
				return;
			}
			
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					updateStatusNotification(appContext, forceRefresh);
				}
			});
		}
	}
	
	/**
	 * Posts the ongoing overlay-permission notice under its own id, only on Marshmallow and later.
	 * Tapping it or its OK action broadcasts to PermissionReceiver, and vibration is added only
	 * when requested and at least 30 minutes have passed since the last vibrating post.
	 */
	@SuppressLint("NewApi")
	public static void showPermissionNotification(Context context, boolean vibrateIfScreenOn) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		Notification mNotification = new Notification();

		Intent intent = new Intent();
		intent.setClass(context, PermissionReceiver.class);
		
		PendingIntent pIntent = PendingIntents.getBroadcastPendingIntent(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String title = context.getString(R.string.app_name);
		String longMessage = context.getString(R.string.please_grant_permission_draw_over_apps);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_stat_permission_warning);
		builder.setTicker(context.getString(R.string.app_name));
		builder.setWhen(0);
		builder.setColor(Color.RED);
		builder.setOngoing(true);
		builder.setPriority(Notification.PRIORITY_HIGH);
		
		Calendar now = Calendar.getInstance();
		
		if (permissionNoticeTime == null) {
			resetPermissionNoticeTime();
		}
		
		// vibrate at most once every 30 minutes
		if (vibrateIfScreenOn && !AppUtils.isWithinSeconds(now.getTime(), permissionNoticeTime, 30 * 60)) {
			// A request 10 minutes after the last vibration posts silently; one 40 minutes after
			// vibrates and restarts the 30-minute window.
			builder.setVibrate(new long[]{0, 300});
			permissionNoticeTime = Calendar.getInstance().getTime();
		}
		
		builder.addAction(0, context.getString(R.string.ok), pIntent);

		builder.setContentTitle(title);
		builder.setContentText(longMessage);
		builder.setContentIntent(pIntent);

		// On Oreo MR1 and later the notice drops to minimum priority and shows the message as its
		// title with no body text.
		if (AppUtils.isOreoMr1OrLater()) {
			builder.setPriority(Notification.PRIORITY_MIN);
			builder.setContentTitle(longMessage);
			builder.setContentText(null);
			
		}
		
		if (AppUtils.isOreoOrLater()) {
			builder.setChannelId(AppUtils.getDefaultChannelId());
		}
		
		mNotification = builder.build();

		AppUtils.setMiuiCustomizedIcon(mNotification);
		
		notificationManager.notify(PERMISSION_NOTIFICATION_ID, mNotification);
		
	}

	/**
	 * Both checks test the same marker and return true once a timestamp has been loaded.
	 */
	public static boolean isAgeRecorded() {
		return ageCheckTimestamp != Long.MAX_VALUE;
	}
	
	public static boolean isAgeChecked() {
		return ageCheckTimestamp != Long.MAX_VALUE;
	}
	
	/**
	 * Moves the stored time's year far back, so the next vibration request always falls outside
	 * the 30-minute window.
	 */
	private static void resetPermissionNoticeTime() {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.YEAR, 2000);
		
		permissionNoticeTime = now.getTime();
	}
	
	/**
	 * Delegates to AppUtils.hasOverlayPermission.
	 */
	public static boolean isPermissionGranted(Context context) {
		return AppUtils.hasOverlayPermission(context);
	}

	/**
	 * Removes the permission notice once the permission is held and resets the vibration timer, so
	 * a later loss of permission can vibrate at once.
	 */
	public static void cancelOverlayPrompt(Context context) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		notificationManager.cancel(PERMISSION_NOTIFICATION_ID);
		resetPermissionNoticeTime();
	}

	/**
	 * Overlay-mode notification with plain text and actions: pause or resume depending on
	 * isIndicatorOn, plus settings and quit. When BatteryMonitorActivity.showOngoingNotification
	 * is off it only cancels the id. It reads the sticky battery broadcast only while the
	 * indicator is on.
	 */
	private static void showMonitorNotification(boolean clearNotification, Context context) {
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (!BatteryMonitorActivity.showOngoingNotification) {
			notificationManager.cancel(notificationId);
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_stat_notify);
		builder.setOngoing(true);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setWhen(System.currentTimeMillis());
		
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		setDismissIntent(context, builder);
		
		setNotificationPriorityLow();
		
		// PendingIntent to launch activity if the user selects this notification
		Intent appIntent = new Intent(context, StatusActivity.class);
		
		if (isPopupMode) {
			appIntent = new Intent(context, PopupActivity.class);
		}
		
		appIntent = AdHelper.putNotifyModeTop(appIntent);
		appIntent.setAction(Long.toString(System.currentTimeMillis()));
		PendingIntent appPendingIntent = PendingIntents.getActivityPendingIntent(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = context.getString(R.string.app_name);
		String longMessage = context.getString(R.string.indicator_on);
		
		if (!isIndicatorOn) {
			longMessage = context.getString(R.string.indicator_off);
			
		} 

		// With level 57, a 3000 mAh capacity, temperature 325 and 4123 mV in millivolt mode, the
		// text reads "57% / 1710mAh / 32.5", then the degree symbol, then "C / 4123mV". With no
		// known capacity the percent sign is left out, as in "57 / 32.5".
		if (isIndicatorOn) {
			Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

			int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			
			// The same conversion as in updateStatusNotification: 325 gives 90.5°F.
			double tempF = (temperature / 10.0) * 9.0 / 5.0 + 32.0;
			
			String stempF = String.format("%.1f", tempF) + degreeSymbol + "F";
			String stempC = String.format("%.1f", temperature / 10f) + degreeSymbol + "C";
			String sVoltage = voltFormatter.format(voltage / 1000d) + "V";
			
			if (voltageInMillivolts) {
				sVoltage = String.format("%.0f", (double)voltage) + "mV"; 
				
			}
			
			float percent = level / (float) scale;
			String temperatureText = isTempCelsius ? stempC : stempF;
			String levelText = String.format("%.0f", percent * 100);
			
			if (batteryCapacityMah == 0) {
				levelText = String.format("%.0f", percent * 100);

			}
			else {
				levelText += "% / " + String.format("%.0f", percent * batteryCapacityMah) + "mAh";
			}

			levelText = levelText + " / " + temperatureText + " / " + sVoltage;

			longMessage = levelText;
		}

		// In detailed or compact mode the whole text becomes the title, the body is null and the
		// time is fixed to 0.
		if (isDetailedNotification || isCompactNotification) {
			builder.setWhen(0);
			
			title = longMessage;
			longMessage = null;
		}
		
		// Create pause and resume action
		Intent pauseIntent = new Intent(context, NotificationActionReceiver.class);
		// Pause and resume both go to NotificationActionReceiver and are told apart by their
		// action strings.
		pauseIntent.setAction("NOTIFICATION_ACTION_PAUSE");
		
		PendingIntent pausePendingIntent = PendingIntents.getBroadcastPendingIntent(context,
				PAUSE_REQUEST_CODE, pauseIntent, 0);
		
		Intent resumeIntent = new Intent(context, NotificationActionReceiver.class);
		resumeIntent.setAction("NOTIFICATION_ACTION_RESUME");
		
		PendingIntent resumePendingIntent = PendingIntents.getBroadcastPendingIntent(context,
				RESUME_REQUEST_CODE, resumeIntent, 0);
		
		Intent quitIntent = new Intent(context, QuitActivity.class);
		PendingIntent quitPendingIntent = PendingIntents.getActivityPendingIntent(context,
				11, quitIntent, 0);
		

		// The first action toggles: Pause while the indicator is on, Resume while it is off.
		if (isIndicatorOn) {
			builder.addAction(0, context.getString(R.string.pause), pausePendingIntent);
			
		}
		else {
			builder.addAction(0, context.getString(R.string.resume), resumePendingIntent);
			
		}
		
		builder.addAction(0, context.getString(R.string.action_setting), appPendingIntent);
		builder.addAction(0, context.getString(R.string.quit_app), quitPendingIntent);

		builder.setContentTitle(title);
		builder.setContentText(longMessage);
		builder.setContentIntent(appPendingIntent);
		builder.setTicker(title);

		
		if (AppUtils.isOreoOrLater()) {
			builder.setChannelId(AppUtils.getDefaultChannelId());
			
		}

		notification = builder.build();
		
		AppUtils.setMiuiCustomizedIcon(notification);
		
		// When asked, the old notification is cancelled first, so the new one is posted afresh
		// instead of updated in place.
		if (clearNotification) {
			notificationManager.cancel(notificationId);
			
		}
		
		notificationManager.notify(notificationId, notification);

	}

	/**
	 * A background index of 3 gives floor(3 / 10 * 255) = 76 on black; text alpha follows
	 * textAlphaIndex and shadows follow isShadowEnabled. The window alpha is updated even when the
	 * views are missing.
	 */
	public static void applyOverlayColors() {
		int newBgAlpha = (int) Math.floor(backgroundAlpha / 10d * 255d);
		int newAlpha = (int) Math.floor(textAlphaIndex / 10f * 255f);
		
		if (voltageView != null && levelView != null && temperatureView != null) {
			voltageView.setBackgroundColor(Color.argb(newBgAlpha, 0, 0, 0));
			levelView.setBackgroundColor(Color.argb(newBgAlpha, 0, 0, 0));
			temperatureView.setBackgroundColor(Color.argb(newBgAlpha, 0, 0, 0));

			voltageView.setTextColor(voltageView.getTextColors().withAlpha(newAlpha));
			levelView.setTextColor(levelView.getTextColors().withAlpha(newAlpha));
			temperatureView.setTextColor(temperatureView.getTextColors().withAlpha(newAlpha));
			
			if (isShadowEnabled) {
				addTextShadow(voltageView);
				addTextShadow(levelView);
				addTextShadow(temperatureView);
				
			}
			else {
				removeTextShadow(voltageView);
				removeTextShadow(levelView);
				removeTextShadow(temperatureView);
				
			}
		}
		
		updateOverlayAlpha();
	}
	
	/**
	 * Removes the current overlay window and builds a new one with fresh views and layout
	 * parameters; it does nothing until createOverlayViews has set windowManager. The new window
	 * starts at top-right with default texts and placeholder message 3, since applyOverlayLayout
	 * is not called here. Unlike createOverlayViews, it applies colors and does not register the
	 * screen receivers again.
	 */
	public static void rebuildOverlay(Context context) {
		if (windowManager != null) {
			windowManager.removeViewImmediate(overlayLayout);
			overlayLayout = new LinearLayout(context);

			if (!useStatusBar) {
				layoutParams = new WindowManager.LayoutParams();
				// Before Oreo, TYPE_SYSTEM_ALERT is used unless useTopLayer asks for the overlay
				// type; Oreo and later always take the type from getOverlayWindowType.
				layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				
				if (AppUtils.isOreoOrLater()) {
					layoutParams.type = getOverlayWindowType();
						
				}
				else if (useTopLayer) {
					layoutParams.type = getOverlayWindowType();
					
				}
				
				layoutParams.format = PixelFormat.RGBA_8888;
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // allow outside touch
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // do not receive key event
			}
			else {

				layoutParams = new WindowManager.LayoutParams();
				// Status-bar mode keeps the default flags plus not-focusable and layout-in-screen,
				// without FLAG_NOT_TOUCH_MODAL.
				layoutParams.type = getOverlayWindowType();
				layoutParams.format = PixelFormat.RGBA_8888;
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

			}
			
			if (AppUtils.isOreoOrLater() && useTopLayer) {
				// In top-layer mode on Oreo and later the window takes no touches, so they reach
				// whatever lies below it.
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			}
			
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.width = getOverlayWidth();
			layoutParams.height = overlayViewHeight;
			
			// The window is added while still empty; the views attached afterwards appear inside
			// it.
			windowManager.addView(overlayLayout, layoutParams);

			int newAlpha = (int) Math.floor(backgroundAlpha / 10d * 255d);
			
			levelView = new TextView(context);
			levelView.setText("Bat: -%");
			levelView.setTextColor(Color.YELLOW);
			
			levelView.setTypeface(Typeface.MONOSPACE);
			levelView.setTextSize(10f);
			levelView.setWidth(overlayTextWidth);
			levelView.setBackgroundColor(Color.argb(newAlpha, 0, 0, 0));
			levelView.setPadding(5, 0, 5, 0);
			levelView.setGravity(Gravity.CENTER_VERTICAL);

			temperatureView = new TextView(context);
			temperatureView.setText("T:-" + " " + degreeSymbol + "C");
			temperatureView.setTextColor(Color.YELLOW);
			temperatureView.setTypeface(Typeface.MONOSPACE);
			temperatureView.setTextSize(10f);
			temperatureView.setWidth(overlayTextWidth);
			temperatureView.setBackgroundColor(Color.argb(newAlpha, 0, 0, 0));
			temperatureView.setPadding(5, 0, 5, 0);
			temperatureView.setGravity(Gravity.CENTER_VERTICAL);

			voltageView = new TextView(context);
			voltageView.setText("V: -");
			voltageView.setTextColor(Color.YELLOW);
			voltageView.setTypeface(Typeface.MONOSPACE);
			voltageView.setTextSize(10f);
			voltageView.setWidth(overlayTextWidth);
			voltageView.setBackgroundColor(Color.argb(newAlpha, 0, 0, 0));
			voltageView.setPadding(5, 0, 5, 0);
			voltageView.setGravity(Gravity.CENTER_VERTICAL);

			levelView.setSingleLine(true);
			temperatureView.setSingleLine(true);
			voltageView.setSingleLine(true);
			
			applyOverlayColors();
			
			// Replaces the monospace typeface set above with the configured font.
			typeface = loadTypeface(context, fontName);

			levelView.setTypeface(typeface);
			temperatureView.setTypeface(typeface);
			voltageView.setTypeface(typeface);
			
			overlayLayout.addView(levelView);
			overlayLayout.addView(temperatureView);
			overlayLayout.addView(voltageView);

			Message msg = new Message();
			msg.what = 3;
			uiUpdateHandler.sendMessage(msg);
		}
	}
	
	/**
	 * On Android 12 and later only: the window alpha becomes the system's maximum obscuring
	 * opacity in top-layer mode and 1.0 otherwise. It is skipped while the window, manager or
	 * parameters are missing, and errors are printed.
	 */
	private static void updateOverlayAlpha() {
		
		try {
			if (AppUtils.isAndroid12OrLater()) {
				float opacity = getMaxObscuringOpacity(appContext);
				if (!useTopLayer) {
					opacity = 1.0f;
				}

				if (overlayLayout != null && isOverlayUpdatable && windowManager != null && layoutParams != null) {
					layoutParams.alpha = opacity;
					windowManager.updateViewLayout(overlayLayout, layoutParams);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Index 0, 1 or 2 gives left, center or right, each vertically centered; any other value falls
	 * back to left. The views must exist.
	 */
	private static void applyTextGravity() {
		
		switch (textAlignIndex) {
		case 0:
			levelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			temperatureView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			voltageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case 1:
			levelView.setGravity(Gravity.CENTER);
			temperatureView.setGravity(Gravity.CENTER);
			voltageView.setGravity(Gravity.CENTER);
			break;
		case 2:
			levelView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			temperatureView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			voltageView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			break;
		default:
			levelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			temperatureView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			voltageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		}
	}

	/**
	 * Applies alignment, corner, size and text size from the static settings and pushes the
	 * parameters to the window. It returns early while layoutParams is null, but otherwise needs
	 * the three views and windowManager.
	 */
	public static void applyOverlayLayout(Context context) {
		if (layoutParams == null) {
			return;
		}

		// modify gravity
		applyTextGravity();
		
		// Unknown corner values fall back to top-left, the same as index 1.
		switch (cornerIndex) {
		case 1:
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case 2:
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		case 3:
			layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 4:
			layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case 5:
			layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		case 6:
			layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		default:
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			break;
		}

		if (isCustomSize) {
			// The custom width becomes the per-view width, so a usewidth of 100 with voltage shown
			// gives a 300 pixel window.
			overlayTextWidth = overlayWidth;
			overlayViewHeight = overlayHeight;

			temperatureView.setTextSize(fontSize);
			levelView.setTextSize(fontSize);
			voltageView.setTextSize(fontSize);
		}
		else {

			// Presets are tried in order: compact, then dp-based unless large, then large, then
			// the default of 82 by 21 pixels.
			if (isCompactLayout) {
				overlayTextWidth = 110;
				overlayViewHeight = 29;
			} else if (isCustomDpLayout && !isLargeLayout) {
				overlayViewHeight = AppUtils.dpToPixels(context, defaultHeightDp);
				overlayTextWidth = AppUtils.dpToPixels(context, defaultWidthDp);
			}
			else if  (isLargeLayout) {
				overlayTextWidth = 200;
				overlayViewHeight = 35;
			}
			else {
				overlayTextWidth = 82;
				overlayViewHeight = 21;
			}

			temperatureView.setTextSize(10f);
			levelView.setTextSize(10f);
			voltageView.setTextSize(10f);
		}

		temperatureView.setWidth(overlayTextWidth);
		levelView.setWidth(overlayTextWidth);
		voltageView.setWidth(overlayTextWidth);

		temperatureView.setHeight(overlayViewHeight);
		levelView.setHeight(overlayViewHeight);
		voltageView.setHeight(overlayViewHeight);

		// Window width comes from getOverlayWidth, so it is recomputed after the per-view width
		// changes.
		layoutParams.width = getOverlayWidth();
		layoutParams.height = overlayViewHeight;
		
		windowManager.updateViewLayout(overlayLayout, layoutParams);
	}

	/**
	 * With predefined fonts on, the named font is loaded; otherwise monospace. The typeface is
	 * applied to whichever views exist.
	 */
	public static void applyFont(Context appContext, String fontName, String fontPath) {
		if (BatteryMonitorService.usePredefinedFont) {
			typeface = loadTypeface(appContext, fontName);
		} else {
			typeface = Typeface.MONOSPACE;
		}

		if (voltageView != null) {
			voltageView.setTypeface(typeface);
		}

		if (levelView != null) {
			levelView.setTypeface(typeface);
		}

		if (temperatureView != null) {
			temperatureView.setTypeface(typeface);
		}
	}

	/**
	 * Returns monospace when predefined fonts are off. Otherwise three names map to built-in
	 * typefaces, and any other name is looked up as a file, first under /system/fonts and then
	 * under fonts in external storage, with monospace when neither file exists. Any exception,
	 * including one from a null name, also yields monospace.
	 */
	public static Typeface loadTypeface(Context context, String fontName) {
		Typeface tf = null;
		
		try {
			if (!usePredefinedFont) {
				return Typeface.MONOSPACE;
				
			}
			
			if (fontName.equals(R.string.pick_default_font)) {
				return Typeface.MONOSPACE;
				
			}

			if (fontName.equals("Default Bold")) {
				return Typeface.DEFAULT_BOLD;
			}
			else if (fontName.equals("San Serif")) {
				return Typeface.SANS_SERIF;
			}
			else if (fontName.equals("Serif")) {
				return Typeface.SERIF;
			}
			
			String storagePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			
			File fontFile = new File("/system/fonts/" + fontName);
			
			if (fontFile.exists()) {
				tf = Typeface
						.createFromFile("/system/fonts/" + fontName);
			}
			else {
				fontFile = new File(storagePath + "/fonts/" + fontName);
				
				if (fontFile.exists()) {
					tf = Typeface
							.createFromFile(storagePath + "/fonts/"
									+ fontName);
				}
				else {
					tf = Typeface.MONOSPACE;
				}
				
			}
			
		}
		catch (Exception e) {
			tf = Typeface.MONOSPACE;
			
		}
		
		return tf;
	}

	/**
	 * With a per-view width of 82 this gives 246 with voltage shown and 164 without.
	 */
	public static int getOverlayWidth() {
		if (showVoltage) {
			
			return overlayTextWidth * 3;
		}
		
		return overlayTextWidth * 2;
	}

	/**
	 * Starts a background task that polls AppUtils.hasUsageStatsPermission every 800 ms. Once it
	 * is granted, StartActivity opens in a new task and garbage collection is requested; if it is
	 * still missing after 121 checks, about 97 seconds, the task gives up silently. Nothing
	 * happens before Lollipop or before appContext is set.
	 */
	public static void startReturnMainActivityLogic() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appContext != null) {
				new AsyncTask<Integer, Void, Void>() {
					public boolean isGranted = false;
					public int retryCount = 0;

					@Override
					protected Void doInBackground(Integer... params) {
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// poll for up to 120 retries
								boolean isChecking = true;
								while (isChecking) {
									isGranted = AppUtils.hasUsageStatsPermission(appContext);
									if (!isGranted) {
										Thread.sleep(800);
										// The increment comes before the comparison, so the loop
										// ends after the 121st failed check and its sleep.
										if (++retryCount <= 120) {
											continue;
										}
									}
									isChecking = false;
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isGranted) {
								if (appContext != null) {
									Intent intent = new Intent();
									intent.setClass(appContext, StartActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivityLogged(appContext, intent);
								}
								System.gc();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							Log.d("battery", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					// Logs, then starts the activity only when the intent is non-null.
					public static void startActivityLogged(Context context, Intent intent) {
						Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
						if (intent == null) {
							return;
						}
						context.startActivity(intent);
					}
				}.execute(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("battery", "***** Cannot show MainActivity... " + e.getMessage());
		}
	}

	/**
	 * Same pattern as startReturnMainActivityLogic, but polls canDrawOverlays every 300 ms for up
	 * to 2001 checks, about ten minutes, and opens PermissionCheckActivity. Below Marshmallow the
	 * loop is skipped, isGranted stays false and nothing opens.
	 */
	public static void startReturnOverlayCheckLogic(final Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
				new AsyncTask<Integer, Void, Void>() {
					public boolean isGranted = false;
					public int retryCount = 0;

					@Override
					protected Void doInBackground(Integer... params) {
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								// poll for up to 2000 retries
								boolean isChecking = true;
								while (isChecking) {
									isGranted = canDrawOverlays(context);
									Log.d("battery", "*** checking..." + isGranted);
									if (!isGranted) {
										Thread.sleep(300);
										if (++retryCount <= 2000) {
											continue;
										}
									}
									isChecking = false;
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isGranted) {
								if (context != null) {
									Intent intent = new Intent();
									intent.setClass(context, PermissionCheckActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivityLogged(context, intent);
								}
								System.gc();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							Log.d("battery", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						Log.d("battery", "*** startReturnMainActivityLogic_canDrawOverlay..." + isGranted);
					}

					public static void startActivityLogged(Context context, Intent intent) {
						Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
						if (intent == null) {
							return;
						}
						context.startActivity(intent);
					}
				}.execute(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("battery", "***** Cannot show MainActivity... " + e.getMessage());
		}
	}

	/**
	 * Polls the usage-stats permission every 800 ms for up to 121 checks like
	 * startReturnMainActivityLogic, but with the given context, and opens PermissionCheckActivity
	 * when it is granted.
	 */
	public static void startReturnPermissionCheckLogic(final Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
				new AsyncTask<Integer, Void, Void>() {
					public boolean isGranted = false;
					public int retryCount = 0;

					@Override
					protected Void doInBackground(Integer... params) {
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// poll for up to 120 retries
								boolean isChecking = true;
								while (isChecking) {
									isGranted = AppUtils.hasUsageStatsPermission(context);
									if (!isGranted) {
										Thread.sleep(800);
										if (++retryCount <= 120) {
											continue;
										}
									}
									isChecking = false;
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isGranted) {
								if (context != null) {
									Intent intent = new Intent();
									intent.setClass(context, PermissionCheckActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivityLogged(context, intent);
								}
								System.gc();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							Log.d("battery", "***** Cannot show MainActivity (i)... " + e.getMessage());
						}
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					public static void startActivityLogged(Context context, Intent intent) {
						Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
						if (intent == null) {
							return;
						}
						context.startActivity(intent);
					}
				}.execute(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("battery", "***** Cannot show MainActivity... " + e.getMessage());
		}
	}

	/**
	 * appContext is set first because every helper below uses it. Without the overlay permission
	 * the service posts the permission notice and stops itself. With it, layout flags and size
	 * defaults are set; then, unless the "exit" preference is set, the window-shaping preferences
	 * are read before the overlay is created, the remaining settings after the views exist, and
	 * the thread and alarms start last.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("battery", "PROCESS RESTARTED #############################");
		appContext = this;
		notificationId = R.string.app_name;
		
		if (isPermissionGranted(this)) {
			
			recordStartTime();

			refreshCompactLayoutFlag();
			refreshLargeLayoutFlag();
			refreshCustomLayoutFlag();

			loadDegreeSymbol();

			applySizeFromSettings();

			// May reset notificationType to 0, but loadPreferences below reads any stored value
			// again.
			initSettingsFlags();

			// The restart-receiver step runs only where isLegacyNotificationDevice is false.
			if (!isLegacyNotificationDevice()) {
				enableRestartReceiver(appContext);
				
			}

			// With "exit" set, no overlay, receiver, thread or alarm is started.
			if (!isExitPreferenceSet()) {
				// Must come before startOverlay: the window type, flags and width depend on
				// useStatusBar, useTopLayer and showVoltage.
				loadPreferences();
				startOverlay();

				registerBatteryReceiver();
				// Must follow startOverlay, since it applies color, layout and alpha to the views
				// and window created there.
				loadAllSettings();

				// isRunning is still true and no thread exists, so on does nothing here and off
				// only clears isRunning. In the off case no thread is recorded, so turning
				// monitoring on later starts one.
				setMonitoringEnabled(isIndicatorOn, appContext);
				// When monitoring ends up off, only the notification is refreshed.
				if (isRunning) {
					startMonitorThread(appContext);
				}
				else {
					refreshNotification(false, appContext, false);
				}
				
				// Only notification mode schedules the hourly battery-check alarm.
				if (isNotificationMode()) {
					scheduleBatteryCheck(appContext, false);
				}

				// Returns early below Oreo.
				scheduleJob(appContext);
				
			}
		}
		else {
			Log.d("battery", "Service onCreate, cannot draw overlay");
			stopAndCleanup();
		}
	}

	/**
	 * Runs when the overlay permission is missing: notifications are cleared, the permission
	 * notice is posted with vibration allowed, PermissionService6 is started and the service stops
	 * itself.
	 */
	private void stopAndCleanup() {
		cancelNotifications(appContext);
		showPermissionNotification(appContext, true);
		clearPermissionNotification(appContext);
		stopSelf();
	}

	/**
	 * Also stores the preferences in prefs, which the read helpers use.
	 */
	private boolean isExitPreferenceSet() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("exit", false);
	}

	/**
	 * Notification mode builds the custom status notification directly; overlay mode goes through
	 * refreshNotification.
	 */
	private void startStatusNotification() {
		
		if (appContext == null) {
			return;
		}
		
		if (isNotificationMode()) {
			updateStatusNotification(appContext, false);
		}
		else {
			refreshNotification(false, appContext, false);
		}
	}

	/**
	 * Replaces any previous job with a periodic one running Restart4Android8JobService every 15
	 * minutes, the shortest period JobScheduler allows, with a linear 60-second backoff, some
	 * network connection required and no persistence across reboots. Only on Oreo and later;
	 * errors are printed.
	 */
	private void scheduleJob(Context context) {
		try{
		if (context == null) {
			return;
		}
		if (!AppUtils.isOreoOrLater()) {
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			js.cancel(JOB_ID);
			JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, 
					new ComponentName(context, Restart4Android8JobService.class));
			
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
			builder.setBackoffCriteria(60000, JobInfo.BACKOFF_POLICY_LINEAR);
			builder.setPeriodic(15 * 60 * 1000);
			builder.setRequiresCharging(false);
			builder.setPersisted(false);
			
			js.schedule(builder.build());
		}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Creates the overlay window and its three views and registers the screen receivers. Window
	 * type and flags follow the same rules as rebuildOverlay; sizes use overlayTextWidth and
	 * overlayViewHeight as they stand, since applyOverlayLayout runs later from loadAllSettings.
	 */
	private void createOverlayViews() {
		overlayLayout = new LinearLayout(getApplicationContext());
		windowManager = (WindowManager) getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
		
		if (!useStatusBar) {
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			
			if (AppUtils.isOreoOrLater()) {
				layoutParams.type = getOverlayWindowType();
					
			}
			else if (useTopLayer) {
				layoutParams.type = getOverlayWindowType();
				
			}
			
			layoutParams.format = PixelFormat.RGBA_8888;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // allow outside touch
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // do not receive key event
		}
		else {

			layoutParams = new WindowManager.LayoutParams();
			layoutParams.type = getOverlayWindowType();

			layoutParams.format = PixelFormat.RGBA_8888;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		}
		
		if (AppUtils.isOreoOrLater() && useTopLayer) {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}

		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		layoutParams.width = getOverlayWidth();
		layoutParams.height = overlayViewHeight;

		// Adding the window needs the overlay permission, which onCreate checked before getting
		// here.
		windowManager.addView(overlayLayout, layoutParams);

		int newAlpha = (int) Math.floor(backgroundAlpha / 10d * 255d);
		levelView = new TextView(getApplicationContext());
		levelView.setText("Bat: -%");
		levelView.setTextColor(Color.YELLOW);
		levelView.setTypeface(Typeface.MONOSPACE);
		levelView.setTextSize(10f);
		levelView.setWidth(overlayTextWidth);
		levelView.setBackgroundColor(Color.argb(newAlpha, 0, 0, 0));
		levelView.setPadding(5, 0, 5, 0);
		levelView.setGravity(Gravity.CENTER_VERTICAL);

		temperatureView = new TextView(getApplicationContext());
		temperatureView.setText("T:-" + " " + degreeSymbol + "C");
		temperatureView.setTextColor(Color.YELLOW);
		temperatureView.setTypeface(Typeface.MONOSPACE);
		temperatureView.setTextSize(10f);
		temperatureView.setWidth(overlayTextWidth);
		temperatureView.setBackgroundColor(Color.argb(newAlpha, 0, 0, 0));
		temperatureView.setPadding(5, 0, 5, 0);
		temperatureView.setGravity(Gravity.CENTER_VERTICAL);

		voltageView = new TextView(getApplicationContext());
		voltageView.setText("V: -");
		voltageView.setTextColor(Color.YELLOW);
		voltageView.setTypeface(Typeface.MONOSPACE);
		voltageView.setTextSize(10f);
		voltageView.setWidth(overlayTextWidth);
		voltageView.setBackgroundColor(Color.argb(newAlpha, 0, 0, 0));
		voltageView.setPadding(5, 0, 5, 0);
		voltageView.setGravity(Gravity.CENTER_VERTICAL);

		levelView.setSingleLine(true);
		temperatureView.setSingleLine(true);
		voltageView.setSingleLine(true);

		// The font is loaded with appContext and replaces the monospace typeface set above.
		typeface = loadTypeface(appContext, fontName);

		levelView.setTypeface(typeface);
		temperatureView.setTypeface(typeface);
		voltageView.setTypeface(typeface);

		overlayLayout.addView(levelView);
		overlayLayout.addView(temperatureView);
		overlayLayout.addView(voltageView);

		// Message 3 sets the placeholder texts and visibility on the main looper once the views
		// exist.
		Message msg = new Message();
		msg.what = 3;
		uiUpdateHandler.sendMessage(msg);
		
		registerScreenReceivers();
	}

	/**
	 * notificationType 1 is notification mode; any other value is overlay mode.
	 */
	public static boolean isNotificationMode() {
		return notificationType == 1;
	}

	/**
	 * With the zeros sent by message 3, the views show "Bat: 0%", "V: - " and "T: 0 " followed by
	 * the degree symbol.
	 */
	private static void setPlaceholderText(int battLevel, int temp) {
		if (levelView != null) {
			levelView.setText("Bat: " + battLevel + "%");

		}

		if (voltageView != null) {
			voltageView.setText("V: - ");
		}

		if (temperatureView != null) {
			temperatureView.setText("T: " + temp + " " + degreeSymbol);
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed and call this with a
	 * null intent, which handleStartIntent treats as not started by the user.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStartIntent(intent);
		return START_STICKY;
	}

	/**
	 * Marks the service started, opens StatusActivity when the intent asks for it, makes sure a
	 * notification exists and puts the service in the foreground under R.string.app_name.
	 * Exceptions are printed and swallowed.
	 */
	private void handleStartIntent(Intent intent) {
		
		try {
			isServiceStarted = true;
			if (intent == null) {
				isStartedByUser = false;
			} else {
				isStartedByUser = intent.getBooleanExtra("startbyuser", false);
			}

			if (isStartedByUser) {
				Intent appIntent = new Intent();
				appIntent.setClass(appContext, StatusActivity.class);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityLogged(this, appIntent);
			}

			// A notification is built here only when none exists yet; later starts reuse the one
			// from the last update.
			if (notification == null) {
				startStatusNotification();
			}

			// Notification mode with the indicator off posts nothing, and neither does overlay mode
			// without the ongoing notification, yet startForeground needs a notification.
			if (notification == null) {
				notification = new NotificationCompat.Builder(this, AppUtils.getDefaultChannelId())
						.setSmallIcon(R.drawable.ic_stat_notify).build();
			}
			startForeground(R.string.app_name, notification);

			if (isRestartRequested) {
				refreshTrackingState();
				startStatusNotification();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same null-guarded start as the task helpers, but through the service.
	 */
	public static void startActivityLogged(Service service, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Service;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		service.startActivity(intent);
	}

	/**
	 * Needs appContext, so it does nothing before onCreate.
	 */
	private void refreshTrackingState() {
		if (appContext != null) {
			AppUtils.finishMainActivities(appContext);
			AppUtils.createNotificationChannel(appContext);
		}
	}

	/**
	 * One receiver is registered twice, once per filter; the single unregisterReceiver call in
	 * onDestroy removes both registrations.
	 */
	private void registerScreenReceivers() {
		screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		
		screenReceiver = new ScreenReceiver();
		
		this.registerReceiver(screenReceiver, this.screenOnFilter);
		this.registerReceiver(screenReceiver, this.screenOffFilter);
	}

	/**
	 * Also reads the battery capacity; the degree text comes from resources and is appended to
	 * every temperature.
	 */
	private void loadDegreeSymbol() {
		batteryCapacityMah = AppUtils.getBatteryCapacity(appContext);
		degreeSymbol = appContext.getString(R.string.degree);
	}
	
	/**
	 * Sets isServiceStarted false right away, before onDestroy runs.
	 */
	public static void stopMonitorService(Context context) {
		
		Intent intent = new Intent(context, BatteryMonitorService.class);
		context.stopService(intent);
		
		isServiceStarted = false;
	}
	
	/**
	 * Reloads the age-check timestamp and isOutsideEea from the default preferences; the current
	 * values serve as defaults when a key is missing.
	 */
	public static void refreshAgeCheck(Context context) {
		
		if (context == null) {
			return;
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ageCheckTimestamp = readLong("agecheckbirthdatetimestampnum",
				ageCheckTimestamp);
		isOutsideEea = readBoolean("boutsideeea", isOutsideEea);
		
	}

	/**
	 * Unregisters both receivers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isServiceStarted = false;

		unregisterBatteryReceiver();
		unregisterScreenReceiver();
		
	}

	/**
	 * Calling this when the receiver was never registered, as after onCreate returned early,
	 * throws IllegalArgumentException, which is caught.
	 */
	private void unregisterBatteryReceiver() {
		// unregister battery receiver
		try {
			if (batteryReceiver != null) {
				unregisterReceiver(batteryReceiver);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reference is cleared even after a failure, so a second call does nothing.
	 */
	private void unregisterScreenReceiver() {
		try {
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}

			screenReceiver = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on changes such as night mode; the forced refresh clears the cached chart and rebuilds
	 * the notification with matching colors before the framework call.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		refreshNotification(true, appContext, true);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * When false, notification mode cancels its notification and the overlay is hidden on the next
	 * snapshot.
	 */
	public static boolean isIndicatorOn = true;
	public static boolean isShadowEnabled = true;

	/**
	 * Reads every stored setting, using the current values as defaults, then applies color, layout
	 * and alpha to the existing views, so createOverlayViews must have run.
	 */
	private void loadAllSettings() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		cornerIndex = readInt("corner", cornerIndex);
		textColorIndex = readInt("textcolor", textColorIndex);
		backgroundAlpha = readInt("alpha", backgroundAlpha);
		
		isIndicatorOn = readBoolean("indicator", isIndicatorOn);
		isTempCelsius = readBoolean("tempC", isTempCelsius);
		isExitOnStop = readBoolean("exit", isExitOnStop);
		isCustomSize = readBoolean("usesize", isCustomSize);
		overlayHeight = readInt("useheight", overlayHeight);
		overlayWidth = readInt("usewidth", overlayWidth);

		// minimum width is 70
		if (overlayWidth < 70) {
			overlayWidth = 70;
		}
		
		fontSize = readInt("usefontsize", fontSize);
		textRed = readInt("red", textRed);
		textGreen = readInt("green", textGreen);
		textBlue = readInt("blue", textBlue);
		usePredefinedFont = readBoolean("usepredefinedfont", usePredefinedFont);
		// Defaults to "default font", which loadTypeface turns into monospace after finding no
		// such file.
		fontName = readString("customfontname", "default font");
		
		applyFont(appContext, fontName, fontName);
		useStatusBar = readBoolean("usestatusbar", useStatusBar);
		useTopLayer = readBoolean("usetop", useTopLayer);
		isShadowEnabled = readBoolean("buseshadow", isShadowEnabled);
		showVoltage = readBoolean("bshowvolt", showVoltage);
		voltageInMillivolts = readBoolean("bmvolt", voltageInMillivolts);
		showChargingPlus = readBoolean("bchargingplussign", showChargingPlus);
		
		textAlignIndex = readInt("textalignindex", textAlignIndex);
		textAlphaIndex = readInt("currenttextalphaindex", textAlphaIndex);
		startOnBoot = readBoolean("bstartonboot", startOnBoot);
		isAskRate = readBoolean("baskrate", isAskRate);
		lastCollectTimeNum = readLong("lastcollectinfotimenum", lastCollectTimeNum);
		
		// Keys are spelled as they are stored; renaming one loses the value the user saved under
		// it.
		notificationType = readInt("notifcationtypeindex", notificationType);
		hideForPackageInstaller = readBoolean("bhideforpackageinstaller", hideForPackageInstaller);
		
		ageCheckTimestamp = readLong("agecheckbirthdatetimestampnum", ageCheckTimestamp);
		isOutsideEea = readBoolean("boutsideeea", isOutsideEea);

		applyTextColor();
		applyOverlayLayout(appContext);
		applyOverlayColors();
	}

	/**
	 * SharedPreferences throws ClassCastException when a key holds another type; the default is
	 * then written over it with commit and returned, so the next read succeeds.
	 */
	private static boolean readBoolean(String key, boolean defaultValue) {
		
		boolean newValue = false;
		try {
			newValue = prefs.getBoolean(key, defaultValue);
		} catch (Exception e) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, defaultValue);
			editor.commit();
			newValue = defaultValue;
		}
		
		return newValue;
	}
	
	/**
	 * Same recovery for ints; this reader is an instance method while the boolean and long readers
	 * are static.
	 */
	private int readInt(String key, int defaultValue) {
		int newValue = 0;
		try {
			newValue = prefs.getInt(key, defaultValue);
		} catch (Exception e) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, defaultValue);
			editor.commit();
			newValue = defaultValue;
		}

		return newValue;
	}
	
	private static long readLong(String key, long defaultValue) {
		long newValue = 0;
		try {
			newValue = prefs.getLong(key, defaultValue);
		} catch (Exception e) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, defaultValue);
			editor.commit();
			newValue = defaultValue;
		}
		
		return newValue;
	}
	
	private String readString(String key, String defaultValue) {
		String newValue = "";
		try {
			newValue = prefs.getString(key, defaultValue);
		} catch (Exception e) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, defaultValue);
			editor.commit();
			
			newValue = defaultValue;
		}

		return newValue;
	}

	/**
	 * Refreshes the notification, then starts a new thread on each call, replacing the reference
	 * in monitorThread. Each pass sleeps; with the screen on it sends message 4 while the package
	 * installer is in front, or else a code 2 snapshot of the latest readings. With the screen off
	 * it turns monitoring off silently, which clears isRunning and ends the loop.
	 */
	public static void startMonitorThread(final Context context) {
		
		Log.d("battery", "Thread started ++++++++++++++++++++++++++");
		refreshNotification(false, context, false);
		
		monitorThread = new Thread() {

			private String lastPackageName = "";
			private boolean isPackageHidden = false;
			
			@Override
			public void run() {
				super.run();
				try {
					while (isRunning) {
						isPackageHidden = false;
						
						// The intervals are 1080 ms and 3240 ms.
						if (isHighFrequency || hideForPackageInstaller) {
							sleep(activeIntervalMs);
						}
						else {
							sleep(idleIntervalMs);
						}
						
						if (powerManager == null) {
							powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						}
						
						if (powerManager.isScreenOn()) {
							lastPackageName = getForegroundPackage(context);
							
							// An empty result becomes "NA" and never hides the overlay.
							if (lastPackageName.equals("")) {
								lastPackageName = "NA";
								isPackageHidden = false;
								
							}
							else {
								isPackageHidden = shouldHidePackage(lastPackageName);
							}
							
							if (isPackageHidden) {
								uiUpdateHandler.sendEmptyMessage(4);
							}
							else {
								// The snapshot copies the static readings, so later broadcasts do
								// not alter a message already queued.
								BatteryAlertState state = new BatteryAlertState();
								state.setBatteryLevel(lastBatteryLevel);
								state.setScale(batteryScale);
								state.setStatus(batteryStatus);
								state.setTemperature(lastTemperature);
								state.setVoltage(lastVoltage);
								state.setPowerConnected(isPowerConnected);

								Message message = new Message();
								message.obj = state;
								message.what = 2;
								
								uiUpdateHandler.sendMessage(message);
							}
						}
						else {
							// Called from this thread, it interrupts the thread itself and clears
							// isRunning, so the loop ends after this pass without reaching another
							// sleep.
							setMonitoringEnabledSilently(false, context);
						}
						
					}
				}
				catch (InterruptedException e) {
					Log.d("battery", "Thread stopped (INT USER) -------------------------");
					if (isInterruptedByUser) {
						isInterruptedByUser = false;
					}
					else {
						e.printStackTrace();
						isInterruptedByUser = false;
						restartMonitorThread();
						
					}
				}
				catch (Exception e) {
					// Any other exception ends the thread without a restart.
					Log.d("battery", "Thread stopped (EX) ------------------------------");
					e.printStackTrace();
				}
			}
		};
		
		monitorThread.start();
	}
	
	/**
	 * Turning off always clears isRunning, but hides the overlay and refreshes the notification
	 * only when a thread exists. Turning on acts only when monitoring is off and no thread exists.
	 * Both acting branches need overlayLayout to exist.
	 */
	public static void setMonitoringEnabled(boolean onOffState, Context context) {
		if (!onOffState) {
			isRunning = false;
			if (monitorThread != null) {
				isInterruptedByUser = true;
				monitorThread.interrupt();
				monitorThread = null;

				overlayLayout.setVisibility(View.GONE);
				refreshNotification(true, context, false);
			}
		}
		else {
			if (!isRunning
					&& monitorThread == null) {
				isRunning = true;
				startMonitorThread(context);

				overlayLayout.setVisibility(View.VISIBLE);
				refreshNotification(true, context, false);
			}
		}
	}


	/* Set Tracking state silently without updating the notification */
	public static void setMonitoringEnabledSilently(boolean onOffState, Context context) {
		// Same state changes as setMonitoringEnabled, without touching the notification.
		if (!onOffState) {
			isRunning = false;
			if (monitorThread != null) {
				isInterruptedByUser = true;
				monitorThread.interrupt();
				monitorThread = null;

				overlayLayout.setVisibility(View.GONE);
			}
		}
		else {
			if (!isRunning
					&& monitorThread == null) {
				isRunning = true;
				startMonitorThread(context);

				overlayLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stops the thread and hides the overlay without touching the notification.
	 */
	public static void stopMonitorThread() {
		isRunning = false;
		if (monitorThread != null) {
			isInterruptedByUser = true;
			monitorThread.interrupt();
			monitorThread = null;
			overlayLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * True once onCreate has run in this process.
	 */
	public static boolean isServiceStartedFlag() {
		return appContext != null;
	}

	/**
	 * Compares the exact release strings.
	 */
	public static boolean isKitKatBugVersion1() {
		boolean hasBug = false;
		try {

			if (Build.VERSION.RELEASE.equals("4.4.1") ||
					Build.VERSION.RELEASE.equals("4.4.2")) {
				hasBug = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return hasBug;
	}

	public static boolean isKitKatMaintenanceVersion() {
		boolean hasBug = false;
		try {
			if (Build.VERSION.RELEASE.equals("4.4.3") ||
					Build.VERSION.RELEASE.equals("4.4.4")) {
				hasBug = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return hasBug;
	}

	/**
	 * True on 4.4.1, on 4.4.2 and on API 22 or later.
	 */
	public static boolean isLegacyNotificationDevice() {
		boolean hasBug = false;
		try {
			if (Build.VERSION.RELEASE.equals("4.4.2") ||
					Build.VERSION.RELEASE.equals("4.4.1") ||
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				hasBug = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return hasBug;
	}

	/**
	 * Checks two fixed package names through AppUtils.
	 */
	public static boolean isBatteryDoctorInstalled(Context context) {
		if (AppUtils.isPackageInstalled("com.ijinshan.kbatterydoctor_en", context)
				|| AppUtils.isPackageInstalled("com.ijinshan.kbatterydoctor", context)) {
			return true;
		}
		return false;
	}

	/**
	 * Below Marshmallow overlays need no runtime grant, so this returns true; a null context gives
	 * false.
	 */
	public static boolean canDrawOverlays(Context context) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : (context != null ? Settings.canDrawOverlays(context) : false);
	}

	/**
	 * Both the default and the enabled state are switched to disabled, and an already disabled
	 * receiver is left alone. DONT_KILL_APP keeps the process alive through the change.
	 */
	public static void enableRestartReceiver(Context context) {
		try {
			ComponentName receiver = new ComponentName(appContext, RestartReceiver44.class);
			int state = context.getPackageManager().getComponentEnabledSetting(receiver);
			
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				context.getPackageManager().setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
			else if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				context.getPackageManager().setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Oreo and later must use TYPE_APPLICATION_OVERLAY for app overlays; earlier versions use
	 * TYPE_SYSTEM_OVERLAY.
	 */
	private static int getOverlayWindowType() {
		if (AppUtils.isOreoOrLater()) {
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}

		return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
	}

	/**
	 * Turns on top-layer mode from KitKat and resets notificationType to overlay mode unless the
	 * install time is known and falls on the same day. It then sets isPackageInstalled and the
	 * notification-support flags.
	 */
	private void initSettingsFlags() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			useTopLayer = true;
		}

		// Installation timestamp
		long installationTimestamp = AppUtils.getInstallTime(appContext);
		if (installationTimestamp != -1) {
			// Current timestamp
			Calendar currentCal = Calendar.getInstance();
			Calendar installationCal = Calendar.getInstance();
			installationCal.setTimeInMillis(installationTimestamp);

			// not installed or updated today: fall back to overlay mode
			if (AppUtils.daysBetween(currentCal.getTime(), installationCal.getTime()) != 0) {
				notificationType = 0;
			}
		}
		else {
			// An unknown install time, reported as -1, also falls back to overlay mode.
			notificationType = 0;
		}

		refreshFlags();

		isPackageInstalled = AppUtils.isAndroid51To53Build();

		updateNotificationSupport();
	}
	
	private void refreshFlags() {}
	
	/**
	 * Size presets for the custom-size fields, chosen from the layout flags; stored useheight and
	 * usewidth values read later in loadAllSettings replace them.
	 */
	private void applySizeFromSettings() {
		if (isCompactLayout) {
			overlayHeight = 29;
			overlayWidth = 110;
		}
		else if (isLargeLayout) {
			overlayHeight = 35;
			overlayWidth = 200;
		}
		else if (isCustomDpLayout && !isLargeLayout) {
			overlayHeight = AppUtils.dpToPixels(appContext, defaultHeightDp);
			overlayWidth = AppUtils.dpToPixels(appContext, defaultWidthDp);
			Log.d("battery", "HEIGHT:" + AppUtils.dpToPixels(appContext, defaultHeightDp));
			Log.d("battery", "WIDTH:" + AppUtils.dpToPixels(appContext, defaultWidthDp));
		}
	}

	/**
	 * Decides isNotificationEnabled and hideForPackageInstaller from ReleaseInfo.getReleaseDate,
	 * the Android version and AppUtils brand and device checks, with later checks overriding
	 * earlier ones. isAutoHideAllowed gates each time hiding is turned on, and a detailed
	 * notification turns hiding off at the end.
	 */
	private void updateNotificationSupport() {
		try {
			String releaseDate = ReleaseInfo.getReleaseDate();
                        
			// The first two dash-separated parts are read as year and month, and a release at or
			// after the hard-coded year and month enables support. A non-numeric part throws
			// NumberFormatException, which skips every later check.
			if (!releaseDate.equals("") && releaseDate.contains("-")) {
				String[] dates = releaseDate.split("-");
                                
				int year = Integer.parseInt(dates[0]);
				int month = Integer.parseInt(dates[1]);
				
				if (year > 2016 || (year == 2016 && month >= 7)) {
					isNotificationEnabled = true;
					
					if (isAutoHideAllowed) {
						hideForPackageInstaller = true;
					}
				}
			}
			
			// Marshmallow or later enables support whatever the release date.
			if (AppUtils.isMarshmallowOrLater()) {
				isNotificationEnabled = true;
				
				if (isAutoHideAllowed) {
					hideForPackageInstaller = true;
				}
			}
			
			boolean isGoogle = AppUtils.isGoogleBrand();
			boolean isOreoMr1 = AppUtils.isOreoMr1OrLater();
			boolean isPixelDevice = AppUtils.isPixelDevice();
			
			// On Oreo MR1 or later, the brand-and-device case enables support, the brand-only case
			// disables it together with hiding, and every other device enables it.
			if (isGoogle && isPixelDevice && isOreoMr1) {
				isNotificationEnabled = true;
				
				if (isAutoHideAllowed) {
					hideForPackageInstaller = true;
				}
			}
			else if (isGoogle && isOreoMr1) {
				isNotificationEnabled = false;
				hideForPackageInstaller = false;
			}
			else if (isOreoMr1) {
				isNotificationEnabled = true;
				
				if (isAutoHideAllowed) {
					hideForPackageInstaller = true;
				}
			}
			
			// Applies after all the checks above, so it always wins.
			if (isDetailedNotification) {
				hideForPackageInstaller = false;
			}
			
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads only the settings needed before the overlay window is created; loadAllSettings reads
	 * them again later along with the rest.
	 */
	private void loadPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		useStatusBar = readBoolean("usestatusbar", useStatusBar);
		useTopLayer = readBoolean("usetop", useTopLayer);
		showVoltage = readBoolean("bshowvolt", showVoltage);
		voltageInMillivolts = readBoolean("bmvolt", voltageInMillivolts);
		textAlphaIndex = readInt("currenttextalphaindex", textAlphaIndex);
		lastCollectTimeNum = readLong("lastcollectinfotimenum", lastCollectTimeNum);
		
		notificationType = readInt("notifcationtypeindex", notificationType);
		
	}

}
