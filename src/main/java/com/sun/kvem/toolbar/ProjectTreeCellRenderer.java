/*
 * Renders project tree nodes. File nodes show their bare name, and non-directory files get an icon
 * chosen by extension. Icons come first from a per-renderer map, then from user Preferences (PNG
 * bytes stored under the extension), then from the file chooser's view of an empty temp file. A
 * newly found icon is saved to both stores, so later sessions skip the temp-file step.
 */
package com.sun.kvem.toolbar;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.filechooser.FileView;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ProjectTreeCellRenderer extends DefaultTreeCellRenderer {

        /**
         * One chooser shared by all renderers, used only as the source of the look-and-feel file
         * view and as the component the icon is painted for.
         */
        private static final JFileChooser globalChooser = new JFileChooser();

        /**
         * Keyed by extension and held per renderer, so a new renderer starts empty but can still
         * find icons in Preferences.
         */
        private Map cache = new HashMap();
        public Component getTreeCellRendererComponent(JTree tree,
        Object node, boolean sel, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {

            if (node instanceof File) {
                File file = (File)node;
                String fileName = file.getName();
                // The superclass gets the name rather than the File, so the label shows
                // "Main.java" instead of the full path that File.toString would give.
                super.getTreeCellRendererComponent(tree, fileName, sel, expanded, leaf, row, hasFocus);
                // Directories keep the folder icon already set by the superclass.
                if (!file.isDirectory()) {
                    setIcon(getIconForType(fileName));
                }
                return this;
            } else {
                return super.getTreeCellRendererComponent(tree, node, sel, expanded, leaf, row,
                hasFocus);
            }
        }

        public Icon getIconForType(String fileName) {

            try {
            // E.g. "Main.java" gives "java", while "README" and "notes." both fall back to
            // "unknown"; only the last dot counts, so "a.tar.gz" gives "gz".
            int dot = fileName.lastIndexOf('.');
            String ext = "unknown";
            if ((dot >= 0) && (dot != fileName.length() -1)) {
                ext = fileName.substring(dot + 1);
            }
            Icon cachedIcon = (Icon)cache.get(ext);
            if (cachedIcon != null) {
                return cachedIcon;
            } else {
                Icon icon;

                Preferences p = Preferences.userNodeForPackage(getClass());
                byte[] iconData = p.getByteArray(ext, null);
                if (iconData != null) {
                    icon = new ImageIcon(iconData);
                } else {

                    FileView view = globalChooser.getUI().getFileView(globalChooser);

                    // the system icon for an extension is taken from an empty temporary file
                    File tempFile = File.createTempFile("iconTemp", "." + ext);
                    tempFile.createNewFile();
                    icon = view.getIcon(tempFile);
                    tempFile.delete();

                    // A blank 16x16 icon is used when the view has none, so both the cache and the
                    // PNG below always get a value.
                    if (icon == null) {
                        icon = new Icon() {
                            public void paintIcon(Component c, Graphics g,
                            int x, int y) {}
                            public int getIconWidth() {return 16;}
                            public int getIconHeight() {return 16;}
                        };
                    }

                    // The icon is painted into an ARGB image and stored as PNG, so later runs load
                    // those bytes instead of asking the file view again.
                    BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics g = bi.getGraphics();
                    icon.paintIcon(globalChooser, g, 0, 0);
                    g.dispose();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(bi, "png", out);
                    p.putByteArray(ext, out.toByteArray());
                }
                // This run caches the icon object itself, while later runs get an ImageIcon built
                // from the stored PNG.
                this.cache.put(ext, icon);
                return icon;
            }

            } catch (IOException e) {

                // An I/O failure, from the temp file or from the PNG encoding, leaves the cache
                // untouched and yields a null icon.
                e.printStackTrace();
            }
            return null;
        }
    }
