/*
 * Mutable holder for one battery reading: a float percentage and three long values, each read and
 * written through a plain getter and setter with no checks. Fields start at zero until set.
 */
package info.selmevia.android.BatteryMonitor;

public class BatteryStats {
    private float percent;
    private long timeMillis;
    private long usageTime;
    private long timestamp;

    public float getPercent() {
        return percent;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public long getUsageTime() {
        return usageTime;
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setUsageTime(long usageTime) {
        this.usageTime = usageTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
