/*
 * Drives ProviderEditDialog on the Swing event thread for provider A, with one info line and two
 * tag prices. It checks that renaming the provider renames the table's keys and keeps their
 * values. It also checks that OK writes edited prices back into the same Properties after the user
 * has reordered the table's columns.
 */
package com.sun.kvem.extension.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.kvem.sip.ui.SIPServerTest;

import java.util.Properties;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The payment provider editor: the price table of provider A with two features. */
class ProviderEditDialogTest {

    /**
     * The dialog is built on the event thread and carried out of the lambda in a one-element
     * array. The provider keeps the caller's Properties, so the caller can read what the dialog
     * saves.
     */
    private static ProviderEditDialog dialog(Properties props) throws Exception {
        props.setProperty("Pay-A-Info", "ad, USD, x");
        props.setProperty("Pay-A-Tag-0", "5");
        props.setProperty("Pay-A-Tag-1", "7");
        ProviderInfo provider = new ProviderInfo();
        provider.setName("A");
        provider.setTagProperties(props);
        ProviderEditDialog[] dlg = new ProviderEditDialog[1];
        SwingUtilities.invokeAndWait(() -> dlg[0] = new ProviderEditDialog(null, provider, 1));
        return dlg[0];
    }

    @Test
    void renamingTheProviderKeepsItsPrices() throws Exception {
        ProviderEditDialog dlg = dialog(new Properties());
        JTable table = SIPServerTest.find(dlg, JTable.class, null);
        // Only the name field's text changes, with no OK, yet the table's keys already follow the
        // new name.
        SwingUtilities.invokeAndWait(() -> SIPServerTest.find(dlg, JTextField.class, null).setText("B"));
        assertEquals("Pay-B-Tag-1", table.getValueAt(1, 0));
        assertEquals("7", table.getValueAt(1, 1));
        SwingUtilities.invokeAndWait(dlg::dispose);
    }

    @Test
    void okSavesThePricesWithTheValueColumnMovedFirst() throws Exception {
        Properties props = new Properties();
        ProviderEditDialog dlg = dialog(props);
        JTable table = SIPServerTest.find(dlg, JTable.class, null);
        // edit is queued with invokeLater and the test waits until the dialog shows, so the test
        // thread stays free to act while the dialog is open.
        SwingUtilities.invokeLater(dlg::edit);
        SIPServerTest.await(dlg::isShowing);
        SwingUtilities.invokeAndWait(() -> {
            // After moveColumn(1, 0), view column 0 is the value column, so setValueAt("6", 0, 0)
            // changes Pay-A-Tag-0's price from 5 to 6; the saved properties then show that view
            // columns are mapped back to model columns.
            table.moveColumn(1, 0);
            table.setValueAt("6", 0, 0);
        });
        SIPServerTest.click(dlg.getRootPane().getDefaultButton());
        SIPServerTest.await(() -> !dlg.isShowing());
        assertEquals("6", props.getProperty("Pay-A-Tag-0"));
        assertEquals("7", props.getProperty("Pay-A-Tag-1"));
    }
}
