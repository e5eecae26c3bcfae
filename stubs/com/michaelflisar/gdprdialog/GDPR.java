// Stand-in for the GDPR consent dialog library's GDPR: a small working replacement. The user's
// choice is kept in the app's default SharedPreferences; the device's country (phone network, SIM,
// else locale) decides whether consent must be asked; the dialog (an AlertDialog, or a bottom sheet
// when the setup asks for one) offers one button per allowed choice and reports the answer to the
// activity's IGDPRCallback.
package com.michaelflisar.gdprdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GDPR {

    public interface IGDPRCallback {
        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);

        void onConsentNeedsToBeRequested(GDPRPreperationData data);
    }

    private static final String PREF_CONSENT = "gdpr_consent";
    private static final String PREF_LOCATION = "gdpr_consent_location";

    // EU member states plus Iceland, Liechtenstein and Norway (ISO 3166 codes).
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    private static GDPR instance;

    private Context context;

    private GDPR() {
    }

    public static synchronized GDPR getInstance() {
        if (instance == null) {
            instance = new GDPR();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A kept choice is reported with isNewState false. Without one, a device outside the EEA gets
     * AUTOMATIC_PERSONAL_CONSENT, kept and reported as new; inside the EEA or when the country is
     * unknown, the activity is asked to request consent.
     */
    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(T activity, GDPRSetup setup) {
        if (context == null) {
            init(activity);
        }

        GDPRConsentState kept = getConsentState();
        if (kept.getConsent() != GDPRConsent.UNKNOWN) {
            activity.onConsentInfoUpdate(kept, false);
            return;
        }

        GDPRLocation location = findLocation(activity);
        if (location == GDPRLocation.NOT_IN_EAA) {
            GDPRConsentState state = keep(GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, location);
            activity.onConsentInfoUpdate(state, true);
        } else {
            activity.onConsentNeedsToBeRequested(new GDPRPreperationData(location));
        }
    }

    /**
     * Shows the consent dialog; the chosen answer is kept with the location and reported to the
     * activity's onConsentInfoUpdate with isNewState true.
     */
    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(final T activity, GDPRSetup setup, final GDPRLocation location) {
        if (context == null) {
            init(activity);
        }

        final Dialog[] shown = new Dialog[1];

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(activity, 20);
        content.setPadding(padding, padding, padding, padding);

        // The texts are fixed English strings, while the GDPR dialog library takes its texts from
        // its translated resources.
        TextView title = new TextView(activity);
        title.setText("Your consent for ads");
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(title);

        TextView message = new TextView(activity);
        message.setText(buildMessage(setup));
        message.setTextSize(15);
        message.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        Linkify.addLinks(message, Linkify.WEB_URLS);
        content.addView(message);

        // Of the setup, only allowNoConsent, paidVersion, networks, privacyPolicyUrl, bottomSheet,
        // customDialogTheme and forceSelection shape this dialog. The library's options for an
        // explicit age check, an explicit non-personalised confirmation, a short question and the
        // paid-or-free info text are not shown here.
        addChoice(content, "Yes, show personalised ads", GDPRConsent.PERSONAL_CONSENT, activity, location, shown);
        addChoice(content, "Show non-personalised ads only", GDPRConsent.NON_PERSONAL_CONSENT_ONLY, activity, location, shown);
        if (setup.allowNoConsent) {
            addChoice(content, setup.paidVersion ? "No, show me the ad-free version" : "No, I do not agree",
                    GDPRConsent.NO_CONSENT, activity, location, shown);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        final Dialog dialog;
        if (setup.bottomSheet) {
            dialog = new BottomSheetDialog(activity, setup.customDialogTheme);
            dialog.setContentView(scroll);
        } else {
            dialog = new AlertDialog.Builder(activity, setup.customDialogTheme)
                    .setView(scroll)
                    .create();
        }
        dialog.setCancelable(!setup.forceSelection);
        dialog.setCanceledOnTouchOutside(!setup.forceSelection);
        shown[0] = dialog;
        dialog.show();

        if (setup.bottomSheet) {
            // Open the sheet fully, so every button is in view.
            try {
                BottomSheetBehavior.from((View) scroll.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Forgets the kept choice. */
    public void resetConsent() {
        if (context == null) {
            return;
        }
        prefs().edit().remove(PREF_CONSENT).remove(PREF_LOCATION).commit();
    }

    /** The kept choice, or UNKNOWN and UNDEFINED when there is none. */
    public GDPRConsentState getConsentState() {
        GDPRConsent consent = GDPRConsent.UNKNOWN;
        GDPRLocation location = GDPRLocation.UNDEFINED;
        if (context != null) {
            SharedPreferences prefs = prefs();
            try {
                consent = GDPRConsent.valueOf(prefs.getString(PREF_CONSENT, GDPRConsent.UNKNOWN.name()));
                location = GDPRLocation.valueOf(prefs.getString(PREF_LOCATION, GDPRLocation.UNDEFINED.name()));
            } catch (IllegalArgumentException e) {
                consent = GDPRConsent.UNKNOWN;
                location = GDPRLocation.UNDEFINED;
            }
        }
        return new GDPRConsentState(consent, location);
    }

    private <T extends AppCompatActivity & IGDPRCallback> void addChoice(LinearLayout content, String label,
            final GDPRConsent consent, final T activity, final GDPRLocation location, final Dialog[] shown) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GDPRConsentState state = keep(consent, location);
                if (shown[0] != null) {
                    shown[0].dismiss();
                }
                activity.onConsentInfoUpdate(state, true);
            }
        });
        content.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private static String buildMessage(GDPRSetup setup) {
        StringBuilder text = new StringBuilder();
        text.append("This app is free because it shows ads. ");
        text.append("The ad networks below may use data about your device to show ads that suit you (personalised ads), ");
        text.append("or show ads that do not depend on it (non-personalised ads).");
        if (setup.networks != null && setup.networks.length > 0) {
            text.append("\n\nAd networks: ").append(TextUtils.join(", ", setup.networks));
        }
        if (!TextUtils.isEmpty(setup.privacyPolicyUrl)) {
            text.append("\n\nPrivacy policy: ").append(setup.privacyPolicyUrl);
        }
        text.append("\n\nYou can change your choice later from the app's menu.");
        return text.toString();
    }

    private GDPRConsentState keep(GDPRConsent consent, GDPRLocation location) {
        prefs().edit()
                .putString(PREF_CONSENT, consent.name())
                .putString(PREF_LOCATION, location.name())
                .commit();
        return new GDPRConsentState(consent, location);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** NOT_IN_EAA only when a country is found and it is outside the EEA. */
    private static GDPRLocation findLocation(Context context) {
        String country = null;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                country = telephony.getNetworkCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = telephony.getSimCountryIso();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(country)) {
            return GDPRLocation.IN_EAA_OR_UNKNOWN;
        }
        return EEA_COUNTRIES.contains(country.toUpperCase(Locale.ROOT))
                ? GDPRLocation.IN_EAA_OR_UNKNOWN : GDPRLocation.NOT_IN_EAA;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
