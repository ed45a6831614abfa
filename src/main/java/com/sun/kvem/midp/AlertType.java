/*
 * Defines an alert that can be played and given a duration, with a factory that builds a
 * SoundAlert for one of the numbered type codes below.
 */
package com.sun.kvem.midp;

public abstract class AlertType {
    static final int ALERT_INFO = 1;
    static final int ALERT_WARNING = 2;
    static final int ALERT_ERROR = 3;
    static final int ALERT_ALARM = 4;
    static final int ALERT_CONFIRMATION = 5;
    static final int ALERT_VIBRATION = 6;

    protected AlertType() {
    }

    public abstract boolean playAlert();

    public abstract void setDuration(int p0);

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void close() {
    }

    public static AlertType getAlert(int alertType) {
        return new SoundAlert(alertType);
    }
}
