// Stand-in for the GDPR consent dialog library's GDPRSetup: what the stand-in consent dialog shows
// and allows. Each with... setter keeps its value and returns the setup.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {

    final String[] networks;
    String privacyPolicyUrl;
    boolean allowNoConsent;
    boolean paidVersion;
    int customDialogTheme;
    /**
     * explicitAgeConfirmation, explicitNonPersonalisedConfirmation, checkRequestLocation,
     * shortQuestion, noToolbarTheme and showPaidOrFreeInfoText are only kept. GDPR never reads
     * them, so setting them changes nothing, unlike the library's setup, whose dialog they shape.
     */
    boolean explicitAgeConfirmation;
    boolean explicitNonPersonalisedConfirmation;
    GDPRLocationCheck checkRequestLocation = GDPRLocationCheck.DEFAULT_WITH_FALLBACKS;
    boolean bottomSheet;
    boolean forceSelection;
    boolean shortQuestion;
    boolean noToolbarTheme;
    boolean showPaidOrFreeInfoText;

    public GDPRSetup(String... networks) {
        this.networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
        return this;
    }

    public GDPRSetup withAllowNoConsent(boolean allowNoConsent) {
        this.allowNoConsent = allowNoConsent;
        return this;
    }

    public GDPRSetup withPaidVersion(boolean paidVersion) {
        this.paidVersion = paidVersion;
        return this;
    }

    public GDPRSetup withCustomDialogTheme(int customDialogTheme) {
        this.customDialogTheme = customDialogTheme;
        return this;
    }

    public GDPRSetup withExplicitAgeConfirmation(boolean explicitAgeConfirmation) {
        this.explicitAgeConfirmation = explicitAgeConfirmation;
        return this;
    }

    public GDPRSetup withExplicitNonPersonalisedConfirmation(boolean explicitNonPersonalisedConfirmation) {
        this.explicitNonPersonalisedConfirmation = explicitNonPersonalisedConfirmation;
        return this;
    }

    public GDPRSetup withCheckRequestLocation(GDPRLocationCheck checkRequestLocation) {
        this.checkRequestLocation = checkRequestLocation;
        return this;
    }

    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        this.bottomSheet = bottomSheet;
        return this;
    }

    public GDPRSetup withForceSelection(boolean forceSelection) {
        this.forceSelection = forceSelection;
        return this;
    }

    public GDPRSetup withShortQuestion(boolean shortQuestion) {
        this.shortQuestion = shortQuestion;
        return this;
    }

    public GDPRSetup withNoToolbarTheme(boolean noToolbarTheme) {
        this.noToolbarTheme = noToolbarTheme;
        return this;
    }

    public GDPRSetup withShowPaidOrFreeInfoText(boolean showPaidOrFreeInfoText) {
        this.showPaidOrFreeInfoText = showPaidOrFreeInfoText;
        return this;
    }
}
