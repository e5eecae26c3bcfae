/*
 * Robolectric tests that read the running monitor's static overlay views and layout params, its
 * ongoing notification with Pause and Resume actions, the chart RemoteViews and the settings
 * screen. launch() sets the battery broadcast, starts the app through TestDevice and returns the
 * StatusActivity held by App. Other helpers click radio buttons by tag, deliver notification
 * actions straight to NotificationActionReceiver, and inflate the notification's content view.
 * Every test begins and ends with TestDevice.reset, since the service's views and flags are
 * static.
 */
package info.selmevia.android.BatteryMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The overlay, the ongoing and chart notifications, and the settings screen that changes them. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestDevice.reset();
    }

    /** The overlay's three cells show the sticky battery broadcast after a monitor tick. */
    @Test
    public void overlayShowsReadings() throws Exception {
        // Set before launch, so the service starts with this setting for the tests that wait on
        // overlay text changes.
        BatteryMonitorService.isHighFrequency = true;
        launch();
        TestDevice.tick();
        // The placeholder "Bat: " has a space, while a real reading such as "Bat:76%" does not. Up
        // to three extra ticks are allowed until the text changes.
        for (int pass = 0; pass < 3 && BatteryMonitorService.levelView.getText().toString().startsWith("Bat: "); pass++) {
            TestDevice.tick(); // a loaded machine may start the thread late; the placeholder reads "Bat: 0%"
        }
        assertEquals("Bat:76%", BatteryMonitorService.levelView.getText().toString());
        // The broadcast's 314 is shown as a whole 31 on the overlay, while the chart below shows
        // 31.4.
        assertEquals("T:31" + string(R.string.degree) + "C", BatteryMonitorService.temperatureView.getText().toString());
        assertEquals("4012mV", BatteryMonitorService.voltageView.getText().toString());
        // The percentage is truncated: 58/100 gives 58, and 128/255 = 50.19 gives 50.
        int[][] levels = {{58, 100, 58}, {128, 255, 50}}; // level, scale, truncated percentage
        for (int[] level : levels) {
            String shown = BatteryMonitorService.levelView.getText().toString();
            TestDevice.battery(level[0], level[1], 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
            // Waits until the text differs from the previous reading, since the monitor thread
            // picks up the new broadcast on its own schedule.
            TestDevice.await(() -> !BatteryMonitorService.levelView.getText().toString().equals(shown));
            assertEquals("Bat:" + level[2] + "%", BatteryMonitorService.levelView.getText().toString());
        }
    }

    /** Started with the indicator off, Resume starts the monitor's ticks. */
    @Test
    public void resumeAfterPausedStartUpdatesOverlay() throws Exception {
        prefs().edit().putBoolean("indicator", false).commit();
        BatteryMonitorService.isHighFrequency = true;
        launch();
        // With the indicator off at start, the first action is Resume.
        deliver(firstAction());
        TestDevice.await(() -> BatteryMonitorService.levelView.getText().toString().equals("Bat:76%"));
    }

    /** Started in notification mode with the indicator off, the monitor still runs in the foreground. */
    @Test
    public void pausedNotificationModeStaysInForeground() throws Exception {
        // Index 1 is notification mode, stored together with the indicator turned off.
        prefs().edit().putInt("notifcationtypeindex", 1).putBoolean("indicator", false).commit();
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertNotNull(shadowOf(TestDevice.launch()).getLastForegroundNotification());
    }

    /** Corner 4 and text colour green chosen on the screen reach the running overlay at once. */
    @Test
    public void screenLookReachesOverlay() throws Exception {
        StatusActivity screen = launch();
        choose(screen, R.id.rgCorner, "4");
        // Corner "4" maps to BOTTOM|RIGHT. Checking the window's own attributes through
        // ViewRootImpl shows the change reached the window manager, not only the service's params.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, BatteryMonitorService.layoutParams.gravity);
        WindowManager.LayoutParams window = ReflectionHelpers.getField(
                BatteryMonitorService.overlayLayout.getViewRootImpl(), "mWindowAttributes");
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, window.gravity);
        // Tag "2" is green, and all three cells must take it.
        choose(screen, R.id.rgTextColor, "2");
        for (TextView cell : new TextView[] {BatteryMonitorService.levelView, BatteryMonitorService.temperatureView,
                BatteryMonitorService.voltageView}) {
            assertEquals(Color.GREEN, cell.getCurrentTextColor());
        }
    }

    /** The ongoing notification's Pause and Resume switch the indicator and the offered action. */
    @Test
    public void pauseAndResumeSwitchIndicator() throws Exception {
        launch();
        assertEquals(string(R.string.pause), firstAction().title.toString());
        deliver(firstAction());
        assertFalse(BatteryMonitorService.isIndicatorOn);
        assertFalse(prefs().getBoolean("indicator", true));
        assertEquals(View.GONE, BatteryMonitorService.overlayLayout.getVisibility());
        assertEquals(string(R.string.resume), firstAction().title.toString());
        deliver(firstAction());
        assertTrue(BatteryMonitorService.isIndicatorOn);
        assertTrue(prefs().getBoolean("indicator", false));
        assertEquals(View.VISIBLE, BatteryMonitorService.overlayLayout.getVisibility());
        assertEquals(string(R.string.pause), firstAction().title.toString());
    }

    /** Rule: Pause and Resume act only when the state changes; a repeated one leaves the open screen alone. */
    @Test
    public void repeatedPauseOrResumeDoesNothing() throws Exception {
        launch();
        // The action objects are kept so that stale ones can be sent again after the state has
        // changed.
        Notification.Action pause = firstAction();
        deliver(pause);
        Notification.Action resume = firstAction();
        Activity screen = openFromNotification();
        // Pause while already paused must leave the open screen alone, while a real Resume
        // finishes it.
        deliver(pause);
        assertFalse(screen.isFinishing());
        deliver(resume);
        assertTrue(screen.isFinishing());
        screen = openFromNotification();
        deliver(resume);
        assertFalse(screen.isFinishing());
    }

    /** The screen's indicator switch hides the overlay and offers Resume; popup mode makes the tap open PopupActivity. */
    @Test
    public void screenSwitchesReachNotification() throws Exception {
        StatusActivity screen = launch();
        // Turns the indicator off from the screen rather than from the notification.
        screen.findViewById(R.id.cbIndicator).performClick();
        assertFalse(BatteryMonitorService.isIndicatorOn);
        assertEquals(View.GONE, BatteryMonitorService.overlayLayout.getVisibility());
        assertEquals(string(R.string.resume), firstAction().title.toString());
        screen.findViewById(R.id.cbPopupMode).performClick();
        assertTrue(openFromNotification() instanceof PopupActivity);
    }

    /** In notification mode the chart notification carries the readings and the chart image. */
    @Test
    public void chartNotificationCarriesReadingsAndChart() throws Exception {
        // Tag "1" switches the running monitor into notification mode.
        choose(launch(), R.id.rgMode, "1");
        View chart = chart();
        assertEquals("76", text(chart, R.id.tvBatteryLevel));
        // The chart shows the temperature with one decimal, unlike the overlay's whole degrees.
        assertEquals(string(R.string.temp_short) + " 31.4" + string(R.string.degree) + "C", text(chart, R.id.tvTemp));
        assertEquals(string(R.string.volt_short) + " 4012mV", text(chart, R.id.tvVoltage));
        BitmapDrawable image = (BitmapDrawable) ((ImageView) chart.findViewById(R.id.image)).getDrawable();
        assertNotNull(image.getBitmap());
    }

    /** Rule: "come back later" shows below three chart points, in the chart notification and the popup. */
    @Test
    public void comeBackLaterBelowThreePoints() throws Exception {
        BatteryDbHelper samples = new BatteryDbHelper(TestDevice.app());
        // One stored record before launch is expected to leave the chart below three points.
        samples.insertRecord(new BatteryRecord());
        StatusActivity screen = launch();
        choose(screen, R.id.rgMode, "1");
        String later = string(R.string.come_back_later);
        assertEquals(later, text(chart(), R.id.chartMessage));
        assertEquals(later, popupMessage());
        samples.insertRecord(new BatteryRecord());
        // Switching the mode off and back on rebuilds the chart, so the second record is counted.
        choose(screen, R.id.rgMode, "0");
        choose(screen, R.id.rgMode, "1");
        assertEquals("", text(chart(), R.id.chartMessage));
        assertEquals("", popupMessage());
    }

    /** The screen stores its settings with their types when it pauses, and nothing while skipPrefSave is set. */
    @Test
    public void screenStoresSettingsOnPause() throws Exception {
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        TestDevice.grant(true, true, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        TestDevice.startRecordedService();
        ActivityController<StatusActivity> controller = Robolectric.buildActivity(StatusActivity.class,
                shadowOf(TestDevice.app()).getNextStartedActivity()).setup();
        StatusActivity screen = controller.get();
        choose(screen, R.id.rgCorner, "4");
        choose(screen, R.id.rgTextColor, "2");
        screen.findViewById(R.id.cbTempC).performClick();
        // With skipPrefSave set, the pause must store nothing, not even the changed corner and
        // temperature unit.
        BatteryMonitorActivity.skipPrefSave = true;
        controller.pause();
        assertFalse(prefs().contains("corner"));
        assertFalse(prefs().contains("tempC"));
        BatteryMonitorActivity.skipPrefSave = false;
        // Resume then pause again, now with saving on, so every setting is written with its type.
        controller.resume().pause();
        assertEquals(4, prefs().getInt("corner", 0));
        assertEquals(2, prefs().getInt("textcolor", 0));
        // The alpha index is stored as 10 even though the test never changed it.
        assertEquals(10, prefs().getInt("currenttextalphaindex", 0));
        // The click turned the temperature checkbox off, so tempC is stored false.
        assertFalse(prefs().getBoolean("tempC", true));
        assertTrue(prefs().getBoolean("indicator", false));
        assertEquals(BatteryMonitorService.fontName, prefs().getString("customfontname", null));
    }

    /** Every item of the screen's menu reaches its screen or dialog. */
    @Test
    public void menuItemsReachTheirScreens() throws Exception {
        ShadowActivity screen = shadowOf(launch());
        screen.clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.clickMenuItem(R.id.action_quit);
        assertEquals(QuitActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.clickMenuItem(R.id.action_debugger);
        assertEquals(BatteryDebugActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.clickMenuItem(R.id.action_export_uri);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, nextStarted().getAction());
        screen.clickMenuItem(R.id.action_import_uri);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextStarted().getAction());
        screen.clickMenuItem(R.id.action_export);
        // Export asks for confirmation before writing anything.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString()
                .startsWith(string(R.string.confirm_export_warning)));
        screen.clickMenuItem(R.id.action_import);
        // Import finds no file to read on a fresh device, so it only shows the not-found toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.import_file_not_found)));
    }

    private static StatusActivity launch() throws Exception {
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        TestDevice.launch();
        // The App instance holds the StatusActivity the launch opened.
        return ((App) TestDevice.app()).getStatusActivity();
    }

    private static void choose(Activity screen, int group, String tag) {
        screen.findViewById(group).findViewWithTag(tag).performClick();
        // Idle lets any work posted by the click run before the caller asserts.
        TestDevice.idle();
    }

    private static Notification ongoing() {
        NotificationManager manager = (NotificationManager) TestDevice.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification uses R.string.app_name as its id.
        return shadowOf(manager).getNotification(R.string.app_name);
    }

    private static Notification.Action firstAction() {
        return ongoing().actions[0];
    }

    private static void deliver(Notification.Action action) {
        // The action's saved intent is handed straight to the receiver, so it runs synchronously
        // in the test.
        new NotificationActionReceiver().onReceive(TestDevice.app(), shadowOf(action.actionIntent).getSavedIntent());
    }

    private static Activity openFromNotification() throws Exception {
        // Fires the tap's PendingIntent, then opens the activity it recorded.
        ongoing().contentIntent.send();
        return TestDevice.openRecordedActivity();
    }

    private static View chart() {
        // The RemoteViews are applied against a throwaway FrameLayout so their texts and image can
        // be read.
        return ongoing().contentView.apply(TestDevice.app(), new FrameLayout(TestDevice.app()));
    }

    private static String popupMessage() {
        // A new PopupActivity is built each time, so it reads the chart data as it stands now.
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
        return ((TextView) popup.findViewById(R.id.chartMessage)).getText().toString();
    }

    private static Intent nextStarted() {
        return shadowOf(TestDevice.app()).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return TestDevice.app().getString(id);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestDevice.app());
    }
}
