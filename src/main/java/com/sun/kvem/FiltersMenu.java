/*
 * Builds a radio-button menu of image filters: an initially selected no-filter entry, a separator,
 * then one entry per registry filter. Choosing an entry hands its filter, or null for no filter,
 * to the registry's update method.
 */
package com.sun.kvem;

import com.sun.jme.emulator.ui.FilterRegistry;
import com.sun.jme.toolkit.ui.util.Menu;

import java.awt.event.ActionEvent;
import java.awt.image.RGBImageFilter;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

public class FiltersMenu extends Menu {
    private FilterRegistry filterRegistry;
    
    public void setFilterRegistry(FilterRegistry filterRegistry) {
        this.filterRegistry = filterRegistry;
    }
    
    @SuppressWarnings("unchecked")
    public void start() {
        ButtonGroup bg = new ButtonGroup();
        JMenuItem item = item("No Filter", null);
        item.setSelected(true);
        bg.add(add(item));
        add(new JSeparator());
        // The registry must be set before start is called. Each filter's toString becomes its
        // label, and the shared button group keeps only one entry selected at a time.
        for (RGBImageFilter imageFilter : (List<RGBImageFilter>) (List) filterRegistry.getFilters()) {
            bg.add(item(imageFilter.toString(), imageFilter));
        }
    }
    private JMenuItem item(String name, final RGBImageFilter filter) {
        return (JMenuItem) add(new JRadioButtonMenuItem(new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                filterRegistry.update(null, filter);
            }
        }));
    }
}
