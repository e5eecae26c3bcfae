// Stand-in for the GDPR consent dialog library's GDPRLocation: where the device was found to be
// when the consent was given.
package com.michaelflisar.gdprdialog;

public enum GDPRLocation {
    UNDEFINED,
    IN_EAA_OR_UNKNOWN,
    NOT_IN_EAA
}
