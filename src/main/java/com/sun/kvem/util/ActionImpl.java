package com.sun.kvem.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.event.EventListenerList;

/**
 * An implementation of <code>Action</code>
 * which retains the usual functionality, but
 * permits more easily overloading by a subclass,
 * by making the call to <code>actionPerformed</code>
 * and to <code>fireActionPerformed</code> separate
 * calls.
 */
public class ActionImpl extends AbstractAction {

    /**
     * The list of listeners.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Construct an <code>ActionImpl</code> with no name.
     */
    public ActionImpl() {
	super();
    }

    /**
     * Construct an <code>ActionImpl</code> with the given name.
     *
     * @param name the name
     */
    public ActionImpl(String name) {
	super(name);
    }

    /**
     * Construct an <code>ActionImpl</code> with the given name,
     * mnemonic and short description.
     *
     * @param name the name
     * @param mnemonic the mnemonic
     * @param shortDescription the short description
     */
    public ActionImpl(String name, int mnemonic, String shortDescription) {
	super(name);

	putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
	putValue(Action.SHORT_DESCRIPTION, shortDescription);
    }

    /**
     * Construct an <code>ActionImpl</code> with the given name
     * and icon.
     *
     * @param name the name
     * @param icon the icon
     */
    public ActionImpl(String name, Icon icon) {
	super(name, icon);
    }

    /**
     * Perform an action.
     *
     * @param event the action event
     */
    public void actionPerformed(ActionEvent event) {
	// Subclasses can override actionPerformed to act before or instead of notifying listeners,
	// while fireActionPerformed stays callable on its own.
	fireActionPerformed(event);
    }

    /**
     * Add an implementation specific "listener".
     *
     * @param listener the listener
     */
    public void addActionListener(ActionListener listener) {
	listenerList.add(ActionListener.class, listener);
    }

    /**
     * Notify listeners that an action has been performed.
     *
     * @param evt the action event
     */
    public void fireActionPerformed(ActionEvent evt) {
	// EventListenerList stores entries as alternating (class, listener) pairs, so the listener is
	// at odd indexes, and stepping by 2 from length-2 visits each pair.
	Object[] listeners = listenerList.getListenerList();
	// Process the listeners last to first, notifying
	// those that are interested in this event
	for (int i = listeners.length-2; i >= 0; i-=2) {
	    // A null event notifies no one; every listener gets a new event whose source is this
	    // action, not the original source.
	    if (evt != null) {
		((ActionListener)listeners[i+1]).actionPerformed(
			new ActionEvent(this, evt.getID(), evt.getActionCommand()));
	    }
	}
    }
}
