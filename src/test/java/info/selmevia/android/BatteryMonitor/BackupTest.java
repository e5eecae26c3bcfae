package info.selmevia.android.BatteryMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The picked document, a file in the cache folder. The provider answers openAssetFileDescriptor
     * (its length); the streams come from the resolver's registry, since closing a
     * ParcelFileDescriptor fails under Robolectric on JDK 17 without --add-opens java.base/java.io.
     */
    public static class Documents extends ContentProvider {
        File doc() { return new File(getContext().getCacheDir(), "doc"); }
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(doc(), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = TestDevice.app();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before public void setUp() throws Exception { TestDevice.reset(); }

    private static BatteryMonitorActivity settingsScreen() {
        return Robolectric.buildActivity(BatteryMonitorActivity.class).setup().get();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestDevice.idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers the picker with the document and waits for the AsyncTask's result dialog. */
    private static String pick(BatteryMonitorActivity screen, int menuItem, String action, Uri doc) throws Exception {
        shadowOf(screen).clickMenuItem(menuItem);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(doc));
        Dialog progress = ShadowDialog.getLatestDialog();
        TestDevice.await(() -> ShadowDialog.getLatestDialog() != progress);
        return message(ShadowDialog.getLatestDialog());
    }

    private void importFile(BatteryMonitorActivity screen, String xml) throws Exception {
        File file = new File(AppUtils.getAppDataPath(app), "config");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), CryptoUtil.encrypt(CryptoUtil.generateKey("batmon-mini"), xml.getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).clickMenuItem(R.id.action_import);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Quit from the menu; its OK stores the exit flag, stops the monitor and the service, exits. */
    @Test
    @SuppressWarnings("removal")
    public void quitStoresExitFlagAndStopsService() throws Exception {
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        TestDevice.launch();
        assertNotNull(BatteryMonitorService.monitorThread);
        StatusActivity screen = ((App) app).getStatusActivity();
        shadowOf(screen).clickMenuItem(R.id.action_quit);
        Activity quit = TestDevice.openRecordedActivity();
        assertTrue(quit instanceof QuitActivity);

        AtomicInteger exitStatus = new AtomicInteger(0);
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exitStatus.set(status);
                throw new SecurityException("exit");
            }
        });
        try {
            press(DialogInterface.BUTTON_POSITIVE);
        } finally {
            System.setSecurityManager(previous);
        }

        assertEquals(-1, exitStatus.get());
        assertTrue(prefs.getBoolean("exit", false));
        assertEquals(BatteryMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(BatteryMonitorService.monitorThread);
        assertTrue(quit.isFinishing());
    }

    /** The settings file exported from the menu is encrypted, and importing it restores a changed setting. */
    @Test
    public void fileExportThenImportRestoresSetting() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BatteryMonitorActivity screen = settingsScreen();
        prefs.edit().putBoolean("indicator", true).putInt("corner", 4).commit();

        shadowOf(screen).clickMenuItem(R.id.action_export);
        press(DialogInterface.BUTTON_POSITIVE);
        File config = new File(AppUtils.getAppDataPath(app), "config");
        assertTrue(config.isFile());
        assertFalse(new String(Files.readAllBytes(config.toPath()), StandardCharsets.ISO_8859_1).contains("indicator"));

        prefs.edit().putInt("corner", 2).commit();
        shadowOf(screen).clickMenuItem(R.id.action_import);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, prefs.getInt("corner", 0));
        assertTrue(BatteryMonitorActivity.skipPrefSave);
        assertEquals(app.getString(R.string.dialog_restart_desc), message(ShadowDialog.getLatestDialog()));
    }

    /** Export to and import from a picked document round trip a changed setting. */
    @Test
    public void documentExportThenImportRestoresSetting() throws Exception {
        Documents docs = Robolectric.setupContentProvider(Documents.class, "test.documents");
        Uri doc = Uri.parse("content://test.documents/batmon-config");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        resolver.registerOutputStreamSupplier(doc, () -> {
            try { return new FileOutputStream(docs.doc()); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        resolver.registerInputStreamSupplier(doc, () -> {
            try { return new FileInputStream(docs.doc()); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        BatteryMonitorActivity screen = settingsScreen();
        prefs.edit().putBoolean("indicator", true).putInt("corner", 4).commit();

        assertEquals(app.getString(R.string.file_exported),
                pick(screen, R.id.action_export_uri, Intent.ACTION_CREATE_DOCUMENT, doc));
        byte[] exported = Files.readAllBytes(docs.doc().toPath());
        assertTrue(exported.length > 0);
        assertFalse(new String(exported, StandardCharsets.ISO_8859_1).contains("indicator"));

        prefs.edit().putInt("corner", 2).commit();
        assertEquals(app.getString(R.string.file_imported),
                pick(screen, R.id.action_import_uri, Intent.ACTION_OPEN_DOCUMENT, doc));
        assertEquals(4, prefs.getInt("corner", 0));
    }

    /** About from the menu shows the version and, on a tap, the licence text. */
    @Test
    public void aboutShowsVersionAndLicence() throws Exception {
        shadowOf(settingsScreen()).clickMenuItem(R.id.action_about);
        Activity about = TestDevice.openRecordedActivity();
        assertTrue(about instanceof AboutActivity);
        String version = ((TextView) about.findViewById(R.id.tvVersionName)).getText().toString();
        assertTrue(version, version.startsWith("1.0.167"));

        about.findViewById(R.id.tvLicense).performClick();
        TestDevice.idle();
        try (InputStream in = app.getAssets().open("license.txt")) {
            String licence = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(licence.contains("open source"));
            assertEquals(licence, message(ShadowDialog.getLatestDialog()));
        }
    }

    /** Rules: a file without "indicator" is refused and changes nothing; an import turns corner 99 into 1, forces four booleans off and clears hidelist. */
    @Test
    public void importRefusesForeignFileAndMendsSpecialValues() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BatteryMonitorActivity screen = settingsScreen();
        prefs.edit().putInt("corner", 3).commit();

        importFile(screen, "<map><int name=\"corner\" value=\"5\" /></map>");
        assertEquals(app.getString(R.string.error_import), ShadowToast.getTextOfLatestToast());
        assertEquals(3, prefs.getInt("corner", 0));
        assertFalse(BatteryMonitorActivity.skipPrefSave);

        importFile(screen, "<map><boolean name=\"indicator\" value=\"true\" /><int name=\"corner\" value=\"99\" />"
                + "<boolean name=\"usestatusbar\" value=\"true\" /><boolean name=\"autohide\" value=\"true\" />"
                + "<boolean name=\"hidenotify\" value=\"true\" /><boolean name=\"bhidedaydream\" value=\"true\" />"
                + "<boolean name=\"tempC\" value=\"true\" /><string name=\"hidelist\">com.a,com.b</string>"
                + "<string name=\"customfontname\">x.ttf</string></map>");
        assertEquals(1, prefs.getInt("corner", 0));
        for (String forcedOff : new String[] {"usestatusbar", "autohide", "hidenotify", "bhidedaydream"}) {
            assertFalse(forcedOff, prefs.getBoolean(forcedOff, true));
        }
        assertTrue(prefs.getBoolean("tempC", false));
        assertEquals("", prefs.getString("hidelist", null));
        assertEquals("x.ttf", prefs.getString("customfontname", null));
    }
}
