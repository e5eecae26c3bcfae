/*
 * Static helpers used across the app: unit and date conversions, release and device checks,
 * storage paths, settings and store intents, dialogs, view decorations, and system probes such as
 * CPU load and battery capacity. Most methods stand alone, but some state is shared: two lazily
 * built date formatters, a cached PackageManager that both getAppLabel and getTargetSdkInfo write,
 * and the channel object built by createNotificationChannel. On API 26 and later, notifications
 * posted under getDefaultChannelId need createNotificationChannel to have run first. That is the
 * same ID that deleteNotificationChannel removes. Several helpers build on others:
 * openNotificationSettings falls back to openAppSettings, the screen-size checks build on
 * getScreenShortSide and getScreenLongSide, and getDeviceInfo appends getTargetSdkInfo's line.
 */
package info.selmevia.android.BatteryMonitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKey;

public class AppUtils {
    /**
     * Created on the first parseDateTime call and reused afterwards; kept separate from dateFormat
     * so parsing and formatting each use their own instance.
     */
    private static SimpleDateFormat dateParseFormat;
    private static SimpleDateFormat dateFormat;
    /**
     * Filled by getAppLabel on first use and overwritten by getTargetSdkInfo on each call; both
     * then read it back from this field.
     */
    private static PackageManager packageManager;
    /**
     * Scheme of the package URI that openAppSettings hands to the app details screen on API 9 and
     * later.
     */
    private static final String URI_SCHEME_PACKAGE = "package";
    /**
     * Extra key under which the older settings screen reads the package name below API 8; on API 8
     * exactly, PKG_EXTRA_KEY is used instead.
     */
    private static final String APP_PKG_EXTRA_KEY = "com.android.settings.ApplicationPkgName";
    private static final String PKG_EXTRA_KEY = "pkg";
    /**
     * Explicit component that openAppSettings targets when the public details action is not
     * available.
     */
    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String INSTALLED_APP_DETAILS_CLASS = "com.android.settings.InstalledAppDetails";

	/**
	 * Assigned by createNotificationChannel each time it runs on API 26 and later; it stays null
	 * on older releases.
	 */
	private static NotificationChannel notificationChannel;
	/**
	 * One ID shared by channel creation, deletion and getDefaultChannelId, so all three always
	 * refer to the same channel.
	 */
	private static final String DEFAULT_CHANNEL_ID = "default";

	/**
	 * Rounds to the nearest whole pixel; dpToPixelsFloat keeps the fractional value.
	 */
	public static int dpToPixels (final Context context, final float dp) {
		// For example, 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static float dpToPixelsFloat (final Context context, final float dp) {
		// Same dp conversion as dpToPixels, done by the framework helper and returned without
		// rounding.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	public static boolean isNumeric (final String string) {
		// Accepts an optional leading minus, digits, and an optional fraction with at least one
		// digit. "-3.5" and "42" match, while "+3", ".5", "3." and "1e5" do not. A null string
		// throws.
		return string.matches("-?\\d+(\\.\\d+)?");
	}
	
	public static boolean isPortrait (final Context context) {
		if (context == null)
			return false;
		else {
			// Landscape, square and undefined orientations all return false.
			return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		}
	}

	public static boolean isNightMode (final Context context) {
		// Masking keeps only the night bits of uiMode, so other flags packed into it, such as the
		// UI type, do not affect the comparison.
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}
	
	public static boolean isPixelDevice() {
		try {
			// Tests the device model string, lowercased with a fixed locale so the match does not
			// depend on the user's language.
			final String tag = Build.MODEL;
			
			if (tag != null && !tag.equals("")) {
				final String tmpTag = tag.toLowerCase(Locale.US);
				
				if (tmpTag.contains("pixel")) {
					return true;
				}
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}		

		return false;
	}
	
	public static String getVersionName (final Context context) {
		final PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the own package lookup fails, the empty string below is returned instead.
			return pInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	public static void createNotificationChannel(final Context context) {
		// Channels exist only from API 26; on older releases, or with a null context, nothing is
		// created.
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
        
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final String appName = context.getString(R.string.app_name);
		final String name = context.getString(R.string.notification_channel_default_name);
		
		// Minimum importance keeps the notification low-key, with no status bar icon.
		final int importance = NotificationManager.IMPORTANCE_MIN;
		
		notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);
		
        notificationChannel.setDescription(appName);
		
		// Null sound and null attributes make the channel silent whatever its importance.
		notificationChannel.setSound(null, null); 
		
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		
		notificationChannel.enableLights(false);

		notificationChannel.setShowBadge(false);
		
		notificationChannel.enableVibration(false);
		
		notificationChannel.setBypassDnd(false);

		// Registration errors are printed and swallowed, so callers cannot tell whether the
		// channel now exists.
		try {
			notificationManager.createNotificationChannel(notificationChannel);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}	
	
	public static void deleteNotificationChannel(final Context context) {
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the channel by its fixed ID; a later createNotificationChannel registers it
		// again under the same ID.
		notificationManager.deleteNotificationChannel(DEFAULT_CHANNEL_ID);
	}

	public static String getDefaultChannelId() {
		return DEFAULT_CHANNEL_ID;
	}

	public static Date parseDateTime(final String dateTimeValue) {
		// Built once and reused by every later call.
		if (dateParseFormat == null) {
			dateParseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		}
		
		Date date = null;

		try {
			// Text that does not match the pattern yields null. SimpleDateFormat is lenient by
			// default, so an out-of-range field such as month 13 rolls into the next year instead
			// of failing.
			date = dateParseFormat.parse(dateTimeValue);
		} catch (final ParseException e) {
			e.printStackTrace();
		}	

		return date;
	}

	public static String formatDateTime(final Date date) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		}

		// A null date throws here.
		return dateFormat.format(date);
	}
	
