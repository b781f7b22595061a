package com.me.cp.pojo;

/**
 * The schedule of the periodic sync; interval in minutes
 */
public class CPSchedule {

    private boolean enabled = false;
    private int interval = 1440;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
