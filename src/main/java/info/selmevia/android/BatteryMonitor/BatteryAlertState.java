package info.selmevia.android.BatteryMonitor;

/**
 * Plain holder for one battery reading, which the monitor thread hands to the overlay: the level on
 * its scale, the status, the temperature in tenths of a degree and the voltage in mV. The setters do
 * no range checks.
 */
public class BatteryAlertState {
    private int batteryLevel = 0;
    private int scale = 100;
    private int level = 0;
    private int temperature = 0;
    private int voltage = 0;
    private boolean enabled = false;
    private int status = 0;
    private boolean powerConnected = false;

    public BatteryAlertState() {
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getScale() {
        return scale;
    }

    public int getLevel() {
        return level;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getVoltage() {
        return voltage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPowerConnected(boolean flag) {
        powerConnected = flag;
    }

}
