// Stand-in for the GDPR consent dialog library's GDPRLocationCheck: the one way the stand-in finds
// the device's country (phone network, then SIM, then the locale).
package com.michaelflisar.gdprdialog;

public enum GDPRLocationCheck {
    DEFAULT_WITH_FALLBACKS
}
