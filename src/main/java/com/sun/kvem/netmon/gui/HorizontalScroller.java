package com.sun.kvem.netmon.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * This is a wrapper of a JScrollPane providing it a no horizontal scroll
 * behavior when the component is displayed. The main trick is to override
 * the *setViewSize()* method of JViewport to lock the width
 * but still permit scrolling of the vertical scroller.
 */
public class HorizontalScroller extends JScrollPane {

    /**
     * Creates this wrapper for the *comp* component.
     * @param comp the viewer to fit to no horizontal scroller behavior.
     */
    public HorizontalScroller(Component comp) {
        super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
        // The viewport forces the view to the viewport's own width and to at least its height.
        // This is why horizontal scrolling never happens.
        JViewport viewPort = new JViewport() {
            public void setViewSize(Dimension size) {
                Dimension origViewerSize = getSize();

                getView().setSize(new Dimension(origViewerSize.width,
                        Math.max(size.height, origViewerSize.height)));
            }
        };
        viewPort.setView(comp);
        setViewport(viewPort);
        // Pixels scrolled per unit step of the vertical bar.
        getVerticalScrollBar().setUnitIncrement(12);
    }
}
