/*
 * Robolectric tests for the consent dialog, the age gate, NLService's snoozing of system
 * notifications and AdHelper's install-age rules. Each test starts and ends with TestDevice.reset,
 * and tearDown also puts back the JVM default locale that launchIn changes. The helpers reach into
 * static state that several classes share: the GdprConsent flags,
 * BatteryMonitorService.ageCheckTimestamp and the default SharedPreferences. Dialogs are found
 * through ShadowDialog's list of shown dialogs and matched by button text. The notification
 * manager of a bound NLService is swapped for a Proxy that only records snooze calls.
 */
package info.selmevia.android.BatteryMonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.INotificationManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * Matched through findViewsWithText against every showing dialog, so if the dialog's button
     * label changes, consentButton returns null and the EEA tests fail at their first assertion.
     */
    private static final String PERSONAL = "Yes, show personalised ads";
    /**
     * Read when the test instance is built, before any test calls Locale.setDefault, so tearDown
     * can restore the default for the tests that run after this one.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Resetting both before and after each test keeps shared statics and device state from
        // leaking between tests, whatever order JUnit runs them in.
        TestDevice.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Put back before reset so nothing reset does runs under a locale a test chose.
        Locale.setDefault(locale);
        TestDevice.reset();
    }

    /** An EEA device gets the consent dialog on the settings screen; the answer reaches the flags. */
    @Test
    public void eeaDeviceAnswersConsentDialog() throws Exception {
        // German locale with an empty SIM country (launchIn also empties the network country) is
        // the setup this test expects to lead to the consent dialog.
        launchIn(Locale.GERMANY, "");

        Button personal = consentButton(PERSONAL);
        assertNotNull("consent dialog shown", personal);
        personal.performClick();
        // Lets work posted by the click run before the flags and the preference are read.
        TestDevice.idle();

        assertTrue(GdprConsent.gdprDialogShown);
        assertTrue(GdprConsent.personalAdsConsent);
        assertFalse(GdprConsent.consentPending);
        // The default is true, so this passes only when the key is actually stored as false.
        assertFalse(prefs().getBoolean("boutsideeea", true));
        // consentButton searches only dialogs that are still showing, so null here means the
        // answered dialog was dismissed.
        assertNull("dialog answered", consentButton(PERSONAL));
    }

    /** Rule: onConsentResult's four answers, requesting or not (store page, or the dialog again after a click). */
    @Test
    public void consentResultAnswers() throws Exception {
        BatteryMonitorActivity activity = Robolectric.buildActivity(BatteryMonitorActivity.class).setup().get();
        TestDevice.idle();
        // The timestamp is set to 0 before any answer, so every consent case below runs with the
        // same stored age value.
        BatteryMonitorService.ageCheckTimestamp = 0;
        // Each of the four answers is checked once with requesting true and once with false.
        for (boolean requesting : new boolean[]{true, false}) {
            // Expected values: personal, pending, outside, callback. For example
            // AUTOMATIC_PERSONAL_CONSENT must leave personal true, pending false, outside-EEA true
            // and run the 'P' callback; it is the only answer here that stores outside as true.
            answer(activity, GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, requesting, true, true, false, true, "P");
            answer(activity, GDPRConsent.PERSONAL_CONSENT, requesting, true, true, false, false, "P");
            answer(activity, GDPRConsent.NON_PERSONAL_CONSENT_ONLY, requesting, true, false, false, false, "N");
            // Counted just before NO_CONSENT so the change in the number of shown dialogs can be
            // credited to that answer alone.
            int dialogs = ShadowDialog.getShownDialogs().size();
            answer(activity, GDPRConsent.NO_CONSENT, requesting, true, false, true, false, "N");
            Intent store = shadowOf(activity).getNextStartedActivity();
            if (requesting) {
                assertEquals("store page", Intent.ACTION_VIEW, store.getAction());
                // The data string must end in details?id= followed by a package whose name ends in
                // .BatteryMonitorPro.
                assertTrue(store.getDataString(), store.getDataString().matches(".*details\\?id=.*\\.BatteryMonitorPro"));
                // On the requesting path the store page replaces the dialog, so the count must not
                // rise.
                assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            } else {
                assertNull(store);
                assertEquals("dialog shown again", dialogs + 1, ShadowDialog.getShownDialogs().size());
                assertNotNull(consentButton(PERSONAL));
            }
        }
        int dialogs = ShadowDialog.getShownDialogs().size();
        // With click false, NO_CONSENT still sets the flags and runs 'N' but must not bring the
        // dialog back.
        answer(activity, GDPRConsent.NO_CONSENT, false, false, false, true, false, "N");
        assertEquals("no click, no dialog", dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** Outside the EEA the launch opens the age gate; a valid birth date is saved and the banner task runs. */
    @Test
    public void ageGateSavesBirthDate() throws Exception {
        // US locale with SIM country "us" is the setup expected to skip the EEA dialog and open
        // the age gate as a BottomSheetDialog.
        launchIn(Locale.US, "us");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("age gate shown", sheet instanceof BottomSheetDialog && sheet.isShowing());

        // Month, day, year: 06/09/2012.
        enter(sheet, "06", "09", "2012");
        sheet.findViewById(R.id.btnAgeOk).performClick();
        TestDevice.idle();

        // GregorianCalendar months count from zero, so Calendar.JUNE matches the typed "06". It
        // uses the default time zone at midnight, which is the value the gate must have stored.
        long birth = new GregorianCalendar(2012, Calendar.JUNE, 9).getTimeInMillis();
        assertEquals(birth, prefs().getLong("agecheckbirthdatetimestampnum", -1));
        assertEquals(birth, BatteryMonitorService.ageCheckTimestamp);
        assertTrue(prefs().getBoolean("boutsideeea", false));
        assertFalse(sheet.isShowing());
        RelativeLayout banner = ((App) TestDevice.app()).getStatusActivity().findViewById(R.id.adLayout);
        // The MaxAdView as adLayout's last child shows that the task handed to the age gate
        // actually ran.
        assertTrue("banner task ran", banner.getChildAt(banner.getChildCount() - 1) instanceof MaxAdView);
        // A 2012 birth date is under the minimum age, so personal-ads consent must stay false even
        // though the date was accepted.
        assertFalse("under the minimum age", GdprConsent.personalAdsConsent);
    }

    /** Rule: the age gate's date rules, error texts and two-digit years on the Done action. */
    @Test
    public void ageGateDateRules() throws Exception {
        // A one-element array so the lambda can write the flag.
        boolean[] ran = {false};
        Dialog sheet = ageGate(() -> ran[0] = true, true);
        Context c = sheet.getContext();
        String real = c.getString(R.string.please_enter_your_real_birthday);
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Each row is month, day, year, then the expected error. The current year, a future year
        // and last year all get the real-birthday error. February 30 is rejected as invalid, a
        // three-digit year gets year_error, and an empty day gets the valid-date error.
        String[][] cases = {
                {"01", "01", "" + year, real},
                {"01", "01", "" + (year + 5), real},
                {"01", "01", "" + (year - 1), real},
                {"02", "30", "1990", real},
                {"05", "17", "199", c.getString(R.string.year_error)},
                {"05", "", "1990", c.getString(R.string.please_enter_valid_date)},
        };
        for (String[] date : cases) {
            enter(sheet, date[0], date[1], date[2]);
            sheet.findViewById(R.id.btnAgeOk).performClick();
            // The failure message is the typed date joined with slashes, so it shows which row
            // failed.
            assertEquals(String.join("/", date), date[3], error(sheet));
        }
        assertFalse(ran[0]);
        // No rejected date may write the timestamp; it keeps the Long.MAX_VALUE that the earlier
        // steps left in place.
        assertEquals(Long.MAX_VALUE, BatteryMonitorService.ageCheckTimestamp);
        assertTrue(sheet.isShowing());

        // The Done action on txtYear completes short input: "85" becomes 1985 and "7" with empty
        // fields becomes 01/01/2007, both with no error. "20" is left as typed and year_error is
        // shown.
        assertEquals("05/17/1985 null", done(sheet, "05", "17", "85"));
        assertEquals("01/01/2007 null", done(sheet, "", "", "7"));
        assertEquals("05/17/20 " + c.getString(R.string.year_error), done(sheet, "05", "17", "20"));
    }

    /** NLService snoozes the system's "displaying over other apps" notification for an hour. */
    @Test
    public void listenerSnoozesOverlayNotification() throws Exception {
        List<String> snoozed = new ArrayList<>();
        // snoozed collects "key=duration" strings written by the fake notification manager.
        ServiceController<NLService> listener = boundListener(snoozed);
        // Posted by package "android" on a channel whose id begins with the window-manager
        // alert-window name.
        StatusBarNotification overlay = posted("android", "com.android.server.wm.AlertWindowNotification - x", null);
        listener.get().onNotificationPosted(overlay);
        // 3600000 ms is 60 × 60 × 1000, one hour.
        assertEquals(List.of(overlay.getKey() + "=3600000"), snoozed);
        // Unbind before destroy, the order the system tears down a bound listener.
        listener.unbind().destroy();
    }

    /** Rule: FOREGROUND_SERVICE is snoozed only with foreground apps; other packages never. */
    @Test
    public void listenerSnoozeRules() throws Exception {
        List<String> snoozed = new ArrayList<>();
        ServiceController<NLService> listener = boundListener(snoozed);
        // Only this post may be snoozed. The one with an empty foreground-apps array and the one
        // from another package must not be.
        StatusBarNotification running = posted("android", "FOREGROUND_SERVICE", new String[]{"com.some.app"});
        listener.get().onNotificationPosted(running);
        listener.get().onNotificationPosted(posted("android", "FOREGROUND_SERVICE", new String[0]));
        listener.get().onNotificationPosted(posted("com.other", "com.android.server.wm.AlertWindowNotification - x", null));
        assertEquals(List.of(running.getKey() + "=3600000"), snoozed);
        listener.unbind().destroy();
    }

    /** Rule: AdHelper's 90-day rule (shouldHideAds) and 30-day rule (pauseAdIfNeeded). */
    @Test
    public void adHelperInstallAgeRules() throws Exception {
        Context app = TestDevice.app();
        // Only the intent tagged by putNotifyModeTop hides ads. An untagged intent and an empty
        // notify_mode extra do not.
        Intent tagged = AdHelper.putNotifyModeTop(new Intent());
        // At 10 days the install is inside both windows, so the tagged intent hides ads and pauses
        // the banner.
        installedDaysAgo(10);
        assertTrue(AdHelper.shouldHideAds(app, tagged));
        assertFalse(AdHelper.shouldHideAds(app, new Intent()));
        assertFalse(AdHelper.shouldHideAds(app, new Intent().putExtra("notify_mode", "")));
        assertTrue(pauseAd(tagged));
        assertFalse(pauseAd(new Intent()));
        // At 40 days it is still inside the 90-day window but past the 30-day one, so ads stay
        // hidden while the pause no longer happens.
        installedDaysAgo(40);
        assertTrue(AdHelper.shouldHideAds(app, tagged));
        assertFalse(pauseAd(tagged));
        // At 100 days it is past 90, so even the tagged intent shows ads.
        installedDaysAgo(100);
        assertFalse(AdHelper.shouldHideAds(app, tagged));
    }

    /** Launches the app with this locale and SIM country, and no network country. */
    private static void launchIn(Locale locale, String simCountry) throws Exception {
        // Changes the JVM-wide default; the tearDown call puts the saved one back.
        Locale.setDefault(locale);
        var telephony = shadowOf(TestDevice.app().getSystemService(TelephonyManager.class));
        // An empty network country leaves the SIM country and the locale as the only country
        // signals the test varies.
        telephony.setNetworkCountryIso("");
        telephony.setSimCountryIso(simCountry);
        // The same readings Launch uses: level 76, 314, 4012 mV, discharging.
        TestDevice.battery(76, 314, 4012, BatteryManager.BATTERY_STATUS_DISCHARGING);
        TestDevice.launch();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestDevice.app());
    }

    private static GDPRConsentState state(GDPRConsent consent) throws Exception {
        // The constructor is reached by reflection and setAccessible, so the test can build a
        // state even when the constructor is not public.
        Constructor<GDPRConsentState> make = GDPRConsentState.class.getDeclaredConstructor(GDPRConsent.class, GDPRLocation.class);
        make.setAccessible(true);
        // Every state is built with IN_EAA_OR_UNKNOWN, so only the consent value differs between
        // cases.
        return make.newInstance(consent, GDPRLocation.IN_EAA_OR_UNKNOWN);
    }

    private static void answer(BatteryMonitorActivity activity, GDPRConsent consent, boolean requesting, boolean click,
                               boolean personal, boolean pending, boolean outside, String callback) throws Exception {
        // Each flag is set to the opposite of its expected value before the call, so a passing
        // assertion proves onConsentResult wrote it rather than the flag keeping an old value.
        GdprConsent.gdprDialogShown = false;
        GdprConsent.personalAdsConsent = !personal;
        GdprConsent.consentPending = !pending;
        // commit writes at once, so the preference is in place before onConsentResult reads or
        // overwrites it.
        prefs().edit().putBoolean("boutsideeea", !outside).commit();
        StringBuilder ran = new StringBuilder();
        // The two callbacks append 'P' or 'N', so the string shows which one ran and how often. An
        // empty string means neither ran.
        GdprConsent.onConsentResult(state(consent), requesting, activity, GdprConsent.createSetup("x"), activity,
                () -> ran.append('P'), () -> ran.append('N'), click, false);
        // Everything is compared as one string such as "true true false true P", so a failure
        // shows all five values at once. The default !outside makes a missing key fail.
        assertEquals(consent + " requesting " + requesting, "true " + personal + " " + pending + " " + outside + " " + callback,
                GdprConsent.gdprDialogShown + " " + GdprConsent.personalAdsConsent + " " + GdprConsent.consentPending
                        + " " + prefs().getBoolean("boutsideeea", !outside) + " " + ran);
    }

    /** The button with this text in a shown dialog, or null. */
    private static Button consentButton(String text) {
        // Searches every dialog that is still showing and returns the first match. The cast
        // assumes the view carrying the text is a Button.
        ArrayList<View> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            }
        }
        return found.isEmpty() ? null : (Button) found.get(0);
    }

    private static Dialog ageGate(Runnable task, boolean isOutsideEea) {
        // AboutActivity serves only as the host activity for the sheet. The gate is taken to be
        // the latest dialog shown.
        AgeGate.showAgeGate(Robolectric.buildActivity(AboutActivity.class).setup().get(), task, isOutsideEea);
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog sheet, String month, String day, String year) {
        ((TextView) sheet.findViewById(R.id.txtMonth)).setText(month);
        ((TextView) sheet.findViewById(R.id.txtDay)).setText(day);
        ((TextView) sheet.findViewById(R.id.txtYear)).setText(year);
    }

    /** The fields after the Done action on txtYear, and the shown error. */
    private static String done(Dialog sheet, String month, String day, String year) {
        enter(sheet, month, day, year);
        ((TextView) sheet.findViewById(R.id.txtYear)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        return text(sheet, R.id.txtMonth) + "/" + text(sheet, R.id.txtDay) + "/" + text(sheet, R.id.txtYear) + " " + error(sheet);
    }

    private static String text(Dialog sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    /** The shown error text, or null when hidden. */
    private static String error(Dialog sheet) {
        TextView error = sheet.findViewById(R.id.tvErrorMessage);
        // A hidden error view gives null, which done prints as the word "null".
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** NLService bound as the system binds it; its notification manager records snoozes. */
    private static ServiceController<NLService> boundListener(List<String> snoozed) {
        // create followed by bind, without startCommand, matches how the system brings up a
        // notification listener.
        ServiceController<NLService> listener = Robolectric.buildService(NLService.class).create().bind();
        // mNoMan is replaced with a Proxy that returns null for every call. Only
        // snoozeNotificationUntilFromListener is recorded, as args[1] (the key) and args[2] (the
        // duration).
        ReflectionHelpers.setField(listener.get(), "mNoMan", Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                new Class<?>[]{INotificationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("snoozeNotificationUntilFromListener")) {
                        snoozed.add(args[1] + "=" + args[2]);
                    }
                    return null;
                }));
        return listener;
    }

    /**
     * Gives each posted notification its own id, so their keys differ and the snooze list can tell
     * them apart.
     */
    private static int posts = 0;

    private static StatusBarNotification posted(String pkg, String channel, String[] foregroundApps) {
        // The channel argument becomes the notification's channel id, which is what the listener
        // is tested on.
        Notification notification = new Notification.Builder(TestDevice.app(), channel).build();
        if (foregroundApps != null) {
            // Passing null leaves the extra out; passing an empty array sets it with no apps.
            notification.extras.putStringArray("android.foregroundApps", foregroundApps);
        }
        // The arguments are package, op package, id, no tag, uid, pid 0, the notification, the
        // user, no override group key, and the post time.
        return new StatusBarNotification(pkg, pkg, ++posts, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private static void installedDaysAgo(int days) {
        Context app = TestDevice.app();
        // 24L makes the product long: 100 days is 8,640,000,000 ms, which would overflow int's
        // 2,147,483,647 if the days were multiplied as ints.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    /** Whether pauseAdIfNeeded destroyed the ad view and hid the banner. */
    private static boolean pauseAd(Intent intent) {
        // A one-element array so the anonymous subclass can record the call.
        boolean[] destroyed = {false};
        RelativeLayout banner = new RelativeLayout(TestDevice.app());
        // The AdView subclass only records destroy, so the test can see whether pauseAdIfNeeded
        // called it.
        AdHelper.pauseAdIfNeeded(TestDevice.app(), intent, new AdView(TestDevice.app(), null) {
            @Override
            public void destroy() {
                destroyed[0] = true;
            }
        }, banner);
        // Destroying the view and hiding the banner must happen together, never one without the
        // other.
        assertEquals(destroyed[0], banner.getVisibility() == View.GONE);
        return destroyed[0];
    }
}
