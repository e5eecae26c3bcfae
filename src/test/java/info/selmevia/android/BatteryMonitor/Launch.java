/*
 * Runs the app once from launch to a monitor pass and prints what opened, the overlay's three
 * texts and every posted notification title and text. The order matters. Permissions and the
 * battery broadcast must be in place before StartActivity is built. Recorded activity starts are
 * drained both before and after the recorded service start, since either step can open screens.
 * The run ends early when the launcher recorded no service. The monitor thread is stopped at the
 * end.
 */
package info.selmevia.android.BatteryMonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        // All three permissions are granted, so the launcher can go straight to starting the
        // service.
        TestDevice.grant(true, true, true);
        // the device's battery: 76 %, 31.4 °C, 4012 mV, discharging
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);

        // the launcher
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("Opened: " + start.getClass().getSimpleName());
        openStartedActivities();
        // peek leaves the recorded start in the queue for startRecordedService. A null means the
        // launcher opened a screen instead, and there is nothing to monitor.
        if (shadowOf(TestDevice.app()).peekNextStartedService() == null) {
            return;
        }
        TestDevice.startRecordedService();
        // The service can open activities while it starts, so the queue is drained again.
        openStartedActivities();

        // one pass of the monitor thread
        TestDevice.tick();
        // The overlay views are static fields of the service and can be read once a tick has run.
        System.out.println("Overlay: [" + BatteryMonitorService.levelView.getText() + "] ["
                + BatteryMonitorService.temperatureView.getText() + "] ["
                + BatteryMonitorService.voltageView.getText() + "]");

        NotificationManager manager = (NotificationManager) TestDevice.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // The text part is printed only when the notification has one.
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (text == null ? "" : " / " + text));
        }
        // Without this the monitor thread would keep running after the test method returns.
        BatteryMonitorService.stopMonitorThread();
    }

    private static void openStartedActivities() throws Exception {
        Activity activity;
        while ((activity = TestDevice.openRecordedActivity()) != null) {
            System.out.println("Opened: " + activity.getClass().getSimpleName());
        }
    }
}
