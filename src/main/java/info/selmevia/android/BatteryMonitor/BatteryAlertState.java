package info.selmevia.android.BatteryMonitor;

/**
 * Plain holder for alert settings. Defaults are a 0 to 100 range, disabled. The setters do no
 * range checks and do not enforce min <= max.
 */
public class BatteryAlertState {
    private int minLevel = 0;
    private int maxLevel = 100;
    private int level = 0;
    private int previousLevel = 0;
    private int repeatCount = 0;
    private boolean enabled = false;
    private int status = 0;
    private boolean powerConnected = false;

    public BatteryAlertState() {
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getLevel() {
        return level;
    }

    public int getPreviousLevel() {
        return previousLevel;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public void setMinLevel(int level) {
        minLevel = level;
    }

    public void setMaxLevel(int level) {
        maxLevel = level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPreviousLevel(int level) {
        previousLevel = level;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPowerConnected(boolean flag) {
        powerConnected = flag;
    }

}
