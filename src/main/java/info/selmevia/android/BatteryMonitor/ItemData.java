/*
 * Plain mutable record for a list entry: strings start empty, flags false and numbers zero.
 */
package info.selmevia.android.BatteryMonitor;

public class ItemData {
    public String name = "";
    public String label = "";
    public String detail = "";
    public boolean enabled = false;
    public boolean selected = false;
    public int count = 0;
    public int level = 0;
}
