package com.sun.kvem.netmon.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** 
 * The action that filters the msges in the underlying tree
 */
class FilterAction extends AbstractAction {
    /** The NetMonPanel object that owns this action. */
    private final NetMonPanel owner;

    /**
     * Constructor.
     * 
     * @param owner the <code>NetMonPanel</code> object that owns this
     * action.
     */
    FilterAction(final NetMonPanel owner, final String name) {
      super(name);
      this.owner = owner;
    }

    /**
     * @see javax.swing.Action#actionPerformed
     */
    public void actionPerformed(final ActionEvent ae) {
        // Re-storing the same filter changes nothing; filter() applies it and checks the box.
        owner.setFilter(owner.currentFilter);
        owner.filter();
    }
}
