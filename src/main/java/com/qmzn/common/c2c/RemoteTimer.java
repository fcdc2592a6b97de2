/*
 * One row of the local remind table (columns type, mms, period, delay, weeks, enable, name).
 */
package com.qmzn.common.c2c;

/**
 * Write-only in this class: it has setters but no getters, so the values come back out only
 * through code that reads the fields directly.
 */
public class RemoteTimer {

    private int type;
    private String mms;
    private long period;
    private long delay;
    private String weeks;
    /**
     * A String rather than a boolean, so any text is stored unchecked.
     */
    private String enable;
    private String name;

    public void setType(int type) {
        this.type = type;
    }

    public void setMms(String mms) {
        this.mms = mms;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setWeeks(String weeks) {
        this.weeks = weeks;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setName(String name) {
        this.name = name;
    }
}
