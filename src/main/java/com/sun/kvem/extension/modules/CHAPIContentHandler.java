/*
 * Holds one content handler's settings: class name, ID, and lists of types, suffixes, access
 * entries, actions and locales, plus a table of localised action labels. The actions and locales
 * lists are wrappers whose indexed add and remove also resize that table: adding a locale inserts
 * a row with one null slot per action, and adding an action inserts a null slot at the same index
 * in every row. Replacing an element with set leaves the table alone. clone gives an independent
 * copy with fresh lists and wrappers.
 */
package com.sun.kvem.extension.modules;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class CHAPIContentHandler implements Cloneable {

    /**
     * Start as empty strings, so the getters never return null for a new handler.
     */
    private String className = new String();
    private String ID = new String();
    private List types = new ArrayList();
    private List suffixes = new ArrayList();
    private List access = new ArrayList();
    private List actions = new ActionsList(new ArrayList());
    private List locales = new LocalesList(new ArrayList());
    /**
     * List of lists; rows are added and removed in step with locales, and each row's slots in step
     * with actions.
     */
    private List localisedActions = new ArrayList();

    /**
     * Only the indexed add and remove are overridden; AbstractList routes add(Object), iterator
     * removal and clear through them, so every structural change resizes the table.
     */
    private class ActionsList extends AbstractList {
        private List delegate;

        public ActionsList(List t) {
            delegate = t;
        }

        public Object get(int index) {
            return delegate.get(index);
        }

        public int size() {
            return delegate.size();
        }

        public Object set(int index, Object element) {
            return delegate.set(index, element);
        }

        public void add(int index, Object element) {
            delegate.add(index, element);
            // Runs after the delegate changes, at the same index, so table slots stay aligned with
            // action positions.
            addedAction(index);
        }

        public Object remove(int index) {
            Object obj = delegate.remove(index);
            removedAction(index);
            return obj;
        }
    }

    /**
     * Works like ActionsList but adds or drops a whole row of the table.
     */
    private class LocalesList extends AbstractList {
        private List delegate;

        public LocalesList(List t) {
            delegate = t;
        }

        public Object get(int index) {
            return delegate.get(index);
        }

        public int size() {
            return delegate.size();
        }

        public Object set(int index, Object element) {
            return delegate.set(index, element);
        }

        public void add(int index, Object element) {
            delegate.add(index, element);
            addedLocale(index);
        }

        public Object remove(int index) {
            Object obj = delegate.remove(index);
            removedLocale(index);
            return obj;
        }
    }

    public CHAPIContentHandler() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getID() {
        return ID;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public List getTypes() {
        return types;
    }

    public List getSuffixes() {
        return suffixes;
    }

    public List getAccess() {
        return access;
    }

    public List getActions() {
        return actions;
    }

    public List getLocales() {
        return locales;
    }

    public String getLocalisedAction(int actionIndex, int localeIndex) {
        // Throws IndexOutOfBoundsException if either index is outside the table; an unset slot
        // yields an empty string.
        String s = (String) ((List) localisedActions.get(actionIndex)).get(localeIndex);
        return s != null ? s : "";
    }

    public void setLocalisedAction(int actionIndex, int localeIndex, String label) {
        ((List) localisedActions.get(actionIndex)).set(localeIndex, label);
    }

    private void cloneFrom(CHAPIContentHandler c) {
        types = new ArrayList(c.types);
        suffixes = new ArrayList(c.suffixes);
        access = new ArrayList(c.access);
        // New wrappers are made here, where this is the clone, so later edits update the clone's
        // table; the shallow copies from super.clone would still update the original's.
        actions = new ActionsList(new ArrayList(c.actions));
        locales = new LocalesList(new ArrayList(c.locales));

        int num = c.localisedActions.size();
        localisedActions = new ArrayList(num);
        // Rows are copied too, so setLocalisedAction on the copy leaves the original untouched;
        // the label strings themselves are shared.
        for (int i = 0; i < num; i++) localisedActions.add(new ArrayList((List) c.localisedActions.get(i)));
    }

    public Object clone() {
        try {
            CHAPIContentHandler c = (CHAPIContentHandler) super.clone();
            c.cloneFrom(this);
            return c;
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void addedAction(int idx) {
        Iterator it = localisedActions.iterator();
        // Inserts null at idx in every row; with no rows nothing happens.
        for (List l; it.hasNext(); (l = (List) it.next()).add(idx, null));
    }

    private void removedAction(int idx) {
        Iterator it = localisedActions.iterator();
        for (List l; it.hasNext(); (l = (List) it.next()).remove(idx));
    }

    private void addedLocale(int idx) {
        // Arrays.asList gives a fixed-size list of actions.size() nulls; copying it into an
        // ArrayList lets addedAction and removedAction grow and shrink the row later.
        List n = Arrays.asList(new Object[actions.size()]);
        localisedActions.add(idx, new ArrayList(n));
    }

    private void removedLocale(int idx) {
        localisedActions.remove(idx);
    }

}
