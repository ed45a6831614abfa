package com.sun.kvem.netmon.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The action that undoes any filtering that was executed to the
 * underlying tree
 */
class UnfilterAction extends AbstractAction {
    /** The NetMonPanel object that owns this action. */
    private final NetMonPanel owner;

    /**
     * Constructor.
     *
     * @param owner the <code>NetMonPanel</code> object that owns this
     * action.
     */
    UnfilterAction(final NetMonPanel owner, final String name) {
      super(name);
      this.owner = owner;
    }

    /**
     * @see javax.swing.Action#actionPerformed
     */
    public void actionPerformed(final ActionEvent ae) {
        // Shows all messages but keeps the stored filter for the next check, and unchecks the box.
        owner.unfilter();
    }

}
