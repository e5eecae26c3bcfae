// Stand-in for the GDPR consent dialog library's GDPRDefinitions: the names of the ad networks
// that the stand-in consent dialog lists.
package com.michaelflisar.gdprdialog;

public class GDPRDefinitions {

    public static final String APPLOVIN = "AppLovin";
    public static final String ADMOB = "AdMob (Google)";

    private GDPRDefinitions() {
    }
}
