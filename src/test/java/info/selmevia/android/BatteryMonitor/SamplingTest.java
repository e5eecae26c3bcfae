/*
 * Robolectric tests that drive battery sampling from end to end. Each test sets a sticky battery
 * broadcast through TestDevice, writes the two preferences the sampling service reads, runs the
 * CheckBatteryIntentService job by hand, and reads the rows back through BatteryDbHelper. Helpers
 * back-date rows by rewriting createDate in SQL, so the interval, pruning and cut-off rules can be
 * checked without waiting. Other tests follow the alarm, notification and settings-menu intents
 * the app records and open each target as Android would. TestDevice.reset() runs before and after
 * every test, so static state from one test does not reach the next.
 */
package info.selmevia.android.BatteryMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NATIVE graphics mode renders real bitmaps and text layouts, so the chart pixels and text line
 * widths read below are actually drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamplingTest {
    /**
     * One hour in milliseconds, used to back-date rows.
     */
    private static final long HOUR = 3600_000L;
    private Context app;
    private BatteryDbHelper db;

    /**
     * Reset comes first, before anything touches the app's statics. The helper is built on the
     * same application context, and the assertions rely on it reading the rows the service writes.
     */
    @Before public void setUp() throws Exception {
        TestDevice.reset();
        app = TestDevice.app();
        db = new BatteryDbHelper(app);
    }

    /**
     * Resetting again stops any monitor thread a launch started, so it cannot outlive the test.
     */
    @After public void tearDown() throws Exception { TestDevice.reset(); }

    /**
     * Type 0 makes the service store nothing and type 1 makes it store a sample, as
     * samplingIntervalAndMode shows. A lastCollect of 0 leaves the 300 s gate open. commit()
     * writes synchronously, so the job sees the values at once.
     */
    private void prefs(int notificationType, long lastCollect) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notifcationtypeindex", notificationType)
                .putLong("lastcollectinfotimenum", lastCollect).commit();
    }

    /** Runs the sampling job as JobScheduler would run the service of this class. */
    private static void runJob(Class<?> type) {
        // Only create() runs, with no start command, and onHandleWork is called directly, so the
        // work finishes on the test thread before the assertions run. asSubclass throws if the
        // class does not extend CheckBatteryIntentService.
        CheckBatteryIntentService service = Robolectric.buildService(type.asSubclass(CheckBatteryIntentService.class))
                .create().get();
        service.onHandleWork(new Intent(TestDevice.app(), type));
    }

    /** Stores a record, its createDate set back by the given hours; returns its id. */
    private long store(long level, long hoursAgo) {
        BatteryRecord record = new BatteryRecord();
        record.setLevel(level);
        record.setTemp(300);
        record.setVoltage(4000);
        record.setStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
        long id = db.insertRecord(record);
        SQLiteDatabase sql = db.getWritableDatabase();
        // insertRecord stamps the row with the current time, so createDate is overwritten
        // afterwards to move the row into the past.
        sql.execSQL("UPDATE battery SET createDate = ? WHERE idpk = ?", new Object[] {ago(hoursAgo * HOUR), id});
        sql.close();
        return id;
    }

    /**
     * Gives the local time that many milliseconds ago. Its fixed-width fields make the strings
     * sort in the same order as the times.
     */
    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
    }

    /**
     * Keeps the order the records come in, so assertions on the result also check the order the
     * query returns.
     */
    private static List<Long> levels(List<BatteryRecord> records) {
        List<Long> levels = new ArrayList<>();
        for (BatteryRecord record : records) {
            levels.add(record.getLevel());
        }
        return levels;
    }

    /** In notification mode the sampling service stores the sticky battery reading. */
    @Test
    public void samplingStoresReadingInNotificationMode() {
        // A temperature of 314 is in tenths of a degree, so 31.4 °C.
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        prefs(1, 0);
        runJob(CheckBatteryIntentService.class);

        List<BatteryRecord> records = db.getAllRecords();
        assertEquals(1, records.size());
        BatteryRecord row = records.get(0);
        assertEquals(76, row.getLevel());
        assertEquals(314, row.getTemp());
        assertEquals(4012, row.getVoltage());
        assertEquals(BatteryManager.BATTERY_STATUS_DISCHARGING, row.getStatus());
        long last = PreferenceManager.getDefaultSharedPreferences(app).getLong("lastcollectinfotimenum", 0);
        // The service must have set the last-collect time to about now, within one minute.
        assertTrue(Math.abs(System.currentTimeMillis() - last) < 60_000);
    }

    /** The hourly alarm is a broadcast to CheckBatteryReceiver, whose work stores a sample. */
    @Test
    public void alarmBroadcastLeadsToStoredSample() throws Exception {
        TestDevice.battery(64, 298, 3950, BatteryManager.BATTERY_STATUS_DISCHARGING);
        prefs(1, 0);
        TestDevice.launch();

        // Looks for the alarm whose PendingIntent targets CheckBatteryReceiver. If several match,
        // the loop keeps the last one.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PendingIntent operation = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (saved != null && CheckBatteryReceiver.class.getName().equals(saved.getComponent().getClassName())) {
                operation = alarm.operation;
            }
        }
        assertNotNull("no alarm for CheckBatteryReceiver", operation);
        assertTrue(shadowOf(operation).isBroadcastIntent());
        // Launching alone must not store a sample; the row appears only after the broadcast's work
        // runs.
        assertEquals(0, db.getAllRecords().size());

        Intent delivered = shadowOf(operation).getSavedIntent();
        // The receiver is built by reflection from the delivered intent, as the system would, so
        // it needs a public no-argument constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(delivered.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, delivered);

        JobInfo job = null;
        // The receiver must have enqueued a JobScheduler job for CheckBatteryIntentService.
        // Running that job stores exactly one row, at level 64.
        for (JobInfo pending : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (CheckBatteryIntentService.class.getName().equals(pending.getService().getClassName())) {
                job = pending;
            }
        }
        assertNotNull("no sampling job enqueued", job);
        runJob(Class.forName(job.getService().getClassName()));
        assertEquals(List.of(64L), levels(db.getAllRecords()));
    }

    /** The popup opened from the chart notification shows readings, history and the three lines. */
    @Test
    public void popupShowsReadingsHistoryAndChart() throws Exception {
        // Three rows, 3, 2 and 1 hours old, with levels 80, 79 and 78. The history list below must
        // show them newest first.
        store(80, 3);
        store(79, 2);
        store(78, 1);
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        prefs(1, 0);
        // Set before the launch, so the notification the launch posts carries a content intent
        // that opens PopupActivity.
        BatteryMonitorService.isPopupMode = true;
        TestDevice.launch();

        Intent open = null;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Intent saved = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
            if (saved != null && PopupActivity.class.getName().equals(saved.getComponent().getClassName())) {
                open = saved;
            }
        }
        assertNotNull("no notification opens the popup", open);
        Activity popup = Robolectric.buildActivity(PopupActivity.class, open).setup().get();

        assertEquals("76", ((TextView) popup.findViewById(R.id.tvBatteryLevel)).getText().toString());
        // The stored 314 tenths shows as 31.4.
        assertEquals("Temp: 31.4" + BatteryMonitorService.degreeSymbol + "C",
                ((TextView) popup.findViewById(R.id.tvTemp)).getText().toString());
        assertEquals("Volt: 4012mV", ((TextView) popup.findViewById(R.id.tvVoltage)).getText().toString());
        // Remaining charge is 0.76 times batteryCapacityMah, rounded by %.0f. For a capacity of
        // 4000 mAh that would read "Bat: 3040mAh".
        assertEquals("Bat: " + String.format("%.0f", 0.76f * BatteryMonitorService.batteryCapacityMah) + "mAh", ((TextView) popup.findViewById(R.id.tvRemain)).getText().toString());

        ListView history = popup.findViewById(R.id.lvHistory);
        assertEquals(3, history.getAdapter().getCount());
        String[] expected = {"78%", "79%", "80%"};
        for (int i = 0; i < 3; i++) {
            TextView value = history.getAdapter().getView(i, null, history).findViewById(R.id.tvValue);
            assertEquals(expected[i], value.getText().toString());
        }

        // An empty chart message is taken to mean the chart was drawn.
        assertEquals("", ((TextView) popup.findViewById(R.id.chartMessage)).getText().toString());
        Bitmap chart = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.image)).getDrawable()).getBitmap();
        Set<Integer> colours = new HashSet<>();
        // Collects every pixel colour of the chart. Each line must leave at least one pixel of its
        // exact colour, so edge blending alone does not satisfy the checks.
        for (int x = 0; x < chart.getWidth(); x++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                colours.add(chart.getPixel(x, y));
            }
        }
        assertTrue("level line", colours.contains(0xFF339E28));
        assertTrue("temperature line", colours.contains(0xFFFF4433));
        assertTrue("voltage line", colours.contains(0xFF2196F3));
    }

    /** The records screen, opened from the settings menu, lists each stored sample. */
    @Test
    public void recordsScreenListsStoredSamples() throws Exception {
        // Two back-dated rows. The broadcast level of 54 matches the newer one.
        store(55, 2);
        store(54, 1);
        TestDevice.battery(54, 300, 4000, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // With every grant in place, StartActivity starts the service, and the next recorded
        // activity is the settings screen whose menu opens the records screen.
        TestDevice.grant(true, true, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        TestDevice.startRecordedService();
        Activity settings = TestDevice.openRecordedActivity();
        shadowOf(settings).clickMenuItem(R.id.action_debugger);
        Activity records = TestDevice.openRecordedActivity();
        assertTrue(records instanceof BatteryDebugActivity);

        ListView list = records.findViewById(R.id.lvBattery);
        assertEquals(2, list.getAdapter().getCount());
        List<BatteryRecord> stored = db.getAllRecords();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each list row is compared with the row at the same index in getAllRecords, so both
            // must use the same order.
            assertEquals("" + stored.get(i).getLevel(), ((TextView) row.findViewById(R.id.tvLevel)).getText().toString());
            assertEquals("4000", ((TextView) row.findViewById(R.id.tvVoltage)).getText().toString());
            assertEquals("300", ((TextView) row.findViewById(R.id.tvTemp)).getText().toString());
            assertEquals(stored.get(i).getCreateDate(), ((TextView) row.findViewById(R.id.tvCreateDate)).getText().toString());
        }
        // getChildAt(0) is the first row actually laid out, which exists only because setup() ran
        // a layout pass.
        ViewGroup shown = (ViewGroup) list.getChildAt(0); // at the default width no two values touch
        for (int c = 0; c + 1 < shown.getChildCount(); c++) {
            TextView cell = (TextView) shown.getChildAt(c);
            TextView next = (TextView) shown.getChildAt(c + 1);
            // end becomes the right edge of the cell's widest text line, counted from the cell's
            // left edge plus its padding.
            float end = cell.getLeft() + cell.getPaddingLeft();
            for (int line = 0; line < cell.getLineCount(); line++) {
                end = Math.max(end, cell.getLeft() + cell.getPaddingLeft() + cell.getLayout().getLineRight(line));
            }
            // The next cell's text must start at least 2 px past that edge.
            assertTrue(cell.getText() + " before " + next.getText(), next.getLeft() + next.getPaddingLeft() - end >= 2);
            // The first four cells (c below 4) must fit on one line; later cells may wrap.
            assertTrue(cell.getText() + " on one line", c >= 4 || cell.getLineCount() == 1);
        }
    }

    /** Rule: overlay mode stores nothing; no second sample within 300 s of the last one, one again after. */
    @Test
    public void samplingIntervalAndMode() {
        TestDevice.battery(50, 300, 3900, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Type 0 with the gate open still stores nothing.
        prefs(0, 0);
        runJob(CheckBatteryIntentService.class);
        assertEquals(0, db.getAllRecords().size());

        prefs(1, 0);
        runJob(CheckBatteryIntentService.class);
        // The first run set the last-collect time to now, so this immediate second run is skipped.
        runJob(CheckBatteryIntentService.class);
        assertEquals(1, db.getAllRecords().size());

        // 290 s is inside the 300 s window, so this run is skipped; 310 s below is outside it, so
        // that run stores a sample.
        prefs(1, System.currentTimeMillis() - 290_000);
        runJob(CheckBatteryIntentService.class);
        assertEquals(1, db.getAllRecords().size());

        prefs(1, System.currentTimeMillis() - 310_000);
        runJob(CheckBatteryIntentService.class);
        assertEquals(2, db.getAllRecords().size());
    }

    /** Rule: records older than three days are pruned only once there are more than 100 rows. */
    @Test
    public void pruningAboveHundredRows() {
        // 98 filler rows are added, then all back-dated to 96 hours, before the fresh row of level
        // 20 is stored. That makes 99 rows.
        for (int i = 0; i < 98; i++) {
            db.insertRecord(new BatteryRecord(0, 10, 300, 3900, 3, "", "", "", "", "", "", "", ""));
        }
        SQLiteDatabase sql = db.getWritableDatabase();
        // With no WHERE clause this back-dates every row present, which is why it runs before
        // store(20, 0).
        sql.execSQL("UPDATE battery SET createDate = ?", new Object[] {ago(96 * HOUR)});
        sql.close();
        store(20, 0);
        TestDevice.battery(40, 300, 3900, BatteryManager.BATTERY_STATUS_DISCHARGING);

        prefs(1, 0);
        // The sample makes exactly 100 rows, which is not more than 100, so nothing is pruned.
        runJob(CheckBatteryIntentService.class);
        assertEquals(100, db.getAllRecords().size());

        prefs(1, System.currentTimeMillis() - 310_000);
        // This sample makes 101 rows. All 98 rows dated four days back then go, leaving the rows
        // of level 20, 40 and 40. So the count is checked after the insert.
        runJob(CheckBatteryIntentService.class);
        assertEquals(List.of(20L, 40L, 40L), levels(db.getAllRecords()));
    }

    /** Rule: getRecentRecords keeps the last 12 hours, newest first; deleteOlderThanThreeDays removes only older rows. */
    @Test
    public void twelveHourAndThreeDayCutOffs() {
        // Rows at 74, 70, 14, 10 and 0 hours. The 12-hour window takes only the 10-hour and 0-hour
        // rows, and the 72-hour cut-off removes only the 74-hour row.
        store(1, 74);
        store(2, 70);
        store(3, 14);
        store(4, 10);
        store(5, 0);

        assertEquals(List.of(5L, 4L), levels(db.getRecentRecords(10)));
        // The return value is the number of rows deleted, here one.
        assertEquals(1, db.deleteOlderThanThreeDays(app));
        assertEquals(List.of(2L, 3L, 4L, 5L), levels(db.getAllRecords()));
    }
}
