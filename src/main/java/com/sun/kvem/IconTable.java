package com.sun.kvem;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of the device icons, keyed by icon name.
 */
public class IconTable {

    private Hashtable icons = new Hashtable();

    protected IconTable() {
        this(true);
    }

    /**
     * The external screen (isMain false) reads its icons from "external.icon.*".
     */
    protected IconTable(boolean isMain) {
        // Icons with the same name would overwrite one another; the last one read wins.
        Icon[] all = Icon.createIcons(isMain ? "icon." : "external.icon.");
        for (int c = 0; c < all.length; c++) {
            Icon icon = all[c];
            icons.put(icon.getName(), icon);
        }
    }

    public static IconTable create() {
        return new IconTable();
    }

    public static IconTable create(boolean isMain) {
        return new IconTable(isMain);
    }


    /**
     * Returns null for an unknown name.
     */
    public Icon getIcon(String name) {
        return (Icon) icons.get(name);
    }


    public Enumeration icons() {
        return icons.elements();
    }

}
