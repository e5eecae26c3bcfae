/*
 * Base activity that runs a GDPR consent check through the GDPR dialog library and, once consent
 * allows it, loads an AppLovin banner into a RelativeLayout given by its resource id. Subclasses
 * call startConsentCheck, which stores the follow-up runnables and flags in fields. The library
 * then calls back either onConsentNeedsToBeRequested, which shows the dialog, or
 * onConsentInfoUpdate, which forwards those fields to GdprConsent.onConsentResult. showAdsInLayout
 * reads static consent and region flags shared through GdprConsent and BatteryMonitorService,
 * applies age and consent privacy settings, and picks either a MAX banner or a plain AppLovin
 * banner. The ad views are kept in fields so the lifecycle overrides can pause, resume and destroy
 * them, and the menu overrides record which menu items exist and route the consent and debugger
 * items.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

public class GDPRAppCompatActivity extends AppCompatActivity implements GDPR.IGDPRCallback {

    /**
     * Together with afterConsentTask, fallbackTask and returnToCaller, holds the arguments of the
     * latest startConsentCheck call until the library reports back through onConsentInfoUpdate.
     */
    private boolean consentNeeded = true;
    private Runnable afterConsentTask;
    /**
     * Null until startConsentCheck builds it; both library callbacks pass it on, so they rely on
     * startConsentCheck having run first.
     */
    private GDPRSetup gdprSetup;
    /**
     * Each ad view field stays null until the matching SDK initialization callback builds it,
     * which is why the pause, resume and destroy helpers null-check both.
     */
    private MaxAdView maxAdView;
    private AppLovinAdView appLovinAdView;
    private Runnable fallbackTask;
    private boolean returnToCaller = false;
    /**
     * Both menu flags are set to true by detectMenuItems when the inflated menu contains the item
     * and are never reset here; onOptionsItemSelected only dispatches item ids when at least one
     * is true.
     */
    private boolean debugMenuVisible = false;
    private boolean consentMenuVisible = false;

    // ************************************ AD LOADING ************************************ //
    private void loadAppLovinBanner(Context context, RelativeLayout rvAdLayout) {

        // SDK initialization is asynchronous, so the finishing check is repeated inside the
        // callback because the activity may close before it runs.
        if (isFinishing()) return;

        AdsInitializer.setTestDeviceIds(context);
        // This banner path is only taken from showAdsInLayout inside the EEA without
        // personalized-ads consent, and consent is reported as false both before initialization
        // and again in the callback.
        AppLovinPrivacySettings.setHasUserConsent(false, context);
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                AdsInitializer.setTestDeviceIds(context);

                // AppLovin SDK is initialized, start loading ads
                AdsInitializer.initialized = true;
                // The country code stored from the SDK configuration is what getMinimumAge reads
                // on later showAdsInLayout calls to choose between 16 and 18.
                AdsInitializer.storeCountryCode(configuration);

                if (isFinishing()) {
                    return;
                }

                AdsInitializer.muteAudio(context);
                AppLovinPrivacySettings.setHasUserConsent(false, context);
                AppLovinAdSize appLovinAdSize = AppLovinAdSize.BANNER;
                // The view is created on this activity rather than on the passed context, and it
                // gets a generated id before it is added to the layout.
                appLovinAdView = new AppLovinAdView(appLovinAdSize, GDPRAppCompatActivity.this);
                appLovinAdView.setAdLoadListener(new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd appLovinAd) {
                        // A received ad hides the placeholder text view tvAdText; a failed load
                        // leaves it showing.
                        hideAdText();
                    }

                    @Override
                    public void failedToReceiveAd(int errorCode) {

                    }
                });
                appLovinAdView.setId(ViewCompat.generateViewId());
                appLovinAdView.loadNextAd();
                // The view is added after loadNextAd is requested, so the layout holds it while
                // the ad loads.
                rvAdLayout.addView(appLovinAdView);
            }
        });
    }

    private void loadMaxBanner(Context context, RelativeLayout rvAdLayout, boolean large) {

        // Selects MAX as the mediation provider and sets do-not-sell before initializeSdk starts;
        // both settings are applied again in the callback.
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinPrivacySettings.setDoNotSell(true, context);
        AdsInitializer.setTestDeviceIds(context);

        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // AppLovin SDK is initialized, start loading ads
                AdsInitializer.initialized = true;
                AdsInitializer.storeCountryCode(configuration);

                // The callback can arrive after the activity has finished, in which case no view
                // is built.
                if (isFinishing()) {
                    return;
                }
                AdsInitializer.muteAudio(context);
                AppLovinPrivacySettings.setDoNotSell(true, context);
                AdsInitializer.setTestDeviceIds(context);

                // large asks for a 300x250 dp medium rectangle; otherwise a full-width banner 50
                // dp high is built. Sizes are converted to pixels, e.g. 50 dp at a density of 2.0
                // gives 100 px.
                if (large) {
                    maxAdView = new MaxAdView("YOUR_MAX_MREC_AD_UNIT_ID", context);
                    int width = AppLovinSdkUtils.dpToPx(context, 300);
                    int height = AppLovinSdkUtils.dpToPx(context, 250);
                    maxAdView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                } else {
                    maxAdView = new MaxAdView("YOUR_MAX_BANNER_AD_UNIT_ID", context);
                    int height = AppLovinSdkUtils.dpToPx(context, 50);
                    maxAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    
                    // The adaptive_banner extra is only set when AppUtils.isPieOrLater reports
                    // true.
                    if (AppUtils.isPieOrLater()) {
                        maxAdView.setExtraParameter("adaptive_banner", "true");
                    }
                }

                // Alpha 00 makes the banner background fully transparent.
                maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));
                maxAdView.setListener(new MaxAdViewAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                        // For MAX, the placeholder text is hidden when an ad is displayed, not
                        // when it loads; the other listener callbacks do nothing.
                        hideAdText();
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    }

                    @Override
                    public void onAdExpanded(MaxAd ad) {
                    }

                    @Override
                    public void onAdCollapsed(MaxAd ad) {
                    }
                });
                // loadAd is requested before the view is attached to the layout.
                maxAdView.loadAd();
                rvAdLayout.addView(maxAdView);
            }
        });
    }

    // ************************************ AGE RESTRICTION ************************************ //
    private void setAgeRestriction(Context context, int minimumAge) {
        // When AgeGate says the user is not older than minimumAge, the SDK is told the user is
        // age-restricted and the shared personalAdsConsent flag is cleared. The consent setting
        // and banner choice later in the same showAdsInLayout call then treat the user as not
        // consenting.
        if (AgeGate.isOlderThanYears(minimumAge)) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
        } else {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
            GdprConsent.personalAdsConsent = false;
        }
    }

    private int getMinimumAge() {
        // Defaults to 18, and only a stored country code of exactly US or CA lowers it to 16; an
        // empty or null code keeps 18, e.g. US gives 16 and DE gives 18.
        int minimumAge = 18;

        try {
            if (!TextUtils.isEmpty(AdsInitializer.countryCode)) {
                if (AdsInitializer.countryCode.equals("US") || AdsInitializer.countryCode.equals("CA")) {
                    minimumAge = 16;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minimumAge;
    }

    // ************************************ HIDE/SHOW AD ************************************ //
    public void hideAdLayout(int bottomAdLayoutXmlId) {
        // Portrait, or landscape without a network connection, uses GONE so the layout takes no
        // space; landscape with a connection uses INVISIBLE so the layout still reserves its
        // space. Any exception, such as the id not being a RelativeLayout, is only printed.
        try {
            RelativeLayout rvAdLayout = findViewById(bottomAdLayoutXmlId);
            if (rvAdLayout != null) {
                if (AppUtils.isPortrait(this)) {
                    rvAdLayout.setVisibility(View.GONE);
                } else {
                    if (AppUtils.isNetworkConnected(this)) {
                        rvAdLayout.setVisibility(View.INVISIBLE);
                    } else {
                        rvAdLayout.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideAdText() {

        try {
            // A missing tvAdText in the current layout is skipped.
            TextView tvAdText = findViewById(R.id.tvAdText);
            if (tvAdText != null) {
                tvAdText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void destroyAds() {
    
        try {
            // Auto refresh is stopped on the MAX view before it is destroyed; any exception from
            // either view is swallowed, so teardown does not crash onDestroy.
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
                maxAdView.destroy();
            }
    
            if (appLovinAdView != null) {
                appLovinAdView.destroy();
            }
        } catch (Exception e) {
            // failures from the ad views are ignored
        }
    }

    private void pauseAds() {
    
        try {
            if (maxAdView != null) {
                // MAX views are paused by stopping auto refresh, and resumeAds restarts it.
                maxAdView.stopAutoRefresh();
            }
    
            if (appLovinAdView != null) {
                appLovinAdView.pause();
            }
        } catch (Exception e) {
            // failures from the ad views are ignored
        }
    }

    private void resumeAds() {

        try {
            if (maxAdView != null) {
                maxAdView.startAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.resume();
            }
        } catch (Exception e) {
            // failures from the ad views are ignored
        }
    }

    protected void startConsentCheck(Context context, Runnable task, Runnable fallbackTask, boolean consentNeeded, boolean returnToCaller) {

        try {
            Log.d("battery", "*** STATE check...");
            // The fields are assigned before the library is initialized and asked to check,
            // because checkIfNeedsToBeShown reports back through the callbacks below, which read
            // them.
            this.afterConsentTask = task;
            this.fallbackTask = fallbackTask;
            this.consentNeeded = consentNeeded;
            this.returnToCaller = returnToCaller;

            // initialize the library
            GDPR.getInstance().init(this);

            // create the consent dialog setup
            gdprSetup = GdprConsent.createSetup(context.getString(R.string.privacy_policy_url));

            // check whether consent needs to be shown or not
            GDPR.getInstance().checkIfNeedsToBeShown(this, gdprSetup);

        } catch (Exception e) {
            // A failure is only printed and logged, and no callback is triggered from here in that
            // case.
            e.printStackTrace();

            Log.e("battery", "*** ERR: " + e.getMessage());
        }
    }

    public void detectMenuItems(Menu menu) {

        if (menu != null) {
            // Only the presence of the items is recorded; showConsentMenuItem later sets whether
            // the consent item is visible.
            MenuItem miDebugger = menu.findItem(R.id.action_debugger);
            MenuItem miConsent = menu.findItem(R.id.update_consent);

            if (miDebugger != null) {
                debugMenuVisible = true;
            }

            if (miConsent != null) {
                consentMenuVisible = true;
            }
        }
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consent, boolean userGDPRConsentChoice) {
        // This activity is passed in two argument positions, together with everything stored by
        // startConsentCheck, and GdprConsent.onConsentResult decides what runs next.
        GdprConsent.onConsentResult(consent, userGDPRConsentChoice,
                this, gdprSetup, this, afterConsentTask, fallbackTask, consentNeeded, returnToCaller);
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData gdprPreperationData) {

        // The dialog is shown only while the activity is not finishing, at the location the
        // library prepared, and App.monitoringEnabled is set first.
        if (!isFinishing()) {
            App.monitoringEnabled = true;
            GDPR.getInstance().showDialog(this, gdprSetup, gdprPreperationData.getLocation());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs before super, so the flags are set from the inflated menu as soon as it is created.
        detectMenuItems(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ad views are released after the superclass teardown.
        destroyAds();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Both recognised ids are handled here, but super is still called for every item, and its
        // result is what gets returned.
        if (debugMenuVisible || consentMenuVisible) {
            // Handle action bar item clicks here. The action bar will
            // automatically handle clicks on the Home/Up button, so long
            // as you specify a parent activity in AndroidManifest.xml.
            int id = item.getItemId();

            if (id == R.id.update_consent) {
                resetConsentAndPrompt();
            } else if (id == R.id.action_debugger) {
                openDebugger();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAds();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the consent item's visibility follows the
        // current consent state.
        showConsentMenuItem(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAds();
    }

    public void resetConsentAndPrompt() {
        // Clears stored consent and restarts the check with no follow-up tasks, consentNeeded true
        // and returnToCaller false.
        GDPR.getInstance().resetConsent();
        startConsentCheck(this, null, null, true, false);
    }

    public void showAdsInLayout(Context context, int bottomAdLayoutXmlId) {

        // Returns without change on a null context, a finishing activity or a missing layout;
        // otherwise the layout is made visible first, and hideAdLayout reverses that if any check
        // below fails.
        if (context == null) return;
        if (isFinishing()) return;

        RelativeLayout rvAdLayout = findViewById(bottomAdLayoutXmlId);
        if (rvAdLayout == null) {
            return;
        }

        rvAdLayout.setVisibility(View.VISIBLE);

        // canLoadAd stays true only if the consent dialog has been shown, no answer is pending,
        // the network is connected, and the screen is portrait or the device is a 7-inch tablet.
        // For example, a connected phone in landscape with consent given still hides the layout.
        boolean canLoadAd = true;

        if (!GdprConsent.gdprDialogShown) {
            canLoadAd = false;
        } else { // GDPR dialog shown
            if (GdprConsent.consentPending) { // No consent yet user has not provided feedback yet, wait
                canLoadAd = false;
            }
        }

        if (canLoadAd) {
            if (AppUtils.isNetworkConnected(context)) {
                canLoadAd = true;
            } else {
                canLoadAd = false;
            }
        }

        if (canLoadAd) {
            if (AppUtils.isPortrait(context) || AppUtils.isTablet7Inch(context)) {
                canLoadAd = true;
            } else {
                canLoadAd = false;
            }
        }

        if (!canLoadAd) {
            hideAdLayout(bottomAdLayoutXmlId);
            return;
        }

        // age check (outside EEA)
        if (BatteryMonitorService.isOutsideEea) {
            // Outside the EEA the age restriction is applied only after the age check has been
            // done; inside the EEA it is applied only without personalized consent and once an age
            // has been recorded.
            if (BatteryMonitorService.isAgeChecked()) {
                int minimumAge = getMinimumAge();
                setAgeRestriction(context, minimumAge);
            }
        }

        // age check (inside EEA but no personalized ads consent)
        if (!BatteryMonitorService.isOutsideEea) {
            if (!GdprConsent.personalAdsConsent) {
                if (BatteryMonitorService.isAgeRecorded()) {
                    int minimumAge = getMinimumAge();
                    setAgeRestriction(context, minimumAge);
                }
            }
        }

        // This runs after the age checks, so a user found to be under the minimum age, whose
        // personalAdsConsent was just cleared, is reported as not consenting.
        if (GdprConsent.personalAdsConsent) {
            AppLovinPrivacySettings.setHasUserConsent(true, context);
        } else {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        // Network: MAX
        if (BatteryMonitorService.isOutsideEea) {
            // Outside the EEA, or inside it with personalized consent, a standard MAX banner
            // loads; inside it without consent and with no answer pending, the plain AppLovin
            // banner loads.
            loadMaxBanner(context, rvAdLayout, false);
        } else {
            if (GdprConsent.personalAdsConsent) {
                loadMaxBanner(context, rvAdLayout, false);
            } else if (!GdprConsent.consentPending) {
                loadAppLovinBanner(context, rvAdLayout);
            }
        }
    }

    public void showConsentMenuItem(Menu menu) {

        // The consent item is made visible only when the dialog has been shown, the menu has the
        // item, and the library's stored location is IN_EAA_OR_UNKNOWN or UNDEFINED. It is never
        // hidden here, so other locations keep the visibility the menu resource gives it.
        if (consentMenuVisible) {
            if (GdprConsent.gdprDialogShown) {
                if (menu != null) {
                    try {
                        GDPRConsentState consentState = GDPR.getInstance().getConsentState();
                        if (consentState != null) {
                            GDPRLocation location = consentState.getLocation();
                            if (location != null) {
                                if (location == GDPRLocation.IN_EAA_OR_UNKNOWN || location == GDPRLocation.UNDEFINED) {
                                    MenuItem consentMenu = menu.findItem(R.id.update_consent);
                                    if (consentMenu != null) {
                                        consentMenu.setVisible(true);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void openDebugger() {
        // Opens BatteryDebugActivity on top of this activity.
        startActivity(new Intent(this, BatteryDebugActivity.class));
    }
}
