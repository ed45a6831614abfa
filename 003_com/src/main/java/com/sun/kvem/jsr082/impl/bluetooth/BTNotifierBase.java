package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.jsr082.bluetooth.BluetoothNotifier;
import com.sun.kvem.jsr082.bluetooth.ServiceRecordImpl;
import com.sun.kvem.jsr082.impl.io.JSR082Notifier;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.DataElement;
import javax.bluetooth.UUID;

public abstract class BTNotifierBase extends BTHandlerBase implements
		BluetoothNotifier {
	protected static final DataElement DE_L2CAP_UUID = new DataElement(
			DataElement.UUID, new UUID(0x0100));

	protected static final DataElement DE_RFCOMM_UUID = new DataElement(
			DataElement.UUID, new UUID(0x0003));

	protected static final DataElement DE_OBEX_UUID = new DataElement(
			DataElement.UUID, new UUID(0x0008));

	protected static final DataElement DE_SERIAL_PORT_UUID = new DataElement(
			DataElement.UUID, new UUID(0x1101));

	/** Service handle attribute ID. */
	protected final static int SERVICE_HANDLE_ATTR_ID = 0x0000;

	/** Service class ID attributes ID. */
	protected final static int SERVICE_CLASS_ATTR_ID = 0x0001;

	/** Service protocol attributes ID. */
	protected final static int PROTOCOL_ATTR_ID = 0x0004 ;

	/** Service name attribute ID. */
	protected final static int NAME_ATTR_ID = 0x0100;

	/** UUID: uuid of the server. */
	protected UUID serverUUID;

	/** ServiceRecord associated with the notifier. */
	protected ServiceRecordImpl serRec;

	/** The sync object for the record creation. */
	protected Object serRecLock = new Object();

	protected DataElement protocolListMC;

	protected JSR082Notifier notif;

	/**
	 * Request master switch flag.
	 */
	protected boolean master;

	/**
	 * Request authorization flag.
	 */
	protected boolean authorize;

	/**
	 * Request authentication flag.
	 */
	protected boolean authenticate;

	/**
	 * Request encryption flag.
	 */
	protected boolean encrypt;

	protected boolean isSystemUse;

	/**
	 * The record must hold the handle, class and protocol list attributes, and the list must be a
	 * DATSEQ. The sample must itself be a DATSEQ, and each of its elements must be found in the
	 * list, in any order, with extra list elements allowed.
	 */
	protected static void checkRecord(ServiceRecordImpl rec,
			DataElement sample) {
		String msg = null;
		if (rec.getAttributeValue(SERVICE_HANDLE_ATTR_ID) == null) {
			msg = "missed service handle attribue";
			throw new IllegalArgumentException(msg);
		}

		if (rec.getAttributeValue(SERVICE_CLASS_ATTR_ID) == null) {
			msg = "missed service class attribue";
			throw new IllegalArgumentException(msg);
		}

		DataElement proto = rec.getAttributeValue(PROTOCOL_ATTR_ID);
		if (proto == null) {
			msg = "missed protocol description list attribue";
			throw new IllegalArgumentException(msg);
		}

		msg = "wrong protocol description list attribue";
		if (proto.getDataType() != DataElement.DATSEQ) {
			throw new IllegalArgumentException(msg);
		}

		// Matched elements are removed from protoVec, so two equal sample elements need two equal
		// list elements.
		Vector protoVec = enum2vector(null, (Enumeration) proto.getValue());
		for (Enumeration sampleEnum = (Enumeration) sample.getValue(); sampleEnum
				.hasMoreElements();) {
			DataElement de = (DataElement) sampleEnum.nextElement();
			if (!checkContains(de, protoVec)) {
				msg = "wrong protocol description list attribue";
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/**
	 * A plain element matches through removeElement, which uses equals and removes the first
	 * match. For a sequence, each child must be found inside some sequence element of main.
	 */
	private static boolean checkContains(DataElement sample, Vector main) {
		if (sample.getDataType() != DataElement.DATSEQ) {
			return main.removeElement(sample);
		}
		// else sub -set

		Vector tmpVector = new Vector();
		for (Enumeration sampleEnum = (Enumeration) sample.getValue(); sampleEnum
				.hasMoreElements();) {
			boolean res = false;
			DataElement childDE = (DataElement) sampleEnum.nextElement();
			for (int i = 0; i < main.size(); i++) {
				DataElement de = (DataElement) main.elementAt(i);
				if (de.getDataType() == DataElement.DATSEQ) {
					// tmpVector is refilled from each candidate, so removals there never change
					// main. Two sample sequences may therefore match the same list sequence.
					enum2vector(tmpVector, (Enumeration) de.getValue());
					if (checkContains(childDE, tmpVector)) {
						res = true;
						break;
					}
				}
			}

			if (!res) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Clears and refills dst when one is given; otherwise creates a new vector.
	 */
	private static Vector enum2vector(Vector dst, Enumeration src) {
		if (dst == null) {
			dst = new Vector();
		} else {
			dst.removeAllElements();
		}

		while (src.hasMoreElements()) {
			dst.addElement(src.nextElement());
		}
		return dst;
	}

	/**
	 * The handle comes from the constructor, so attribute 0x0000 is skipped to avoid setting it
	 * again. All other attributes and the device service classes are carried over.
	 */
	protected static ServiceRecordImpl copyRecord(BTNotifierBase parent,
			ServiceRecordImpl src) {
		ServiceRecordImpl dst = new ServiceRecordImpl(parent, src.getHandle());
		dst.setDeviceServiceClasses(src.getDeviceServiceClasses());

		int[] attrIDs = src.getAttributeIDs();
		for (int i = 0; i < attrIDs.length; i++) {
			if (attrIDs[i] == SERVICE_HANDLE_ATTR_ID) {
				continue;
			}

			DataElement value = src.getAttributeValue(attrIDs[i]);
			dst.setAttributeValue(attrIDs[i], value);
		}

		return dst;
	}

	/**
	 * Initializer of the BTNotifierBase object. This method is implemented
	 * in descendants.
	 * 
	 * @param notifier
	 *            JSR082Notifier object
	 * @param mode
	 *            connection mode
	 * @param serverURL
	 *            server URL
	 * @param master
	 *            switch to master request flag
	 * @param authorize
	 *            authorization request flag
	 * @param authenticate
	 *            authentication request flag
	 * @param encrypt
	 *            encryption request flag
	 * @throws IOException
	 *             if an error occurs creating the socket
	 * @throws BluetoothConnectionException
	 */
	protected abstract void initServerNotifier(JSR082Notifier notifier, int mode,
			String serverURL, boolean master, boolean authorize,
			boolean authenticate, boolean encrypt) throws IOException,
			BluetoothConnectionException;
}
