/*
 * Drives LocationBridge directly, and the LMManager and LMLandmarkEditDialog windows, then reads a
 * store back by deserializing its file from LocationBridge.WORK_DIR. Each store-writing test names
 * its store with System.nanoTime, so repeated runs never meet earlier data. The window tests are
 * skipped without a display and reuse SIPServerTest's helpers to find components, click and wait.
 * They dispose what they opened in finally blocks, so a failed assertion leaves no window behind
 * for the next test.
 */
package com.sun.kvem.location.ui.lmsmanager;

import static org.junit.jupiter.api.Assertions.*;
import static com.sun.kvem.sip.ui.SIPServerTest.find;

import com.sun.kvem.location.AddressInfo;
import com.sun.kvem.location.Landmark;
import com.sun.kvem.location.LandmarkDB;
import com.sun.kvem.location.LocationBridge;
import com.sun.kvem.location.QualifiedCoordinates;
import com.sun.kvem.sip.ui.SIPServerTest;
import com.sun.kvem.util.ToolkitResources;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Landmark stores as the landmark manager (Utilities > Manage Landmarks) keeps them through
 * LocationBridge: landmarks with coordinates, address and categories written to the store's file
 * under appdb/location, edited and deleted by record id.
 */
class LandmarkStoresTest {

    /**
     * Builds a landmark in Prague with only address field 4 set, a NaN horizontal accuracy, a
     * vertical accuracy of 10 and the given category names.
     */
    static Landmark landmark(String name, String... categories) {
        AddressInfo address = new AddressInfo();
        address.setField(4, "Prague");
        Landmark landmark = new Landmark(name, "Old town",
                new QualifiedCoordinates(50.087, 14.421, 200f, Float.NaN, 10f), address);
        landmark.setCategories(categories);
        return landmark;
    }

