package com.sun.kvem.netmon.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 *  The panel located at the right of the split pane in the &quot;Network
 *  Monitor&quot; window, this is where content viewer panels are diplayed.
 */
class MsgView extends JPanel
{
    private Properties props;

    /**
     *  Create a message view content panel.
     */
    public MsgView( Properties props )
    {
        this.props = props;
        setLayout( new BorderLayout() );
        setBackground( Color.gray );
    }

    /**
     *  Set the content viewer panel.
     */
    public void setViewerPanel( JComponent viewer )
    {
        // we're never happy with the 'natural' dimensions of a messabe
        // viewer -- so pretend that the component is very small so the
        // 'pack' operation won't expand the window horizontally to accommodate
        // the view.
        viewer.setMinimumSize( new Dimension( 0, 0 ) ); 

        // put the viewer into the split pane...
        removeAll();
        // The minimum size was zeroed just above so the split pane and any pack of the window do
        // not widen to fit this viewer.
        add( viewer );
        validate();
        invalidate();
        repaint();
    }

    /**
     *  Remove the content view panel.
     */
    public void removeViewer()
    {
        // Clears the view and relays it out so an empty gray panel shows until another viewer is
        // set.
        removeAll();
        validate();
        invalidate();
        repaint();
    }    
}