	public static String formatDate(final int year, final int month, final int day) {
		// The month is printed as given, with no padding and no +1. Callers must therefore pass a
		// one-based month. The order is year/month/day, unlike formatCalendarDate.
		return year + "/" + month + "/" + day;
	}
	
	public static String formatCalendarDate(final Calendar calendar) {
		if (calendar != null) {
			// Calendar.MONTH is zero-based, hence the +1: MONTH 0 prints as 1. The order is
			// day/month/year with no zero padding.
			return calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
		}
		else {
			return "";
		}
	}
	
	@SuppressLint("NewApi")
	public static long getInstallTime(final Context context) { 
		//only support for android version 2.3 (Gingerbread) (API level 9) and above
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || context == null) { 
			// -1 is the "unknown" sentinel that getDaysSinceInstall tests for.
			return -1L;
		} 
		else { 
			PackageInfo packageInfo; 
			try {
				packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				
				// firstInstallTime is in epoch milliseconds and stays the same when the app is
				// updated.
				return packageInfo.firstInstallTime;
			} catch (final PackageManager.NameNotFoundException e) { 
				e.printStackTrace();
			} 
		} 
		
		return -1L; 
	} 

	public static long daysBetween (final Date fromDate, final Date toDate) {
		final long diff = toDate.getTime() - fromDate.getTime();
		// Integer division truncates toward zero before the absolute value, so partial days are
		// dropped. Two dates 36 hours apart give 1 in either order.
		final long diffDays = Math.abs(diff / (24 * 60 * 60 * 1000));
		return diffDays;
	}
	
	public static int minutesBetween (final Date fromDate, final Date toDate) {
		try {		
			final long diff = toDate.getTime() - fromDate.getTime();
			// Same truncation in minutes: a 90-second gap gives 1. A null date throws inside the
			// try, and the method then returns -1.
			final long diffMinutes = Math.abs(diff / (60 * 1000));
			return (int) diffMinutes;
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	public static long hoursBetween (final long fromMilliSeconds, final long toMilliSeconds) {
		final long diff = toMilliSeconds - fromMilliSeconds;
		// Whole hours, truncated: 5,399,000 ms apart gives 1.
		return Math.abs(diff / (60 * 60 * 1000));
	}
	
	public static boolean isWithinMillis (final Date fromDate, final Date toDate, final int milliSecondsToCompare) {
		try {
			final long fromMilliSeconds = fromDate.getTime();
			final long toMilliSeconds = toDate.getTime();
			
			// The order of the dates does not matter, and the bound is exclusive. A gap exactly
			// equal to the limit returns false, and a null date also yields false.
			final long millis = Math.abs(toMilliSeconds - fromMilliSeconds);
			return millis < milliSecondsToCompare;
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean isWithinSeconds (final Date fromDate, final Date toDate, final int secondsToCompare) {
		final long diff = toDate.getTime() - fromDate.getTime();
		// Truncation happens before the comparison. A 1,999 ms gap counts as 1 second, so it
		// passes a limit of 2.
		return Math.abs(diff / 1000) < secondsToCompare;
	}
	
	public static long getDaysSinceInstall (final Context context) {
		final long installTime = AppUtils.getInstallTime(context);
		long daysSinceInstall = 0;
		
		// When the install time is unknown, 0 is returned, the same value as a same-day install.
		if (installTime != -1L) {
			final Calendar currentCal = Calendar.getInstance();
			
			final Calendar installCal = Calendar.getInstance();
			installCal.setTimeInMillis(installTime);
			
			final Date currentDate = currentCal.getTime();
			final Date installDate = installCal.getTime();

			// The argument order does not matter because daysBetween takes the absolute value. The
			// count is whole 24-hour spans, not calendar days.
			daysSinceInstall = AppUtils.daysBetween(currentDate, installDate);
		}
		
		return daysSinceInstall;
	}

	/**
	 * Deletes all files in the app's private files directory.
	 */
	public static void clearFilesDir(final Context context) {
		try {
			final File dir = context.getFilesDir();
			
		    // listFiles returns null when the directory cannot be listed; the resulting exception
		    // on length is caught below, and nothing is deleted.
		    final File[] contents = dir.listFiles();
		    
		    for (int i = 0; i < contents.length; i++) {
		        // Only direct entries are removed. A subdirectory that still holds files stays,
		        // because File.delete removes only empty directories. Each delete result is
		        // ignored.
		        contents[i].delete();
		    }
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Opens the developer page in Google Play store
     */
    public static void openDeveloperPage (final Context context) {
		final String devpage = "https://play.google.com/store/apps/developer?id=Example+Developer";

		// Unlike openUrlIfAvailable, there is no canResolveIntent check here, so startActivity
		// throws when nothing can handle the address.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(devpage));
		context.startActivity(intent);

	}
	
	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
	
	public static boolean isOreoOrLater() {
		try {
			// Also true on a preview build whose codename is "O", which may report a lower API
			// level.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || "O".equals(Build.VERSION.CODENAME);
		}
		catch (final Exception ex) {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		} 
	}	
		
	public static boolean isOreoMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
	}
	
	public static boolean isExternalStorageMounted() {
		final String storageState = Environment.getExternalStorageState();
		
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} 
		else {
			return false;
		}
	}
	
	/**
	 * With ensureExist true, the directory is created if missing and true is returned. With false,
	 * the method only reports whether the directory already exists. Storage that is not mounted
	 * always gives false.
	 */
	public static boolean ensureAppDir(final boolean ensureExist) {
		boolean exist = false;
		// Always resolved under the shared storage root. getAppDataPath switches to the
		// app-specific directory under scoped storage, so on such devices the two can name
		// different places.
		final File externalPath = Environment.getExternalStorageDirectory();
		
		final String path = externalPath.getAbsolutePath();
		
		final String storageState = Environment.getExternalStorageState();
		
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			File appDirFile = null;
			String appDirPath = null;
			
			String appDir = "/batmon-mini";
			
			appDirPath = path + appDir;

			appDirFile = new File(appDirPath);
			
			if (ensureExist) {
				if (!appDirFile.exists()) {
					appDirFile.mkdirs();
				}

				exist = true;
			}
			else {
				if (appDirFile.exists()) {
					exist = true;
				}
			}
		}
		
		return exist;
	}
	
	public static File getStorageDir(final Context context) {
		final File file;

		// On API 29 and later with scoped storage, the app-specific external directory is used.
		// Legacy storage, a null context, or an older release falls back to the shared root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!Environment.isExternalStorageLegacy() && context != null) {
				file = context.getExternalFilesDir(null);
			}
			else {
				file = Environment.getExternalStorageDirectory();
			}
		}
		else {
			file = Environment.getExternalStorageDirectory();
		}
		
		return file;
	}
	
	public static String getAppDataPath(final Context context) {
		// Only builds the path string; the directory is not created here.
		final File externalPath = getStorageDir(context);
		
		final String path = externalPath.getAbsolutePath();
		
		final String appDir = "/batmon-mini";
		
		final String appDataDirPath = path + appDir;
				
		return appDataDirPath;
	}
	
	public static String md5Hex (final String message) {
		final MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("MD5");
			// The UTF-8 bytes are hashed, so the same text gives the same digest whatever the
			// device's default charset.
			final byte[] hash = md.digest(message.getBytes("UTF-8"));
			final StringBuilder hex = new StringBuilder(hash.length * 2);
			
			for (final byte b : hash) {
				// Bytes below 0x10 get a leading zero, so every byte yields exactly two hex digits
				// and the result is 32 characters. 0x0A becomes "0a", not "a".
				if ((b & 0xFF) < 0x10) {
					hex.append("0");
				}
				
				hex.append(Integer.toHexString(b & 0xFF));
			}
			return hex.toString();
		} catch (final NoSuchAlgorithmException e) {

		} catch (final UnsupportedEncodingException e) {

		}
		
		// If the digest or the encoding is unavailable, the input comes back unhashed.
		return message;
	}

	public static String padZero(final String number) {
		// Only one-character strings are padded: "7" becomes "07", while "" and "123" are returned
		// unchanged.
		if (number.length() == 1) {
			return "0" + number;
		} 
		else {
			return number;
		}
	}
	
	public static void openAppSettings(final Context context, final String pkgName) {
		final Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		String pkgKey;
		
		// API 9 and later use the public application details action, with the package URI built
		// from URI_SCHEME_PACKAGE.
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {  // above 2.3
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

			final Uri uri = Uri.fromParts(URI_SCHEME_PACKAGE, pkgName, null);

			intent.setData(uri);
		} 
		else {  
			// below android version 2.3 (GINGERBREAD)
			if (apiLevel == Build.VERSION_CODES.FROYO) { 
				// android version 2.2 (FROYO)
				pkgKey = PKG_EXTRA_KEY;
			} 
			else { 
				// below android version 2.2 (FROYO)
				pkgKey = APP_PKG_EXTRA_KEY;
			}

			// Below API 9 the settings activity is addressed by class name. The extra key depends
			// on the release: API 8 reads PKG_EXTRA_KEY, and earlier releases read
			// APP_PKG_EXTRA_KEY.
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(SETTINGS_PACKAGE, INSTALLED_APP_DETAILS_CLASS);
			intent.putExtra(pkgKey, pkgName);
		}
		
		// No resolve check is made, so a missing target activity throws from here.
		context.startActivity(intent);
	}
	
	public static void openNotificationSettings(final Activity activity) {
		if (activity == null)
			return;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
			
			// Some builds have no per-app notification screen; in that case, and below API 26, the
			// general app details screen is opened instead.
			if (canResolveIntent(activity, intent)) {
				activity.startActivity(intent);
			}
			else {
				openAppSettings(activity, activity.getPackageName());
			}
		}
		else {
			openAppSettings(activity, activity.getPackageName());
		}
	}

	public static void openAppStorePage(final Context context) {
		try {
			// When the store app is installed, the market scheme opens it directly; otherwise the
			// web address goes to a browser. Any failure, including no handler, shows a short
			// toast instead of propagating.
			if (isPackageInstalled("com.android.vending", context)) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.android.BatteryMonitorPro")));
			}
			else {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.BatteryMonitorPro")));
			}		
		}
		catch (final Exception e) {
			Toast.makeText(context, "Cannot open Google Play store", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	public static void openUrlIfAvailable(final Context context, final String url) {
		try {
			if (context == null) {
				return;
			}
			
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			// Nothing happens when no activity handles the URL; a null or malformed url is caught
			// below.
			if (canResolveIntent(context, intent)) {
				context.startActivity(intent);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean canResolveIntent (final Context context, final Intent intent) {
		ComponentName cn = null;
		
		try {
			// resolveActivity returns null when no activity matches; an exception during the
			// lookup also counts as unresolved.
			cn = intent.resolveActivity(context.getPackageManager());
		}
		catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if (cn != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean isPackageInstalled(final String packagename, final Context context) {
		final PackageManager pm = context.getPackageManager();
		try {
			// Only whether the lookup succeeds matters; the activity list that the flag requests
			// is discarded.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	public static boolean hasUsageStatsPermission(final Context context) {
		boolean granted = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
				final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

				// Only MODE_ALLOWED counts. MODE_DEFAULT, which defers to the manifest permission,
				// is treated as not granted. Before API 21 the result is always false.
				if (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED) {
					granted = true;
				}
			} catch (final PackageManager.NameNotFoundException e) {
				// own package not found: treat as not granted
			}
		}

		return granted;
	}
	
	public static void toggleSoftKeyboard(final Context context) {
		if (context != null) {
			try {
				final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// This toggles rather than shows, so a second call hides the keyboard again.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			catch (final Exception e) {
				e.printStackTrace();
			}			
		}
	}

	public static boolean fileExists (final Context context, final String path) {
		boolean exists = false;
		
		// The name is resolved inside the app's private files directory; a name containing a path
		// separator makes getFileStreamPath throw.
		final File file = context.getFileStreamPath(path);
		
		if (file.exists()) {
			exists = true;
		}
		
		return exists;
	}
	
	/**
	 * Shows a dialog with a positive and a negative button.
	 */
	public static void showTwoButtonDialog (final Context context, final String titleName, final String message, 
			final String positiveButton, final String negativeButton,
			final DialogInterface.OnClickListener positiveListener,
			final DialogInterface.OnClickListener negativeListener) {
		// The dialog stays cancelable, so dismissing it with back or an outside touch runs neither
		// listener.
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Title
		alertDialog.setTitle(titleName);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting Negative "NO" Btn
		alertDialog.setNegativeButton(negativeButton, negativeListener);

		// Setting OK Button
		alertDialog.setPositiveButton(positiveButton, positiveListener);

		// Showing Alert Message
		alertDialog.show();
	}

	public static Bitmap decodeSampledBitmap(final Uri selectedImageUri, final Context context) throws FileNotFoundException {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image header to fill outWidth and outHeight, without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		
		// This pass consumes the stream, so a fresh stream is opened further down for the real
		// decode.
		InputStream inputStream = context.getContentResolver().openInputStream(selectedImageUri);
		BitmapFactory.decodeStream(inputStream , null, options);
		closeQuietly(inputStream);
		
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		final int minFinalWidth = 1024;
		final int minFinalHeight = 1024;

		// Halves while both halved sides stay at least 1024. For a 4000×3000 image, one halving
		// gives 2000×1500 with sample 2. The next would give 1000×750, so the loop stops. Any side
		// under 2048 keeps the sample at 1, as does a failed header read that leaves the sizes at
		// -1.
		while (width / 2 >= minFinalWidth && height / 2 >= minFinalHeight) {
			width /= 2;
			height /= 2;
			inSampleSize *= 2;
		}

		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = inSampleSize;

		inputStream = context.getContentResolver().openInputStream(selectedImageUri);
		// The decode may return null when the content is not a readable image.
		final Bitmap bitmap = BitmapFactory.decodeStream(inputStream , null, decodeOptions);
		closeQuietly(inputStream);

		return bitmap;
	}

	// Closes a stream or descriptor that may be null; a failure to close is only printed.
	public static void closeQuietly(final Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void finishSecondaryActivity (final Context context) {
		try {
			// A ClassCastException, when the application object is not App, is caught below like
			// any other failure.
			final App app = (App) context.getApplicationContext();
			
			if (app != null) {
				// Finishes only the activity that App currently holds for this role; null means
				// there is none, and nothing happens.
				final Activity activity = app.getPopupActivity();
				
				if (activity != null) {
					activity.finish();
				}	
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}			
	}
	
	public static void finishMainActivities (final Context context) {
		try {
			final App app = (App) context.getApplicationContext();
			
			if (app != null) {
				// The main and status activities are finished independently, so either may be
				// absent without affecting the other.
				final Activity mainActivity = app.getBatteryMonitorActivity();
				
				if (mainActivity != null) {
					mainActivity.finish();
				}
				
				final Activity statusActivity = app.getStatusActivity();
				
				if (statusActivity != null) {
					statusActivity.finish();
				}		
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}		
	}
	
	public static void finishTertiaryActivity (final Context context) {
		try {
			final App app = (App) context.getApplicationContext();
			
			if (app != null) {
				final Activity activity = app.getQuitActivity();
				
				if (activity != null) {
					activity.finish();
				}	
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}			
	}
	
	public static void showMessageDialog (final Context context, final String titleName, final String message, final String command, final DialogInterface.OnClickListener postClickListener) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Title
		alertDialog.setTitle(titleName);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting OK Button
		alertDialog.setPositiveButton(command, postClickListener);
		
		// Not cancelable: back and outside touches do nothing, so the button is the only way to
		// close the dialog and its listener always runs.
		alertDialog.setCancelable(false);

		// Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * textSize goes to setTextSize(float), which interprets it in scaled pixels.
	 */
	public static void showMessageDialogTextSize (final Context context, final String titleName, final String message, final String command, final DialogInterface.OnClickListener postClickListener, final int textSize) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Title
		alertDialog.setTitle(titleName);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting OK Button
		alertDialog.setPositiveButton(command, postClickListener);

		// Showing Alert Message
		AlertDialog alert = alertDialog.show();
		
		// The message view exists only after show(), so the size is applied afterwards; a missing
		// view is caught.
		try {
			((TextView) alert.findViewById(android.R.id.message)).setTextSize(textSize);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setClickShowDialog (final TextView textView, final String titleName, final String message, final Context context, final int textSize) {
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
                // An empty listener gives an OK button that only dismisses the dialog.
                DialogInterface.OnClickListener postDialogClickListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						//do nothing
					}
				};
				
				AppUtils.showMessageDialogTextSize(context, titleName, message, context.getString(R.string.ok), postDialogClickListener, textSize);
			}
		});
	}
	
	public static void setClickShowSimpleDialog (final TextView textView, final String titleName, final String message, final Context context) {
        // Underlined to mark the text as tappable. This variant opens the non-cancelable dialog
        // with the default text size.
        AppUtils.setUnderline(textView);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
                DialogInterface.OnClickListener postDialogClickListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						//do nothing
					}
				};
				
				AppUtils.showMessageDialog(context, titleName, message, context.getString(R.string.ok), postDialogClickListener);
			}
		});
	}

    public static AlertDialog showCustomViewDialog(final Context context, final String titleName, final String message, final String positiveButton, final String negativeButton, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final int textSize, final View view) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Title
		alertDialog.setTitle(titleName);

		// Setting Dialog Message
		alertDialog.setMessage(message);

        // Both the message and the custom view are shown, with the view placed below the message.
        alertDialog.setView(view);

		// Setting Negative "NO" Btn
		alertDialog.setNegativeButton(negativeButton, negativeListener);

		// Setting OK Button
		alertDialog.setPositiveButton(positiveButton, positiveListener);

		// Showing Alert Message
		final AlertDialog alert = alertDialog.show();
		
		try {
			((TextView) alert.findViewById(android.R.id.message)).setTextSize(textSize);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		
        // Returned so the caller can read the custom view's state or dismiss the dialog later.
        return alert;
	}

    public static AlertDialog showCustomViewDialogNoMessage(final Context context, final String titleName, final String positiveButton, final String negativeButton, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final int textSize, final View view) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Title
		alertDialog.setTitle(titleName);

        alertDialog.setView(view);

		// Setting Negative "NO" Btn
		alertDialog.setNegativeButton(negativeButton, negativeListener);

		// Setting OK Button
		alertDialog.setPositiveButton(positiveButton, positiveListener);

		// Showing Alert Message
		final AlertDialog alert = alertDialog.show();
		
		// Here the size is in dp, unlike showCustomViewDialog, which uses scaled pixels. No
		// message was set, so a failed lookup or cast is caught and only printed.
		try {
			((TextView) alert.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		
        return alert;
	}
	
	public static void setUnderline(final TextView textView) {
        // OR-ing keeps the existing paint flags, such as anti-aliasing, and adds the underline.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
	
	public static void setUnderlineLinkClick(final TextView textView, final String url, final Context context) {
		try {
			AppUtils.setUnderline(textView);
			
			// Replaces any click listener already set on the view.
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					try {
			        	// No resolve check is made; if nothing handles the URL, the exception is
			        	// caught and printed.
			        	final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			            context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setUnderlineLinkClickAlt(final TextView textView, final String url, final Context context) {
		try {
			AppUtils.setUnderline(textView);
			
			// Behaves the same as setUnderlineLinkClick.
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					try {
					    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    
						context.startActivity(intent);
					    
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public static void shareText(final Context context, final String subject, final String text) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        // The chooser is titled with the subject, which is also sent as the subject extra.
        context.startActivity(Intent.createChooser(sharingIntent, subject));
    }
    
	public static void vibrate(final Context context, final int milliseconds) {
		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// Throws a SecurityException if the app lacks the vibrate permission.
		vibrator.vibrate(milliseconds);
	}
	
	public static void setLeftDrawableWithClick(final Context context, final TextView textView, final int drawableId, final int color, final Runnable action) {
		if (context == null || textView == null) return;
		
		try {
			// An unknown ID throws Resources.NotFoundException, which is caught below, and the
			// view is left untouched.
			final Drawable drawable = context.getResources().getDrawable(drawableId);
			
			final int intrinsicDimension = drawable.getIntrinsicHeight();
			
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to the
			// intrinsic size first; otherwise the icon would have zero size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), intrinsicDimension);
			
			// Below API 21 the icon keeps its original colors.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				drawable.setTint(color);
			}
			
			textView.setCompoundDrawables(drawable, null, null, null);
			
			// The whole TextView becomes clickable, not only the icon. A null action gives a click
			// that does nothing.
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					if (action != null) {
						action.run();
					}
				}
			});
		}
		catch (final Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void setRightDrawableWithClick(final Context context, final TextView textView, final int drawableId, final int color, final Runnable action) {
		if (context == null || textView == null) return;
		
		try {
			final Drawable drawable = context.getResources().getDrawable(drawableId);
			
			final int intrinsicDimension = drawable.getIntrinsicHeight();
			
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), intrinsicDimension);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				drawable.setTint(color);
			}
			
			// Same steps as setLeftDrawableWithClick, but the icon is placed in the right slot.
			textView.setCompoundDrawables(null, null, drawable, null);
			
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					if (action != null) {
						action.run();
					}
				}
			});
		}
		catch (final Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void disablePermanentMenuKey (final Context context) {
		if (context == null) return;
		
		try {
			final int apiLevel = Build.VERSION.SDK_INT;

			// force the overflow menu to show on devices with a hardware menu key
			if (apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && apiLevel <= Build.VERSION_CODES.LOLLIPOP_MR1) {

				// Runs only on API 15 through 22. Clearing the private flag makes the framework
				// believe there is no hardware menu key, so the action bar shows its overflow
				// button.
				final ViewConfiguration config = ViewConfiguration.get(context);

				// getDeclaredField throws rather than returning null when the field is missing.
				// That lands in the empty catch, which also swallows Errors, so the call then has
				// no effect.
				final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

				if (menuKeyField != null) {
				    menuKeyField.setAccessible(true);
				    
				    menuKeyField.setBoolean(config, false);
				}
			}			
		}
		catch (final Exception | Error e) {
		}
	}
	
	public static String getAppLabel(final Context context, final String pkgName) {
		// The PackageManager from the first context is cached and reused for later calls.
		if (packageManager == null)
			packageManager = context.getPackageManager();
			
		String appName = pkgName;	
			
		ApplicationInfo applicationInfo = null;
			
		try {
				
			applicationInfo = packageManager.getApplicationInfo(appName, 0);
				
		} catch (PackageManager.NameNotFoundException e) {
			}
			
		// Falls back to the package name itself when the package cannot be found.
		appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : appName);
		
		return appName;
	}

	public static float getCpuUsage() {
		RandomAccessFile reader;

		try {
			reader = new RandomAccessFile("/proc/stat", "r");
			
			String load = reader.readLine();
			// The first line of /proc/stat starts with "cpu" and two spaces, so splitting on one
			// space leaves toks[1] empty. The counters then run from toks[2]: user, nice, system,
			// idle at toks[5], then iowait, irq and softirq.
			String[] toks = load.split(" ");
			
			long idle1 = Long.parseLong(toks[5]);
			// Busy time is the sum of user, nice, system, iowait, irq and softirq ticks; idle is
			// kept separately.
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7])
					+ Long.parseLong(toks[8]);

			try {
				// Blocks the calling thread for three seconds between the two samples, so calling
				// this on the UI thread freezes it for that time.
				Thread.sleep(3 * 1000L);
			} 
			catch (final Exception ex) {

			}

			// Rewinding and reading again yields the counters as of now.
			reader.seek(0);
			load = reader.readLine();
			reader.close();

			toks = load.split(" ");

			final long idle2 = Long.parseLong(toks[5]);
			final long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7])
					+ Long.parseLong(toks[8]);

			// Busy delta over total delta, as a percentage. If busy grows by 60 ticks and idle by
			// 240, the result is 60 / 300 × 100 = 20. This is float division, so zero elapsed
			// ticks give NaN instead of throwing.
			return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)) * 100;

		} catch (final IOException ex) {
			ex.printStackTrace();
		}

		return 0;
	} 

	public static double getBatteryCapacity(final Context context) {
		Object powerProfile = null;

		final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

		try {
			// Reflective access to an internal framework class. If it fails, powerProfile stays
			// null, the next lookup fails as well, and 0 is returned.
			powerProfile = Class.forName(POWER_PROFILE_CLASS)
					.getConstructor(Context.class).newInstance(context);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		double batteryCapacity = 0;

		try {
			// The cast unboxes the Double that invoke returns. Any failure leaves 0, so 0 means
			// "unknown".
			batteryCapacity = (double) Class
					.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", String.class)
					.invoke(powerProfile, "battery.capacity");
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return batteryCapacity;
	} 

	public static void setNavigationBarBlack(final AppCompatActivity appCompatActivity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = appCompatActivity.getWindow();
			// The navigation bar color can be set only on API 21 and later; older releases are
			// left unchanged.
			window.setNavigationBarColor(Color.BLACK);
		}
	}

	public static void setActionBarBlueGrey(final AppCompatActivity appCompatActivity) {
		if (appCompatActivity != null) {
			try {
				// There is no support action bar when the theme hides it, in which case nothing is
				// changed.
				final ActionBar actionBar = appCompatActivity.getSupportActionBar();
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#546E7A")));
				}
	    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}

	public static void setActionBarAmber(final AppCompatActivity appCompatActivity) {
		if (appCompatActivity != null) {
			try {
				final ActionBar actionBar = appCompatActivity.getSupportActionBar();
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CE9600")));
				}
		    
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}	
	}

	public static boolean isLollipopCompat () {
	    try {
	        // True on API 21 or for any release string starting with "5.", so 5.1 builds on API 22
	        // count as well.
	        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || android.os.Build.VERSION.RELEASE.startsWith("5.");

	    } catch (final Exception e) {
	        e.printStackTrace();
	    }
	    return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;

	}

	public static boolean isAndroid51To53Build () {
	    try {
	        // Matches by prefix on the release string, so "5.1" and "5.1.0" do not match.
	        return android.os.Build.VERSION.RELEASE.startsWith("5.1.1") 
			|| android.os.Build.VERSION.RELEASE.startsWith("5.1.2")
			|| android.os.Build.VERSION.RELEASE.startsWith("5.1.3")
			|| android.os.Build.VERSION.RELEASE.startsWith("5.2")
			|| android.os.Build.VERSION.RELEASE.startsWith("5.3")
			;

	    } catch (final Exception e) {
	        e.printStackTrace();
	    }
	    return false;

	}

	public static boolean isSamsungLollipopOrLater () {
		try {
			// Requires API 21 or later plus a manufacturer whose lowercased name contains the
			// vendor literal. A null manufacturer throws, is caught, and yields false.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && android.os.Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung");
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isSamsungLollipopMr1OrLater () {
		try {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && android.os.Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung");
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isSamsungDevice () {
		try {
			return android.os.Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung");
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isSonyDevice () {
		try {
			final String brand = android.os.Build.BRAND;

			// The brand is checked first. A brand that does not match falls through to the
			// manufacturer check instead of returning false.
			if (brand != null && !brand.equals("")) {
				final String tmpBrand = brand.toLowerCase(Locale.US);

				if (tmpBrand.contains("sony") ||
						tmpBrand.contains("xperia")) {
					return true;
				}
			}

			final String manufacturer = android.os.Build.MANUFACTURER;

			if (manufacturer != null && !manufacturer.equals("")) {
				final String tmpManufacturer = manufacturer.toLowerCase(Locale.US);

				return tmpManufacturer.contains("sony");
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isGoogleBrand () {
		try {
			final String brand = android.os.Build.BRAND;

			if (brand != null && !brand.equals("")) {
				final String tmpBrand = brand.toLowerCase(Locale.US);

				return tmpBrand.contains("google");
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isGenymotionEmulator() {
    	// A case-sensitive match, unlike the lowercased checks around it; a null manufacturer
    	// throws here.
    	return Build.MANUFACTURER.contains("Genymotion");
	}

	public static boolean isHuaweiDevice() {
		try {
			final String brand = android.os.Build.BRAND;

			if (brand != null && !brand.equals("")) {
				final String tmpBrand = brand.toLowerCase(Locale.US);

				// Any listed substring in the brand is enough. Otherwise the manufacturer is
				// tested against the same list.
				if (tmpBrand.contains("huawei")
						|| tmpBrand.contains("emotion")
						|| tmpBrand.contains("emotion ui") || tmpBrand.contains("emotionui") || tmpBrand.contains("emui")) {
					return true;
				}
			}

			final String manufacturer = Build.MANUFACTURER;

			if (manufacturer != null && !manufacturer.equals("")) {
				final String tmpManufacturer = manufacturer.toLowerCase(Locale.US);

				return tmpManufacturer.contains("huawei") || tmpManufacturer.contains("emotion")
						|| tmpManufacturer.contains("emotion ui") || tmpManufacturer.contains("emotionui") || tmpManufacturer.contains("emui");
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isXiaomiDevice() {
		try {
			// BRAND is lowercased directly. A null value throws, is caught below, and gives false.
			final String brand = android.os.Build.BRAND.toLowerCase(Locale.US);

			return brand.contains("xiaomi") || brand.contains("poco") || brand.contains("redmi");
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isRestrictedDevice() {
		// True when either of the two vendor checks matches.
		return isXiaomiDevice() || isHuaweiDevice();
	}

	public static boolean isDataCollectionDisabled() {
		// Depends only on the emulator check above.
		return isGenymotionEmulator();
	}

	public static boolean isAndroid10OrLater () {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	public static boolean isAndroid11OrLater () {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	public static boolean isAndroid12OrLater () {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	public static boolean isAndroid13OrLater () {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}

	public static boolean isAndroid14OrLater () {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
	}

	/**
	 * <p>Opens the system settings.</p>
	 * */
	public static void openSystemSettings(final Context context) {
		try {
			final Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			// NEW_TASK allows the settings screen to be started from a non-activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(intent);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isKitKatOrLater() {
		try {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		}
		catch (final Exception ex) {

		}

		return false;
	}

	public static boolean isPieOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	}

	private static String getTargetSdkInfo(final Context context) {
		String info = "";
		if (context != null) {
			// Overwrites the shared cached PackageManager that getAppLabel also uses.
			packageManager = context.getPackageManager();

			if (packageManager != null) {
				try {
					ApplicationInfo applicationInfo = null;

					try {
						applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
					} catch (final PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					if (applicationInfo != null) {
						// Stays empty when the lookup fails, and then getDeviceInfo's last line is
						// empty.
						info = "Target: " + applicationInfo.targetSdkVersion;
					}
				}
				catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}

		return info;
	}

	/**
	 * Returns the storage model, the device API level and the target SDK, one per line.
	 */
	public static String getDeviceInfo(final Context context) {
    	
    	final String targetSdkString = getTargetSdkInfo(context);

		// Keeps this label below API 29, and on later releases while legacy storage is still in
		// effect.
		String scopedStorageInfo = "Storage Model = Lagacy";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!Environment.isExternalStorageLegacy()) {
				scopedStorageInfo = "Storage Model = SCOPED";
			}
		}

		final String apiLevel = "Device: " + Build.VERSION.SDK_INT;
		
    	// Three newline-joined lines: storage model, device API level and target SDK.
    	final String str = 
    			scopedStorageInfo
    			+ "\n"
    			+ apiLevel
    			+ "\n"
    			+ targetSdkString;
    			
    	return str;
    }

	public static boolean hasOverlayPermission (final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Before API 23 overlay permission is granted at install time, so true is returned
			// without a check.
			return Settings.canDrawOverlays(context);
		}
		else {
			return true;
		}
	}

	public static boolean isScopedStorage (final Context context) {
		boolean scoped = false;

		// A null context gives false even on API 29 and later, whereas getDeviceInfo's storage
		// label ignores the context.
		if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!Environment.isExternalStorageLegacy()) {
				scoped = true;
			}
		}

		return scoped;
	}

    @SuppressLint("NewApi")
    public static int getScreenShortSide (final Context context) {
        // getWidth and getHeight give the app area, which excludes system decorations such as the
        // navigation bar. They are used here only to decide the orientation.
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        int shortSideResolution;

        if (height > width) {
        		//this display device is in portrait mode
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            // On API 17 and later the short side comes from the real full-screen size. An app
	            // area of 1080×2200 in portrait, with a real size of 1080×2340, gives 1080.
	            Point size = new Point();
	            display.getRealSize(size);
	            width = size.x;
        		}
        		
        		shortSideResolution = width;
        }
        else {
        		// In landscape the short side is the height, also taken from the real size where
        		// available.
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            Point size = new Point();
	            display.getRealSize(size);
	            height = size.y;
        		}
			
			shortSideResolution = height;
        }
        
        return shortSideResolution;
    }

	@SuppressLint("NewApi")
	public static int getScreenLongSide (final Context context) {
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		int longSideResolution;

		if (height > width) {
			//this display device is in portrait mode
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// The portrait long side comes from the real height. For the same 1080×2200 app
				// area, the result is 2340 instead of 2200.
				Point size = new Point();
				display.getRealSize(size);
				height = size.y;
			}

			longSideResolution = height;
		}
		else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Point size = new Point();
				display.getRealSize(size);
				width = size.x;
			}

			longSideResolution = width;
		}

		return longSideResolution;
	}
	
	public static boolean isFullHdDisplay (final Context context) {
		boolean result = false;
		
		final int shortSide = getScreenShortSide(context);
		final int longSide = getScreenLongSide(context);
		
		// Either pairing of 1080 and 1920 is accepted. A 1080×2340 panel does not match, so only
		// exactly that size counts.
		if (shortSide == 1920 && longSide == 1080) {
			result = true;
		}
		else if (shortSide == 1080	&& longSide == 1920) {
			result = true;
		}
		
		return result;
	}
	
	public static boolean isHighResolution (final Context context) {
		boolean result = false;
		
		final int shortSide = getScreenShortSide(context);
		final int longSide = getScreenLongSide(context);
		
		// True when either side is at least 1920: 1080×1920 and 1440×2560 give true, while
		// 720×1280 gives false.
		if (shortSide >= 1920 || longSide >= 1920) {
			result = true;
		}
		
		return result;
	}

    public static boolean isTabletResolution(final Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Uses app-area sizes, not the real screen size.
        int width = display.getWidth();
        int height = display.getHeight();
        
        // Any width of 720 matches whatever the height. 1280×800 matches in either orientation.
        if (width == 720) {
            return true;
        }
        else if (width == 1280 && height == 800) {
            return true;
        }
        else if (height == 1280 && width == 800) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isTablet7Inch (final Context context) {
        //getting the density of device to calculate diagonal length of device
        //in inch
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // getMetrics reports app-area pixels, so the computed diagonal can be slightly smaller
        // than the physical panel.
        display.getMetrics(metrics);

        //getting width and height of screen in pixels of device 
        final int screenWidthPixels = metrics.widthPixels;
        final int screenHeightPixels = metrics.heightPixels;

        //calculating exact physical screen size of device  
        float screenWidthExactInch = screenWidthPixels / metrics.xdpi;
        // xdpi and ydpi are the physical dots per inch on each axis. Take 1200×1920 pixels at 323
        // dpi: 3.715 and 5.944 inches give a diagonal of sqrt(13.80 + 35.33), about 7.01, which is
        // inside the 6.6–7.5 range.
        float screenHeightExactInch = screenHeightPixels / metrics.ydpi;

        //calculating diagonal of device in inches 
        final double diagonalOfScreenInch = Math.sqrt(
                Math.pow(screenWidthExactInch, 2.0) +
                        Math.pow(screenHeightExactInch, 2.0));

        //setting 7 inch tablet constraint for checking 
        if (diagonalOfScreenInch >= 6.6 && diagonalOfScreenInch <= 7.5) {
            // 7 inch tablet 
            return true;
        } else {
            return false;
        }
    }

	public static void ignoreSecretKey(final SecretKey secretKey) {
		//Do Nothing
	}

	public static void showSingleChoiceDialog(final Context context, final String titleName, final String positiveButton, final String negativeButton, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener,final String[] items, final int checkedIndex) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(titleName);

		builder.setNegativeButton(negativeButton, negativeListener);

		builder.setPositiveButton(positiveButton, positiveListener);

		// No item listener is passed, so tapping a row only moves the check mark. The positive and
		// negative listeners receive the button index, not the selected row.
		builder.setSingleChoiceItems(items, checkedIndex, null);

		builder.show();
	}
	
	public static boolean hasNotificationPermission(final Context context) {
		try {
			// Only API 33 and later has a runtime notification permission. Earlier releases, and
			// any exception, return true.
			if (isAndroid13OrLater()) {
				return PermissionUtils.hasPermissions(context,
						Manifest.permission.POST_NOTIFICATIONS);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	
	public static void setMiuiCustomizedIcon(final Notification n) {
        try {
            // Reflection on a vendor-specific class and field. On devices without them the
            // exception is swallowed, and the notification is left unchanged.
            final Class<?> notificationClass = Class.forName("android.app.MiuiNotification");
            final Object object = notificationClass.newInstance();
            final Field field = object.getClass().getDeclaredField("customizedIcon");
            field.setAccessible(true);
            field.set(object, true);
            final Field extraNotificationField = n.getClass().getField("extraNotification");
            extraNotificationField.setAccessible(true);
            extraNotificationField.set(n, object);
        } catch (final Exception e) {
        }
	}

	public static boolean isGpsEnabled (final Context context) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Reports only whether the GPS provider is switched on; other location providers are not
		// considered.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isNetworkConnected (final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			return false;
		}

		// "Connecting" counts as connected here, unlike isWifiConnected, which requires an
		// established connection.
		if (connectivityManager.getActiveNetworkInfo() != null) {
			return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
		}

		return false;
	}

	public static boolean isWifiConnected (final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo;

		if (connectivityManager != null) {
			// Looks up the Wi-Fi network by type. A null result, or a null manager, gives false.
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		else {
			networkInfo = null;
		}

		return networkInfo == null ? false : networkInfo.isConnected();
	}
}
