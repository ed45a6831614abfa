/*
 * Holds RGB image filters in the order they are added and exposes that same list to Swing as a
 * ListModel, so getSize and getElementAt read what addFilter appends. As an Observer, it takes the
 * filter sent with each notification as the active one and then repaints the registered component.
 */
package com.sun.jme.emulator.ui;

import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * A class which tracks the usable RGB filters for JME Emulator, and some
 * convenience functions for our Swing GUI so that it can display the list
 * of filters.
 * 
 */
public class FilterRegistry implements Observer, ListModel {

    private JComponent component;
    
    private List<RGBImageFilter> filters = new ArrayList<RGBImageFilter>();
    
    private RGBImageFilter activeFilter;
    
    public void setComponent(JComponent component) {
        this.component = component;
    }
    
    public void addFilter(RGBImageFilter filter) {
        filters.add(filter);
    }
    
    public List<RGBImageFilter> getFilters() {
        return filters;
    }
    
    public void setActiveFilter(RGBImageFilter filter) {
        this.activeFilter = filter;
    }
    
    public RGBImageFilter getActiveFilter() {
        return activeFilter;
    }
    
    /**
     * The notification argument must be an RGBImageFilter or null, or the cast fails. setComponent
     * must have been called first, because the component is repainted here.
     */
    public void update(Observable observable, Object arg) {
        setActiveFilter((RGBImageFilter)arg);
        component.repaint();
    }

    public int getSize() {
        return filters.size();
    }

    public Object getElementAt(int index) {
        return filters.get(index);
    }

    public void addListDataListener(ListDataListener l) {
    }

    public void removeListDataListener(ListDataListener l) {
    }
}