    /**
     * The store's file is WORK_DIR/<store><LMS_EXT> and holds a single serialized LandmarkDB; the
     * stream is closed before the object is returned.
     */
    static LandmarkDB readStoreFile(String store) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(LocationBridge.WORK_DIR, store + LocationBridge.LMS_EXT)))) {
            return (LandmarkDB) in.readObject();
        }
    }

    @Test
    void landmarksWithCategoriesAreKeptInTheStoreFile() throws Exception {
        String store = "kept" + System.nanoTime();
        LocationBridge.addStoreName(store);
        LocationBridge.addCategoryToStore("capital", store);
        // Brno is added first and deleted at the end, so the file must hold one landmark, and the
        // delete must go by Brno's record id, not by position.
        int gone = LocationBridge.addLandmarkToStore(landmark("Brno").serialize(), store);
        Landmark prague = landmark("Prague", "capital");
        int id = LocationBridge.addLandmarkToStore(prague.serialize(), store);
        prague.setDescription("Old town square");
        // The update is addressed by the id returned from the add, and the saved record must keep
        // that id, as checked below.
        LocationBridge.updateLandmarkInStore(store, id, prague.serialize());
        LocationBridge.deleteLandmarkFromStore(gone, store);

        LandmarkDB saved = readStoreFile(store);
        assertEquals(1, saved.getLandmarkCount());
        assertEquals("[capital]", saved.getCategories().toString());
        Landmark read = saved.getLandmark(0);
        assertEquals(id, read.getRecordId());
        assertEquals("Prague", read.getName());
        assertEquals("Old town square", read.getDescription());
        assertArrayEquals(new String[] {"capital"}, read.getCategories());
        assertEquals(50.087, read.getQualifiedCoordinates().getLatitude());
        // The NaN horizontal accuracy given in landmark() must come back as NaN after the write
        // and read.
        assertTrue(Float.isNaN(read.getQualifiedCoordinates().getHorizontalAccuracy()));
        assertEquals(10f, read.getQualifiedCoordinates().getVerticalAccuracy());
        assertEquals("Prague", read.getAddressInfo().getField(4));
        // Field 2 was never set, so it must read back as null.
        assertNull(read.getAddressInfo().getField(2));
        // Latitude 91 is outside the valid range, so the constructor must reject it.
        assertThrows(IllegalArgumentException.class,
                     () -> new QualifiedCoordinates(91, 0, 0f, 0f, 0f));
    }

    @Test
    void deletingACategoryRewritesEachLandmarkAtItsRecord() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String store = "categories" + System.nanoTime();
        LocationBridge.addStoreName(store);
        LocationBridge.addCategoryToStore("sights", store);
        int first = LocationBridge.addLandmarkToStore(landmark("First", "sights").serialize(), store);
        LocationBridge.addLandmarkToStore(landmark("Second", "sights").serialize(), store);
        LocationBridge.addLandmarkToStore(landmark("Third", "sights").serialize(), store);
        // Second and Third keep their own record ids after First goes, so the later rewrite has to
        // go by those ids; the checks below expect exactly those two, in order.
        LocationBridge.deleteLandmarkFromStore(first, store);

        // LMManager.open runs on the event thread, and the loop polls up to 200 times at 100 ms,
        // about 20 seconds, for a showing LMManager.
        SwingUtilities.invokeLater(() -> LMManager.open(new JFrame()));
        LMManager manager = null;
        for (int i = 0; i < 200 && manager == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                // A window that doesn't match leaves the earlier value in place, so the last
                // showing LMManager in the list is kept.
                manager = w instanceof LMManager && w.isShowing() ? (LMManager) w : manager;
            }
        }
        assertNotNull(manager, "the landmark manager opened");
        try {
            // The category is deleted through the manager, and dispose runs even if the delete
            // throws.
            manager.deleteCategoryFromStore("sights", store);
        } finally {
            manager.dispose();
        }

        LandmarkDB saved = readStoreFile(store);
        assertEquals(2, saved.getLandmarkCount());
        assertEquals("Second", saved.getLandmark(0).getName());
        assertEquals("Third", saved.getLandmark(1).getName());
        // The deleted category must be gone from each landmark's categories and from the store's
        // own category list.
        assertEquals(0, saved.getLandmark(0).getCategories().length);
        assertEquals(0, saved.getCategories().size());
    }

    @Test
    void renamingInTheEditDialogKeepsTheCoordinates() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The description and address are null, so only the name is edited, and the coordinates
        // must come through unchanged.
        Landmark landmark = new Landmark("Pizzeria", null,
                new QualifiedCoordinates(50.0875, 14.4213, 235.5f, 10f, 20f), null);
        // invokeLater rather than invokeAndWait, so the test thread stays free to find the dialog
        // while edit() runs; showing then waits for the dialog to appear.
        SwingUtilities.invokeLater(() -> new LMLandmarkEditDialog(null, landmark, new String[0]).edit());
        LMLandmarkEditDialog dialog = SIPServerTest.showing(LMLandmarkEditDialog.class);
        // The first JTextField in the dialog is taken as the name field.
        SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class, null).setText("Pizzeria Roma"));
        SIPServerTest.click(find(dialog, JButton.class, "OK"));
        // The Landmark passed in is changed in place once OK is handled, and await polls for the
        // new name.
        SIPServerTest.await(() -> "Pizzeria Roma".equals(landmark.getName()));
        // Coordinates with four decimal places must come back exactly as given after the rename.
        assertEquals(50.0875, landmark.getQualifiedCoordinates().getLatitude());
        assertEquals(14.4213, landmark.getQualifiedCoordinates().getLongitude());
    }

    @Test
    void removeCategoryAsksUnderItsTitle() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        SwingUtilities.invokeLater(() -> LMManager.open(new JFrame()));
        LMManager manager = SIPServerTest.showing(LMManager.class);
        // The button is found by its localized label from ToolkitResources, so the lookup follows
        // the resource text.
        JButton remove = find(manager, JButton.class,
                ToolkitResources.getString("LOCATION_EXT.LMS_BTN_REMOVE_CATEGORY"));
        // The first action listener is called directly with the command RemoveCategory.
        // invokeLater keeps the test thread free while the confirmation dialog is up.
        SwingUtilities.invokeLater(() -> remove.getActionListeners()[0].actionPerformed(
                new ActionEvent(remove, ActionEvent.ACTION_PERFORMED, "RemoveCategory")));
        String title = ToolkitResources.getString("LOCATION_EXT.LMS_REMOVE_CATEGORY_TITLE");
        try {
            // Passes once a showing JDialog carries the remove-category title. The finally block
            // disposes every JDialog and the manager whether or not the dialog appeared.
            SIPServerTest.await(() -> Arrays.stream(Window.getWindows()).anyMatch(
                    w -> w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())));
        } finally {
            Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose);
            manager.dispose();
        }
    }
}
