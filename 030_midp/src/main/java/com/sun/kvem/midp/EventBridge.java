/*
 * Turns emulator input (key presses, pen movements, locale, screen, notification, NFC, ADC and
 * other device changes) into four-int event records and hands them to the queueEvent method
 * inherited from GenericEventManager. The first slot of each record is one of the CLDC_EVENT_* or
 * DEVICE_ACCESS_EVENT codes. System records carry a subtype code and two parameters. The
 * constructor stores itself in the static instance, and the static getEvents and
 * getExternalEventData read through it, so a bridge must be constructed before either is called.
 * Most inject methods also queue through that instance. notification needs setMessagePrinter to
 * have been called first.
 */
package com.sun.kvem.midp;

import com.sun.jme.emulator.events.EventDataProviderManager;
import com.sun.jme.emulator.events.GenericEventManager;
import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.util.MessagePrinter;

import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Serves both as the event manager SPI the emulator calls into and as the static access point from
 * which the runtime pulls queued events.
 */
public class EventBridge extends GenericEventManager implements
		EventManagerSpi, EventBridgeMBean {
	private final static Logger LOGGER = Logger
			.getLogger(EventBridge.class);
	/**
	 * Only getExternalEventData reads this, and it reads it through the shared instance, so the
	 * provider must be set on that same object.
	 */
	private EventDataProviderManager eventDataProviderManager;

	/**
	 * Holds the most recently constructed bridge; each new construction replaces it.
	 */
	private static EventBridge instance = null;

	/**
	 * Subtype codes carried in the second slot of a CLDC_EVENT_SYSTEM record, ahead of two
	 * parameters.
	 */
	static final int SUSPEND_ALL = 1;
	static final int RESUME_ALL = 2;
	static final int SHUTDOWN = 3;
	static final int SUSPEND_CURRENT = 4;
	static final int RESUME_PREVIOUS = 5;
	static final int KILL_CURRENT = 6;
	static final int CHANGE_LOCALE = 7;
	static final int SWITCH_STATE = 8;
	static final int ROTATE = 9;
	static final int SCREEN_STATE_CHANGED = 10;

	static final int MAX_KEY_CODE = 0;

	static final int USER_SELECT_NOTIFICATION = 11;
	static final int USER_DISMISS_NOTIFICATION = 12;
	static final int TIMEOUT_NOTIFICATION = 13;

	static final int IDLE_STATE_CHANGED = 14;
	static final int MTA_EVENT = 15;
	static final int NFC_TAG_ATTACHED = 16;
	static final int NFC_TAG_DETACHED = 17;
	static final int ACCESS_POINT_EVENT = 18;
	static final int SYSTEM_AUDIO_VOLUME_UP_EVENT = 19;
	static final int SYSTEM_AUDIO_VOLUME_DOWN_EVENT = 20;
	static final int AUDIO_OUTPUT_DEVICE_AVAILABILITY_CHANGED_EVENT = 21;
	public static final int SUBSCRIBER_STATE_CHANGED_EVENT = 22;

	/**
	 * Placed in the second slot of a DEVICE_ACCESS_EVENT record by injectAdcEvent.
	 */
	public static final int ADC_ACQUISITION_EVENT = 9302;
	public static final int ADC_MONITORING_EVENT = 9303;

	/**
	 * Static and unset until setMessagePrinter runs; notification dereferences it directly.
	 */
	private static MessagePrinter messagePrinter;

	@Override
	public void setEventDataProviderManager(
			EventDataProviderManager eventDataProviderManager) {
		this.eventDataProviderManager = eventDataProviderManager;
	}

	public static void setMessagePrinter(MessagePrinter messagePrinter) {
		EventBridge.messagePrinter = messagePrinter;
	}

	public EventBridge() {
		super();
		instance = this;
	}

	public static void initialize() {
	}

	/**
	 * Delegates to the inherited takeEvent of the shared instance; throws NullPointerException if
	 * no bridge has been constructed yet.
	 */
	public static int[] getEvents(boolean notify, long accessTimeout) {
		return instance.takeEvent(notify, accessTimeout);
	}

	public static String getExternalEventData(String key) {
		return instance.eventDataProviderManager.getEventData(key);
	}

	/**
	 * Only the two key codes reach the queued record; valid, location and modifiers are not
	 * forwarded.
	 */
	public void injectKeyPressedEvent(boolean valid, int keyCode,
			int virtualKeyCode, int location, int modifiers) {
		injectKeyEvent(CLDC_EVENT_KEYDOWN, keyCode, virtualKeyCode);
	}

	public void injectKeyRepeatedEvent(boolean valid, int keyCode,
			int virtualKeyCode, int location, int modifiers) {
		injectKeyEvent(CLDC_EVENT_KEYREPEAT, keyCode, virtualKeyCode);
	}

	public void injectKeyReleasedEvent(boolean valid, int keyCode,
			int virtualKeyCode, int location, int modifiers) {
		injectKeyEvent(CLDC_EVENT_KEYUP, keyCode, virtualKeyCode);
	}

	/**
	 * Builds a record shaped {type, code, 0, 0} and queues it on the shared instance.
	 */
	private void injectKeyEvent(int type, int keyCode, int virtualKeyCode) {
		int correctedKeyCode;
		// Equivalent to keyCode >= 0. For example, keyCode 65 with virtualKeyCode 0x41 queues
		// 0x41, while keyCode -6 queues -6 whatever the virtual code is.
		if (keyCode > 0 || keyCode == 0) {
			correctedKeyCode = virtualKeyCode;
		} else {
			// negative key codes are passed through unchanged
			correctedKeyCode = keyCode;
		}

		// A corrected code of 65535 is dropped and nothing is queued.
		if (correctedKeyCode == 65535) {
			return;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("injectKeyEvent type:" + type + " keyCode:"
					+ correctedKeyCode);
		}
		instance.queueEvent(new int[] { type, correctedKeyCode, 0, 0 });
	}

	/**
	 * The record is {PENDOWN, nbPTs, x, y}; the MouseEvent argument is not used.
	 */
	public void penDown(int nbPTs, int x, int y, MouseEvent event) {
		LOGGER.debug("Mouse click at (" + x + "," + y + ")");
		injectMouseEvent(nbPTs, x, y, CLDC_EVENT_PENDOWN);
	}

	public void penUp(int nbPTs, int x, int y, MouseEvent event) {
		LOGGER.debug("Mouse release at (" + x + "," + y + ")");
		injectMouseEvent(nbPTs, x, y, CLDC_EVENT_PENUP);
	}

	public void penMove(int nbPTs, int x, int y, MouseEvent event) {
		LOGGER.debug("Mouse move at (" + x + "," + y + ")");
		injectMouseEvent(nbPTs, x, y, CLDC_EVENT_PENMOVE);
	}

	public void localeChanged(String language, String country) {
		LOGGER.debug("Locale changed to " + language
				+ (country != null ? "_" + country : ""));
		// The log line runs before this check, so rejected codes still appear in the log. A null
		// language throws NullPointerException here.
		if (language.length() != 2 || (country != null && country.length() != 2)) {
			throw new IllegalArgumentException("Wrong code length");
		}

		// Each code is packed into one int. For "en" and "US" this gives 0x656E and 0x5553, and a
		// null country is encoded as an empty string, giving 0.
		injectSystemEvent(CHANGE_LOCALE,
				encodeCharacters(language), encodeCharacters(country != null ? country : ""));
	}

	/**
	 * Packs bytes big-endian, so the first character lands in the highest occupied byte; with more
	 * than four bytes the earliest ones are shifted out. Masking with 0xFF keeps a byte above 0x7F
	 * from sign-extending over the bits already packed.
	 */
	private int encodeCharacters(String str) {
		byte[] bytes = null;
		try {
			bytes = str.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			bytes = str.getBytes();
		}
		int res = 0;
		for (byte b : bytes) {
			res = (res << 8) | (0xFF & b);
		}
		return res;
	}

	/**
	 * Unlike the key and system paths, this queues on this object rather than on the shared
	 * instance.
	 */
	private void injectMouseEvent(int nbPTs, int x, int y, int type) {
		int[] event = null;
		event = new int[] { type, nbPTs, x, y };
		queueEvent(event);
	}

	@Override
	public void injectSubscriberEvent(int subscriberID, int state) {
		injectSystemEvent(SUBSCRIBER_STATE_CHANGED_EVENT, subscriberID, state);
	}

	public void injectShutdownEvent() {
		LOGGER.debug("Injecting SHUTDOWN event");
		injectSystemEvent(SHUTDOWN);
	}

	@Override
	public void injectScreenStateChangedEvent(int state, int backlightDuration) {
		LOGGER.debug("Injecting screen state changed event (" + CLDC_EVENT_SYSTEM + ", "
				+ SCREEN_STATE_CHANGED + ", " + state + ", "
				+ backlightDuration + ")");
		injectSystemEvent(SCREEN_STATE_CHANGED, state, backlightDuration);
	}

	@Override
	public void injectIdleScreenStateChangedEvent(boolean active) {
		LOGGER.debug("Injecting idle screen state changed event ("
				+ CLDC_EVENT_SYSTEM + ", " + IDLE_STATE_CHANGED + ", "
				+ active + ")");
		// The boolean is sent as 1 or 0 in the first parameter.
		injectSystemEvent(IDLE_STATE_CHANGED,
				(active ? 1 : 0), 0);
	}

	@Override
	public void injectSwitchStateEvent(int state) {
		LOGGER.debug("Injecting switch state event event (" + CLDC_EVENT_SYSTEM + ", "
				+ SWITCH_STATE + ", " + state + ", " + 0 + ")");
		injectSystemEvent(SWITCH_STATE, state, 0);
	}

	@Override
	public void injectRotateEvent(int option, int keyboardState) {
		LOGGER.debug("Injecting rotate event (" + CLDC_EVENT_SYSTEM + ", "
				+ ROTATE + ", " + option + ", " + keyboardState + ")");
		injectSystemEvent(ROTATE, option, keyboardState);

	}

	@Override
	public void injectMTAEvent(int MTAType, int eventType) {
		LOGGER.debug("Injecting MTA event (" + CLDC_EVENT_SYSTEM + ", "
				+ MTA_EVENT + ", " + MTAType + ", " + eventType + ")");
		injectSystemEvent(MTA_EVENT, MTAType, eventType);
	}

	@Override
	public void injectNfcEvent(boolean tagAttached, int tagID) {
		// The attach state picks the subtype, and the tag id travels as the first parameter.
		int eventType = tagAttached ? NFC_TAG_ATTACHED : NFC_TAG_DETACHED;
		LOGGER.debug("Injecting NFC event (" + CLDC_EVENT_SYSTEM + ", "
				+ eventType);
		injectSystemEvent(eventType, tagID, 0);
	}

	@Override
	public void injectAccessPointEvent(int apID, int mode) {
		LOGGER.debug("injectAccessPointEvent " + apID + "," + mode);
		injectSystemEvent(ACCESS_POINT_EVENT, apID, mode);
	}

	public void injectSystemEvent(int systemEvent) {
		injectSystemEvent(systemEvent, 0, 0);
	}

	/**
	 * The record is {CLDC_EVENT_SYSTEM, systemEvent, param1, param2}. Every system-level inject
	 * method ends here.
	 */
	public void injectSystemEvent(int systemEvent, int param1, int param2) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("injectSystemEvent " + systemEvent + "," + param1 + ","
					+ param2);
		}
		instance.queueEvent(new int[] { CLDC_EVENT_SYSTEM, systemEvent, param1,
				param2 });
	}

	@Override
	public void injectNotificationAction(int alertType, int action) {
		// low 16 bits hold the alert id, high 16 bits the runtime id
		int alertId = alertType & 0xFFFF;
		// For alertType 0x00030007, runtimeId is 3 and alertId is 7. Masking after the arithmetic
		// shift drops the sign bits that a negative alertType would spread into the upper half.
		int runtimeId = (alertType >> 16) & 0xFFFF;

		// Action 1 maps to dismiss, 2 to select and 3 to timeout; any other action queues nothing
		// and logs nothing.
		switch (action) {
		case 1:
			injectSystemEvent(USER_DISMISS_NOTIFICATION, runtimeId, alertId);
			break;
		case 2:
			injectSystemEvent(USER_SELECT_NOTIFICATION, runtimeId, alertId);
			break;
		case 3:
			injectSystemEvent(TIMEOUT_NOTIFICATION, runtimeId, alertId);
			break;
		default:
		}
	}

	@Override
	public void injectResumeEvent() {
		injectSystemEvent(RESUME_ALL);
	}

	@Override
	public void injectClipboardEvent(int displayId, int param) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("injectClipboardEvent " + param + ", displayId " + displayId);
		}
		// The record is {CLDC_EVENT_CLIPBOARD, displayId, param, 0}.
		instance.queueEvent(new int[] { CLDC_EVENT_CLIPBOARD, displayId, param, 0 });
	}

	@Override
	public void injectAdcEvent(int eventType, int adcMACId, int adcValue) {
		// Type 0 queues an acquisition record that carries the value. Type 1 queues a monitoring
		// record with the value slot zeroed. Other types only log an error.
		switch (eventType) {
		case 0:
			instance.queueEvent(new int[] { DEVICE_ACCESS_EVENT,
					ADC_ACQUISITION_EVENT, adcMACId, adcValue });
			break;
		case 1:
			instance.queueEvent(new int[] { DEVICE_ACCESS_EVENT,
					ADC_MONITORING_EVENT, adcMACId, 0 });
			break;
		default:
			LOGGER.error("unknown ADC event");
		}
	}

	@Override
	public void injectJcovEvent() {
	}

	/**
	 * Prints "title: body" through the static printer and returns true whenever the print call
	 * returns normally.
	 */
	public static boolean notification(String title, String body) {
		messagePrinter.printMessage(String.format("%s: %s", title, body));
		return true;
	}
	
	@Override
	public void injectDeviceAccessEvent(int type, int param1, int param2) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("injectDeviceAccessEvent " + type + "," + param1 + ","
					+ param2);
		}
		// Passes the three values straight into slots two to four after DEVICE_ACCESS_EVENT.
		instance.queueEvent(new int[] { DEVICE_ACCESS_EVENT, type, param1, param2 });
	}

	/**
	 * Codes for the first slot of every queued record; each inject path picks one of them.
	 */
	static final int CLDC_EVENT_INVALID = -2;
	static final int CLDC_EVENT_STOP = -1;
	static final int CLDC_EVENT_KEYDOWN = 0x0;
	static final int CLDC_EVENT_KEYUP = 0x01;
	static final int CLDC_EVENT_KEYREPEAT = 0x02;
	static final int CLDC_EVENT_PENDOWN = 0x3;
	static final int CLDC_EVENT_PENUP = 0x4;
	static final int CLDC_EVENT_PENMOVE = 0x5;
	static final int CLDC_EVENT_TIMER = 0x6;
	static final int CLDC_EVENT_COMMAND = 0x7;
	static final int CLDC_EVENT_REPAINT = 0x8;
	static final int CLDC_EVENT_KEYTYPED = 0x9;
	static final int CLDC_EVENT_MMEOM = 0xa;
	static final int CLDC_EVENT_SYSTEM = 0xb;
	static final int CLDC_EVENT_CLIPBOARD = 0xd;
	static final int DEVICE_ACCESS_EVENT = 0xe;

}
