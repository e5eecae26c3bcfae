/*
 * Static helpers that stand in for the device and system in the tests. They snapshot and restore
 * static fields, set permissions and the sticky battery intent, and replay the service and
 * activity starts Robolectric recorded. The first reset() call takes the snapshot that every later
 * call restores, so it must run before any test changes those fields. launch() chains grant,
 * StartActivity, the recorded service start and the recorded activity start. idle(), tick() and
 * await() drain the main looper, so work posted by the service or by background threads runs on
 * the test thread.
 */
package info.selmevia.android.BatteryMonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part in the tests: the user's grants, the sticky battery broadcast, and carrying
 * out the starts that Robolectric records. reset() puts the app's static state back as it was
 * before the first test, since Robolectric keeps the app's classes between tests.
 */
public class TestDevice {
    /**
     * Only these classes have their non-final static fields saved and restored. Statics of any
     * class not listed carry over from one test to the next.
     */
    private static final Class<?>[] STATEFUL = {BatteryMonitorService.class, BatteryMonitorActivity.class,
            StartActivity.class, App.class, AppState.class, AppUtils.class, GdprConsent.class, AdsInitializer.class,
            NLService.class, CheckBatteryIntentService.class, ConfigBackup.class,
            com.michaelflisar.gdprdialog.GDPR.class, com.applovin.sdk.AppLovinSdk.class};
    /**
     * Null until the first reset(), then it holds each field's value as it was at that moment.
     */
    private static Map<Field, Object> pristine;

    public static void reset() throws Exception {
        // The monitor thread is stopped and given up to 2 s to end before statics are restored. If
        // it is still alive after that, join returns anyway.
        Thread monitor = BatteryMonitorService.monitorThread;
        if (monitor != null) {
            BatteryMonitorService.stopMonitorThread();
            monitor.join(2000);
        }
        // onDestroy is called directly after stopSelf so the service's own teardown runs inside
        // the test.
        if (App.permissionService != null) {
            App.permissionService.stopSelf();
            App.permissionService.onDestroy();
        }
        if (pristine == null) {
            pristine = new HashMap<>();
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    // Final statics are skipped because reflection cannot set them. Only the field
                    // reference is saved.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        pristine.put(field, field.get(null));
                    }
                }
            }
        }
        // Each field gets back the same object it held. Changes made inside a mutable object, such
        // as a collection, are therefore not undone.
        for (Map.Entry<Field, Object> entry : pristine.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(boolean overlay, boolean usage, boolean listener) {
        Application app = app();
        ShadowSettings.setCanDrawOverlays(overlay);
        // When usage is false the mode is IGNORED rather than ALLOWED. An empty listener string
        // means no notification listener is enabled.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                listener ? new ComponentName(app, NLService.class).flattenToString() : "");
    }

    /** Holds the sticky battery broadcast: level of scale (100 here), temperature in tenths of °C, mV. */
    public static void battery(int level, int temperature, int voltage, int status) {
        battery(level, 100, temperature, voltage, status);
    }

    /**
     * The level is read against scale, so 76 of 100 is 76 %. The intent is sticky, so any later
     * registration for ACTION_BATTERY_CHANGED gets it back.
     */
    public static void battery(int level, int scale, int temperature, int voltage, int status) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service from the start that was recorded last, as Android would. */
    public static BatteryMonitorService startRecordedService() {
        // The recorded start is consumed here. startCommand(0, 1) delivers it with flags 0 and
        // start id 1, and idle() then runs what onStartCommand posted.
        Intent intent = shadowOf(app()).getNextStartedService();
        BatteryMonitorService service = Robolectric.buildService(BatteryMonitorService.class, intent)
                .create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Opens the activity that was started last, as Android would; null when none was. */
    public static Activity openRecordedActivity() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // Throws if the recorded target is not an Activity. setup() takes it through create, start
        // and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the app as the launcher does, with everything granted, and opens its screens. */
    public static BatteryMonitorService launch() throws Exception {
        grant(true, true, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        BatteryMonitorService service = startRecordedService();
        // The returned activity is dropped, but opening it also takes it off the record queue.
        openRecordedActivity();
        return service;
    }

    /**
     * Waits for one pass of the monitor thread and runs what it posted. Setting
     * BatteryMonitorService.isHighFrequency before the launch makes the passes 1080 ms apart.
     */
    public static void tick() throws InterruptedException {
        // A 1300 ms wait covers one 1080 ms high-frequency pass with time to spare before the
        // looper is drained.
        Thread.sleep(BatteryMonitorService.isHighFrequency ? 1300 : 3500);
        idle();
    }

    /** Runs posted work until the condition holds, for at most five seconds (AsyncTasks, threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms make the five-second limit. The looper is drained each round, and
        // the final assert fails if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        Assert.assertTrue(condition.getAsBoolean());
    }
}
