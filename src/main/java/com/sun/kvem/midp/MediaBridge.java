/*
 * Plays emulator alert sounds by mapping alert types 1 to 6 onto AlertType instances, which
 * getAlert creates on first request and caches in static fields. playAlertSound plays on the
 * caller's thread. emuPlayAlertSound, and playVibrationSound with a nonzero duration, play on a
 * new thread instead. cleanBridge closes whichever cached instances have been created so far.
 */
package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;

public class MediaBridge {

	private static final Debug debug =
            Debug.create(MediaBridge.class);

	// AlertTypes
	private static AlertType ALERT_INFO = null;
	private static AlertType ALERT_WARNING = null;
	private static AlertType ALERT_ERROR = null;
	private static AlertType ALERT_ALARM = null;
	private static AlertType ALERT_CONFIRMATION = null;

	/**
	 * Cache for type 6. It is filled by getAlert in the same lazy way as the alert fields above
	 * it.
	 */
	private static AlertType VIBRATION = null;

    /**
     * Play the sound of the given alert type
     */
    static public boolean playAlertSound(int alertType) {

        debug.println(2, "Play alert sound type {0}", alertType);

        // getAlert returns null for any type outside 1 to 6, so a type such as 7 makes this method
        // return false without playing anything.
        AlertType alert = getAlert(alertType);

        if (alert != null) {
            // Play the alert
            return alert.playAlert();
        }

        return false;
    }

    /**
     * Returns at once; the boolean from playAlertSound is lost, because it is produced on the new
     * thread.
     */
    static public void emuPlayAlertSound(final int alertType) {

        debug.println(2, "emuPlay alert sound type {0}", alertType);

        Thread t = new Thread() {
            public void run() {
                MediaBridge.playAlertSound(alertType);
            }
        };
        t.start();
    }

	static public boolean playVibrationSound(final int duration) {

        debug.println(2, "Play vibration sound for {0} ms", duration);

        // Type 6 is vibration
        AlertType alert = getAlert(6);
        if (alert != null) {
			// A final copy, so the anonymous thread class can refer to the alert.
			final AlertType fAlert = alert;
			// A duration of 0 only stores the duration and plays nothing, yet still returns true.
			// A duration such as 500 is set on the shared cached instance before the thread plays
			// it.
			if (duration != 0) {
				fAlert.setDuration(duration);
				Thread t = new Thread() {
						public void run() {
							fAlert.playAlert();
						}
					};
				t.start();
			} else {
				alert.setDuration(duration);
			}
            return true;
        }

		return false;
	}

    static public void cleanBridge() {
        debug.trace(2);

        // Each check skips types never requested, since their fields are still null.
        if(ALERT_INFO != null) {
            ALERT_INFO.close();
        }

        if(ALERT_WARNING != null) {
            ALERT_WARNING.close();
        }

        if(ALERT_ERROR != null) {
            ALERT_ERROR.close();
        }

        if(ALERT_ALARM != null) {
            ALERT_ALARM.close();
        }

        if(ALERT_CONFIRMATION != null) {
            ALERT_CONFIRMATION.close();
        }

        if(VIBRATION != null) {
            VIBRATION.close();
        }
    }

    /**
     * Return the AlertType corresponding to the input type
     * @param type type of alert
     * @return AlertType corresponding alert
     */
    static synchronized private AlertType getAlert(int type) {
        AlertType alert = null;

        // Because getAlert is synchronized, two threads requesting the same type cannot both
        // create it. Each case creates its instance once and then returns the cached one.
        switch(type) {
        case 1: // info
            if (ALERT_INFO == null) {
                ALERT_INFO = AlertType.getAlert(type);
            }
            alert = ALERT_INFO;
            break;

        case 2: // warning
            if (ALERT_WARNING == null) {
                ALERT_WARNING = AlertType.getAlert(type);
            }
            alert = ALERT_WARNING;
            break;

        case 3: // error
            if (ALERT_ERROR == null) {
                ALERT_ERROR = AlertType.getAlert(type);
            }
            alert = ALERT_ERROR;
            break;

        case 4: // alarm
            if (ALERT_ALARM == null) {
                ALERT_ALARM = AlertType.getAlert(type);
            }
            alert = ALERT_ALARM;
            break;

        case 5: // confirmation
            if (ALERT_CONFIRMATION == null) {
                ALERT_CONFIRMATION = AlertType.getAlert(type);
            }
            alert = ALERT_CONFIRMATION;
            break;

        case 6: // vibration
            if (VIBRATION == null) {
                VIBRATION = AlertType.getAlert(type);
            }
            alert = VIBRATION;
            break;

        default:
            debug.println(2, "No sound for type {0}", type);
        }
        return alert;
    }
}
