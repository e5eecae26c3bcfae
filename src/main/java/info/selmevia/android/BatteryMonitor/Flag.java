/*
 * Mutable boolean holder that is false until set; its field is package-private.
 */
package info.selmevia.android.BatteryMonitor;

public class Flag {
    boolean enabled = false;
}
