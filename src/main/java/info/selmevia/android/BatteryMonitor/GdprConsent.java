/*
 * Holds the app-wide ad consent state in three static flags and turns a result from the GDPR
 * dialog library into AppLovin consent settings and caller callbacks. createSetup builds the
 * dialog configuration. onConsentResult reads the consent the dialog reports, stores the
 * outside-EEA flag in preferences and in BatteryMonitorService, sets the flags, then routes to
 * personal, non-personal or no-consent handling. The personal and non-personal routes may pass
 * through AgeGate before running the caller's runnable, while the no-consent route records no
 * consent and still runs the non-personal runnable.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRLocationCheck;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.safedk.android.utils.Logger;

public class GdprConsent
{
    /**
     * True after automatic or personal consent, false after non-personal or no consent.
     */
    public static boolean personalAdsConsent = false;
    /**
     * Starts true; set false after any consent other than NO_CONSENT and back to true on
     * NO_CONSENT.
     */
    public static boolean consentPending = true;
    /**
     * Set true by every onConsentResult call with a non-null context, whatever the consent.
     */
    public static boolean gdprDialogShown = false;

    private void reset()
    {
    }

    /**
     * Lists the two ad networks the dialog covers; withAllowNoConsent(true) is what lets the user
     * decline, which is the NO_CONSENT case handled in onConsentResult.
     */
    public static GDPRSetup createSetup(String privacyPolicyUrl)
    {
        return new GDPRSetup(GDPRDefinitions.APPLOVIN, GDPRDefinitions.ADMOB)
                .withPrivacyPolicy(privacyPolicyUrl)
                .withAllowNoConsent(true)
                .withPaidVersion( true )
                .withCustomDialogTheme(R.style.AppThemeForGdprBottomSheet) // consent dialog theme
                .withExplicitAgeConfirmation(false)
                .withExplicitNonPersonalisedConfirmation(true)
                .withCheckRequestLocation(GDPRLocationCheck.DEFAULT_WITH_FALLBACKS)
                .withBottomSheet( true )
                .withForceSelection(true)
                .withShortQuestion(true)
                .withNoToolbarTheme( false )
                .withShowPaidOrFreeInfoText(false)
                ;
    }

    /**
     * The requesting and non-requesting branches handle the first three consents the same way and
     * differ only for NO_CONSENT. Only AUTOMATIC_PERSONAL_CONSENT stores outside-EEA as true,
     * while applyConsent uses the isOutsideEea argument instead.
     */
    public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentResult(
            GDPRConsentState state,
            boolean isRequesting,
            Context context,
            GDPRSetup gdprSetup,
            T activity,
            Runnable onPersonalConsent,
            Runnable onNonPersonalConsent,
            boolean bCalledFromGdprResultClick,
            boolean isOutsideEea)
    {
        // With a null context nothing happens, not even gdprDialogShown.
        if(context != null)
        {
            gdprDialogShown = true;

            if( isRequesting )
            {
                switch (state.getConsent())
                {
                    case AUTOMATIC_PERSONAL_CONSENT:
                        saveOutsideEea(activity, true);
                        personalAdsConsent = true;
                        consentPending = false;
                        applyConsent(context, isOutsideEea, onPersonalConsent);
                        break;

                    case PERSONAL_CONSENT:
                        saveOutsideEea(activity, false);
                        personalAdsConsent = true;
                        consentPending = false;
                        grantPersonalConsent(context, onPersonalConsent);
                        break;

                    case NON_PERSONAL_CONSENT_ONLY:
                        saveOutsideEea(activity, false);
                        personalAdsConsent = false;
                        consentPending = false;
                        grantNonPersonalConsent(context, onNonPersonalConsent, false);
                        break;

                    case NO_CONSENT:

                        saveOutsideEea(activity, false);
                        personalAdsConsent = false;
                        consentPending = true;
                        applyNoConsent( context, onNonPersonalConsent );
                        // On this route the store page opens right after the non-personal runnable
                        // has run.
                        AppUtils.openAppStorePage( context );
                        break;
                    default:
                        break;
                }
            }
            else
            {
                switch (state.getConsent())
                {
                    case AUTOMATIC_PERSONAL_CONSENT:
                        saveOutsideEea(activity, true);
                        personalAdsConsent = true;
                        consentPending = false;
                        applyConsent(context, isOutsideEea, onPersonalConsent);
                        break;

                    case PERSONAL_CONSENT:
                        saveOutsideEea(activity, false);
                        personalAdsConsent = true;
                        consentPending = false;
                        grantPersonalConsent(context, onPersonalConsent);
                        break;

                    case NON_PERSONAL_CONSENT_ONLY:
                        saveOutsideEea(activity, false);
                        personalAdsConsent = false;
                        consentPending = false;
                        grantNonPersonalConsent(context, onNonPersonalConsent, false);
                        break;

                    case NO_CONSENT:

                        saveOutsideEea(activity, false);
                        personalAdsConsent = false;
                        consentPending = true;
                        applyNoConsent( context, onNonPersonalConsent );

                        // Outside a request, the dialog is reopened for NO_CONSENT only when the
                        // caller came from a result click.
                        if (bCalledFromGdprResultClick)
                        {
                            showConsentDialog(state, isRequesting, gdprSetup, activity);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows the dialog again, as in the EEA or unknown location, when the consent is NO_CONSENT,
     * no request is in progress and the activity is present and not finishing; any exception is
     * printed.
     */
    private static <T extends AppCompatActivity & GDPR.IGDPRCallback> void showConsentDialog(
            GDPRConsentState state,
            boolean isRequesting,
            GDPRSetup gdprSetup,
            T activity)
    {
        try
        {
            boolean shouldShow = !isRequesting && state.getConsent() == GDPRConsent.NO_CONSENT && (activity != null) && !activity.isFinishing();

            if(shouldShow)
            {
                // Sets App.monitoringEnabled to true before the dialog is reopened.
                App.monitoringEnabled = true;
                GDPR.getInstance().showDialog(activity, gdprSetup, GDPRLocation.IN_EAA_OR_UNKNOWN);
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store listing through a market: URI; if startActivity throws, as it does when no
     * app handles the intent, a short toast appears.
     */
    private static void openProVersionInPlay( final Context context )
    {
        if( context == null )
        {
            return;
        }
        try
        {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=info.selmevia.android.BatteryMonitorPro"));
            safeStartActivity(context, goToMarket);
        }
        catch (Exception e)
        {
            Toast.makeText(context, "Cannot open Google Play", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Writes the flag to both the service's static field and the "boutsideeea" preference; commit
     * makes the preference write synchronous. activity serves as the Context here.
     */
    private static <T extends AppCompatActivity & GDPR.IGDPRCallback> void saveOutsideEea(T activity, boolean isOutsideEea)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( activity );
        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
        BatteryMonitorService.isOutsideEea = isOutsideEea;
        sharedPreferenceEditor.putBoolean( "boutsideeea", isOutsideEea );
        sharedPreferenceEditor.commit();
    }

    /**
     * Outside the EEA, AUTOMATIC consent runs the callback directly once the age is checked, or
     * through AgeGate otherwise, and AppLovin consent is not set on this path. Inside the EEA it
     * is handled like PERSONAL_CONSENT.
     */
    private static void applyConsent(Context context, boolean isOutsideEea, Runnable onPersonalConsent)
    {
        if (isOutsideEea)
        {
            BatteryMonitorService.refreshAgeCheck( context );
            if( !BatteryMonitorService.isAgeChecked() )
            {
                AgeGate.showAgeGate( context, onPersonalConsent, true );
            }
            else
            {
                if( onPersonalConsent != null )
                {
                    onPersonalConsent.run();
                }
            }
        }
        else
        {
            personalAdsConsent = true;
            consentPending = false;
            grantPersonalConsent(context, onPersonalConsent);
        }
    }

    /**
     * Sets AppLovin user consent to true, then runs the callback; with a null context neither
     * happens.
     */
    private static void grantPersonalConsent(Context context, Runnable onPersonalConsent)
    {
        if( context != null )
        {
            AppLovinPrivacySettings.setHasUserConsent( true, context );
            if( onPersonalConsent != null )
            {
                onPersonalConsent.run();
            }
        }
    }

    /**
     * Revokes AppLovin consent first, then runs the callback directly if an age is recorded or
     * through AgeGate if not. Both calls in this class pass isGdprResult as false.
     */
    private static void grantNonPersonalConsent(Context context, Runnable onNonPersonalConsent, boolean isGdprResult)
    {
        if( context != null )
        {
            revokeConsent( context );
            if( onNonPersonalConsent != null )
            {
                BatteryMonitorService.refreshAgeCheck( context );
                if( !BatteryMonitorService.isAgeRecorded() )
                {
                    AgeGate.showAgeGate( context, onNonPersonalConsent, isGdprResult );
                }
                else
                {
                    onNonPersonalConsent.run();
                }
            }
        }
    }

    /**
     * Unlike the grant methods, the callback runs even when context is null.
     */
    private static void applyNoConsent( Context context, Runnable onNonPersonalConsent )
    {
        if (context != null)
        {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        if( onNonPersonalConsent != null )
        {
            onNonPersonalConsent.run();
        }
    }

    private static void revokeConsent( Context context )
    {
        if( context != null )
        {
            AppLovinPrivacySettings.setHasUserConsent( false, context );
        }
    }

    /**
     * Same pattern as ConfigBackup.safeStartActivityForResult: logs a fixed marker, returns on a
     * null intent, otherwise starts the activity.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
