/*
 * Offers a Swing file chooser with two filters and a preview accessory. Each filter accepts
 * directories plus files whose names end in a dot followed by an extension read from resources.
 * The constructor registers the filters and a property listener. When the selected file changes to
 * a non-directory, the listener casts the accessory to Preview and calls preview, which scales the
 * image to fit the label and shows the file length. Any accessory set later must therefore extend
 * Preview, or the cast fails.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * This class is designed for choosing PNG or BIN files.
 */
public class JBinaryFileChooser extends JFileChooser {

    /**
     * An array of String with extensions for filtering png and bin file types.
     */
    private static final String extensions[] = {ToolkitResources.getString("MIA.PNG_FILE_EXTENSION"),
                                                ToolkitResources.getString("MIA.BIN_FILE_EXTENSION")};

    /**
     * An array of String with descriptions for filtering png and bin file types.
     */
    private static final String descriptions[] = {ToolkitResources.getString("MIA.PNG_FILE_DESCRIPTION"),
                                                  ToolkitResources.getString("MIA.BIN_FILE_DESCRIPTION")};

    /**
     * Filters for filtering png and bin file types.
     */
    private static final FileFilter filters[] = {
        /** png file filter */
        new FileFilter() {
            public boolean accept(File f) {
                String fname = f.getName();
                // Directories are accepted so the user can still navigate. The match is a
                // case-sensitive suffix test on the name with the dot prepended.
                return f.isDirectory() || fname.endsWith("."+extensions[0]);
            }
            public String getDescription() {
                return descriptions[0];
            }
        },
        /** bin file filter */
        new FileFilter() {
            public boolean accept(File f) {
                String fname = f.getName();
                return f.isDirectory() || fname.endsWith("."+extensions[1]);
            }
            public String getDescription() {
                return descriptions[1];
            }
        }
    };

    /**
     * Construct component
     *
     * @param title dialog title
     */
    public JBinaryFileChooser(String title) {
        setDialogTitle(title);


        for (int i = 0; i < filters.length; i++) {
            addChoosableFileFilter(filters[i]);
        }

        // Installed before the listener exists, so the first selection event already finds a
        // Preview accessory.
        setAccessory(new ImagePreviewPanel());
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();
                // Only selection changes trigger a preview, not directory or filter changes.
                if (prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
                    File f = getSelectedFile();
                    // A cleared selection or a directory leaves the panel showing the previous
                    // image and size.
                    if (f == null || f.isDirectory()) {
                        return;
                    }

                    JComponent acc = getAccessory();
                    if (acc != null) {
                        ((Preview)acc).preview(f);
                    }
                }
            }
        });
    }

    /**
     * Preview component.
     */
    abstract class Preview extends JPanel {

        /**
         * Preview bin or png file.
         *
         * @param f opened file
         */
        public void preview(File f){};
    }

    /**
     * Panel for preview png file.
     */
    class ImagePreviewPanel extends Preview {
        JLabel   fsize = new JLabel(ToolkitResources.getString("MIA.SIZE_LABEL") + ": ", JLabel.CENTER);
        JLabel   preview = new JLabel("", JLabel.CENTER);
        /**
         * Scratch values overwritten on every preview call, not kept between calls.
         */
        Dimension size;
        Insets   insets;

        public ImagePreviewPanel() {
            super();
            JLabel label = new JLabel(ToolkitResources.getString("MIA.PREVIEW_LABEL"), JLabel.CENTER);
            setBorder(BorderFactory.createEtchedBorder());
            setLayout(new BorderLayout());
            // This preferred size sets the area that preview later reads back to fit the image.
            preview.setPreferredSize(new Dimension(150, 150));
            // The 10-pixel empty border comes back as insets, which shrink the usable area by 20
            // pixels in each direction.
            preview.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            add(label, BorderLayout.NORTH);
            add(preview, BorderLayout.CENTER);
            add(fsize, BorderLayout.SOUTH);
        }

        /**
         * Preview png file.
         *
         * @param f opened file
         */
        public void preview(File f) {
            // Read on each call so the image fits the label's current size after layout or
            // resizing.
            size = preview.getSize();
            insets = preview.getInsets();

            ImageIcon imIcon = new ImageIcon(f.getPath());
	    int iW = imIcon.getIconWidth();
	    int iH = imIcon.getIconHeight();
	    int dW;
	    int dH;
	    // The longer side is fitted to the matching label dimension and the other is scaled by the
	    // same ratio. With a 150x150 label the inner area is 130, so a 400x200 image gets dW=130,
	    // scale 0.325, dH=65. A 100x260 image gets dH=130, scale 0.5, dW=50. Smaller images are
	    // scaled up.
	    if (iW >= iH){
                dW = (int)size.getWidth() - insets.right - insets.left;
                double scale = (double)dW/iW;
		dH = (int)(iH*scale);
	    } else {
                dH = (int)size.getHeight() - insets.top - insets.bottom;
                double scale = (double)dH/iH;
		dW = (int)(iW*scale);
	    }

	    ImageIcon imIcon2 = new ImageIcon(
		imIcon.getImage().getScaledInstance(dW, dH, Image.SCALE_SMOOTH));

            preview.setIcon(imIcon2);
            // Shows File.length(), the size in bytes, which is 0 for a file that does not exist.
            fsize.setText(ToolkitResources.getString("MIA.SIZE_LABEL")
                          + ": " + f.length());
        }
    }
}
