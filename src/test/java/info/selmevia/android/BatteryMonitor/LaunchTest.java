/*
 * Robolectric tests of how the monitor gets started: from the launcher, from the permission screen
 * after a grant, at boot, from the permission prompt, and from the restart job. They also cover
 * the vendor special-permission dialog. Each test begins and ends with TestDevice.reset. Most of
 * them read the service and activity starts that Robolectric records instead of running them, and
 * start or open them through TestDevice only where the next step depends on it. PROMPT_ID is the
 * notification id the tests expect for the permission prompt.
 */
package info.selmevia.android.BatteryMonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;


@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The id the tests expect for the permission prompt posted by the service and BootReceiver.
     */
    private static final int PROMPT_ID = 12345;

    private Application app;
    private NotificationManager notifications;

    @Before public void setUp() throws Exception {
        TestDevice.reset();
        app = TestDevice.app();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After public void tearDown() throws Exception { TestDevice.reset(); }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * null for a missing intent or for an implicit one with no component, so assertEquals can
     * compare class names directly.
     */
    private static String component(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private void assertOverlaySettingsOpened() {
        // Takes the next recorded activity start out of the queue, so a later call sees the start
        // after it.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
    }

    /** Launch: all granted starts the service by the user and it opens StatusActivity; one missing opens PermissionCheckActivity. */
    @Test
    public void launchStartsMonitorOrPermissionScreen() throws Exception {
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Granting all three permissions sends the launcher down the path that starts the service.
        TestDevice.grant(true, true, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        // peek leaves the start in the queue for startRecordedService to run.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(BatteryMonitorService.class.getName(), component(start));
        // The service must be told it was started by the user.
        assertTrue(start.getBooleanExtra("startbyuser", false));
        TestDevice.startRecordedService();
        assertEquals(StatusActivity.class.getName(), component(shadowOf(app).getNextStartedActivity()));

        // Reset and clear the recorded services so the second half cannot see the first half's
        // start.
        TestDevice.reset();
        shadowOf(app).clearStartedServices();
        // Only the second permission is missing, which is enough to route the launcher to
        // PermissionCheckActivity.
        TestDevice.grant(true, false, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(PermissionCheckActivity.class.getName(), component(shadowOf(app).getNextStartedActivity()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Missing draw-over-apps is shown, its button opens the system's screen, and after the grant the app returns and starts the monitor. */
    @Test
    public void permissionScreenReturnsAfterGrantAndStartsMonitor() throws Exception {
        // The first permission, draw-over-apps, is withheld.
        TestDevice.grant(false, true, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity screen = TestDevice.openRecordedActivity();
        assertTrue(screen instanceof PermissionCheckActivity);
        String state = ((TextView) screen.findViewById(R.id.tvOverlayState)).getText().toString();
        // The state text ends with the "missing" string; endsWith allows a label in front of it.
        assertTrue(state, state.endsWith(app.getString(R.string.permission_missing)));

        screen.findViewById(R.id.btnOverlay).performClick();
        assertOverlaySettingsOpened();
        TestDevice.grant(true, true, true);
        // The app notices the grant on its own after some time, so the test polls until it records
        // an activity start.
        TestDevice.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity back = TestDevice.openRecordedActivity();
        assertTrue(back instanceof PermissionCheckActivity);
        // The permission screen is reopened only to finish itself, then StartActivity opens and
        // starts the monitor.
        assertTrue(back.isFinishing());
        assertTrue(TestDevice.openRecordedActivity() instanceof StartActivity);
        assertEquals(BatteryMonitorService.class.getName(), component(shadowOf(app).getNextStartedService()));
    }

    /** The notification permission's button asks the system; declined for good, it offers the app's settings. */
    @Test
    public void notificationButtonAsksSystemThenOffersSettings() throws Exception {
        TestDevice.grant(false, true, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity screen = TestDevice.openRecordedActivity();
        screen.findViewById(R.id.btnNotification).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked);
        // Stands in for the system's answer: request code 1, permission denied.
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // The positive button of the dialog shown after the denial leads to the app's details
        // settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Boot: with the indicator on and the permission granted, BootReceiver starts the monitor. */
    @Test
    public void bootStartsMonitor() {
        // exit starts out true so the test can see that the boot path cleared it.
        prefs().edit().putBoolean("indicator", true).putBoolean("exit", true).commit();
        TestDevice.grant(true, true, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestDevice.idle();
        assertEquals(BatteryMonitorService.class.getName(), component(shadowOf(app).getNextStartedService()));
        // The default true makes this pass only when exit was written as false.
        assertFalse(prefs().getBoolean("exit", true));
    }

    /** BootReceiver's branches: start on boot off stores exit and starts nothing; permission missing posts the prompt and starts nothing. */
    @Test
    public void bootBranches() {
        // bstartonboot false is the first branch: exit is stored and no service starts.
        prefs().edit().putBoolean("indicator", true).putBoolean("bstartonboot", false).commit();
        TestDevice.grant(true, true, true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(prefs().getBoolean("exit", false));
        assertNull(shadowOf(app).getNextStartedService());

        // Start on boot is turned back on and exit cleared, so this half tests only the missing
        // permission.
        prefs().edit().putBoolean("bstartonboot", true).putBoolean("exit", false).commit();
        TestDevice.grant(false, true, true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(notifications).getNotification(PROMPT_ID));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Permission prompt: PermissionReceiver opens the system's screen; after the grant PermissionService6 removes the prompt and the monitor runs again. */
    @Test
    public void permissionPromptLeadsToGrantAndRestart() throws Exception {
        prefs().edit().putBoolean("indicator", true).commit();
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        TestDevice.grant(false, true, true);
        ServiceController<BatteryMonitorService> monitor = Robolectric.buildService(BatteryMonitorService.class,
                new Intent(app, BatteryMonitorService.class)).create().startCommand(0, 1);
        // With the permission missing the service stops itself and leaves the prompt posted.
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        monitor.destroy();

        Notification prompt = shadowOf(notifications).getNotification(PROMPT_ID);
        // The prompt's saved intent is handed straight to PermissionReceiver instead of firing the
        // PendingIntent.
        Intent tap = shadowOf(prompt.contentIntent).getSavedIntent();
        new PermissionReceiver().onReceive(app, tap);
        assertOverlaySettingsOpened();

        // The receiver also starts PermissionService6, which waits for the grant.
        Intent waiter = shadowOf(app).getNextStartedService();
        assertEquals(PermissionService6.class.getName(), component(waiter));
        PermissionService6 service = Robolectric.buildService(PermissionService6.class, waiter).create().get();
        TestDevice.grant(true, true, true);
        // The service notices the grant on its own, so the test polls until it has stopped itself.
        TestDevice.await(() -> shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(PROMPT_ID));
        assertEquals(BatteryMonitorService.class.getName(), component(shadowOf(app).getNextStartedService()));
    }

    /** The permission prompt vibrates at most once in 30 minutes, and again at once after it was removed. */
    @Test
    public void promptVibratesAtMostOnceIn30Minutes() {
        // The second call comes at once, inside the 30-minute window, so it must not vibrate.
        // Cancelling the prompt clears the window, so the third call vibrates again.
        BatteryMonitorService.showPermissionNotification(app, true);
        assertNotNull(shadowOf(notifications).getNotification(PROMPT_ID).vibrate);
        BatteryMonitorService.showPermissionNotification(app, true);
        assertNull(shadowOf(notifications).getNotification(PROMPT_ID).vibrate);
        BatteryMonitorService.cancelOverlayPrompt(app);
        BatteryMonitorService.showPermissionNotification(app, true);
        assertNotNull(shadowOf(notifications).getNotification(PROMPT_ID).vibrate);
    }

    /** Restart4Android8JobService restarts the monitor only while the service is not started. */
    @Test
    public void restartJobOnlyWhileServiceNotStarted() {
        prefs().edit().putBoolean("indicator", true).commit();
        // onStartJob ignores its parameters here, so null is enough.
        Robolectric.buildService(Restart4Android8JobService.class).create().get().onStartJob(null);
        assertEquals(BatteryMonitorService.class.getName(), component(shadowOf(app).getNextStartedService()));

        // The permission is withheld so that creating the service does no more than set its
        // started flag.
        TestDevice.grant(false, true, true);
        Robolectric.buildService(BatteryMonitorService.class).create();
        assertTrue(BatteryMonitorService.isServiceStartedFlag());
        // Cleared so the next check sees only what the job starts.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(Restart4Android8JobService.class).create().get().onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Special permissions: on xiaomi the dialog lists two items, opening the vendor screen or, unresolvable, the app's details. */
    @Test
    public void xiaomiSpecialPermissionDialog() throws Exception {
        // Sets the device brand. addActivityIfNotPresent makes the vendor autostart component
        // resolvable, so the first item can open it.
        ShadowBuild.setBrand("xiaomi");
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        TestDevice.grant(true, false, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        Activity screen = TestDevice.openRecordedActivity();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSpecial).getVisibility());
        screen.findViewById(R.id.btnSpecial).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.lvPermission);
        assertEquals(2, list.getAdapter().getCount());
        // Item 0 opens the vendor screen. Item 1 falls back to the app's details page.
        list.performItemClick(null, 0, 0);
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), details.getData());
    }
}
