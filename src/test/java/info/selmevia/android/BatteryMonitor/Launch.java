package info.selmevia.android.BatteryMonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start command (see README): Robolectric hosts the app. This does the host's part only:
 * grants what a user grants in the system's settings, holds a device's sticky battery broadcast,
 * starts StartActivity as the launcher does, carries out the service and activity starts that
 * Robolectric records, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // the user's grants in the system's settings
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());

        // the device's battery: 76 %, 31.4 °C, 4012 mV, discharging
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 314)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(battery);

        // the launcher
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("Opened: " + start.getClass().getSimpleName());
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            openActivity(next);
        }

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        if (serviceIntent == null) {
            return;
        }
        Robolectric.buildService(BatteryMonitorService.class, serviceIntent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            openActivity(next);
        }

        // one tick of the monitor thread
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Overlay: [" + BatteryMonitorService.levelView.getText() + "] ["
                + BatteryMonitorService.temperatureView.getText() + "] ["
                + BatteryMonitorService.voltageView.getText() + "]");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (text == null ? "" : " / " + text));
        }
        BatteryMonitorService.stopMonitorThread();
    }

    private static void openActivity(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(type, intent).setup();
        System.out.println("Opened: " + type.getSimpleName());
    }
}
