/*
 * Opens a modal filter-settings dialog for the owning panel and, when the dialog returns a filter,
 * stores it as the panel's current filter, saves filters through the parent and applies it. The
 * dialog class is chosen by reflection from the default type reported by a new instance of the
 * panel's content type, with a fallback to the dflt subpackage.
 */
package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.WindowConstants;

/**
 * The action invoked when the user pressed the filter settings
 * button
 */
class FilterSettingsAction extends AbstractAction {
    /** The NetMonPanel object that owns this action. */
    private final NetMonPanel owner;

    /**
     * Constructor.
     *
     * @param owner the <code>NetMonPanel</code> object that owns this
     * action.
     */
    FilterSettingsAction(final NetMonPanel owner, final String name) {
      super(name);
      this.owner = owner;
    }

    /**
     * @see javax.swing.Action#actionPerformed
     */
    public void actionPerformed(final ActionEvent ae) {
        try {
            // A throwaway instance of contentType is created only to ask for its default type,
            // which names a subpackage: type T selects com.sun.kvem.netmon.gui.T.MsgFilterDialog.
            String strType =
             ((DisplayableMsg)owner.contentType.newInstance()).getDefaultType();
            String packageName = "com.sun.kvem.netmon.gui.";
            Class clazz;
            try {
                clazz =
                    Class.forName(packageName + strType + ".MsgFilterDialog");
            } catch (ClassNotFoundException cnfe) {
                // Types without their own dialog class use the shared one in the dflt subpackage.
                clazz = Class.forName(packageName + "dflt.MsgFilterDialog");
            }

            final MsgFilterDialog dialog =
                (MsgFilterDialog)clazz.newInstance();
            dialog.setTitle(
                ToolkitResources.getString("NETMON_MESSAGE_FILTER") +
                " (" + owner.getName() + ")");
            dialog.setFilter(owner.currentFilter);
            dialog.pack();
            dialog.setLocationRelativeTo(owner.parent);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // Modal must be set before setVisible so that setVisible blocks until the dialog
            // closes and getFilter is read only afterwards.
            dialog.setModal(true);
            dialog.setVisible(true);
            Filter newFilter = dialog.getFilter();
            // A null result leaves the current filter untouched.
            if (newFilter != null) {
                owner.currentFilter = newFilter;

                // save the filters
                owner.parent.saveFilters();

                // If filtering is already on, the new filter is applied at once; otherwise only
                // the check box is selected here.
                if (owner.filterChkBox.isSelected()) {
                    owner.setFilter(owner.currentFilter);
                    owner.filter();
                } else
                    owner.filterChkBox.setSelected(true);
            }
        } catch (Exception e) {
            // Any failure, including reflection errors, is logged rather than passed to the
            // caller.
            Debug.warning(e.toString());
            NetMonPanel.debug.exception(2, e);
        }

    }
}
