package com.sonyericsson.sdkme.tools;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog that allows the user to pick from a list of MIDlets.
 */
public final class ListDialog extends JDialog {

    private static ListDialog instance;
    /**
     * Selection is static and shared, is cleared by initialize() and belongs to the most
     * recent instance only.
     */
    private static com.sonyericsson.sdkme.common.MidletEntry selectedEntry = null;

    private JList list;

    /**
     * Initialize the UI for use.
     *
     * @param midletList the midlets to display
     * @param title the title bar string
     * @param message the display message at the top of the dialog
     */
    public static final void initialize( Object[] midletList, String title, String message ) {
        // Initialize the dialog, prepare the MIDlet selection, etc.
        setSelected( null );
        instance = new ListDialog( midletList, title, message );
    }

    /**
     * Displays the dialog created by initialize(). Note that you must call
     * initialize() before attempting to show the dialog.
     *
     * @return the selected MIDlet entry, or null if none was chosen
     */
    public static final com.sonyericsson.sdkme.common.MidletEntry showDialog() {

        if ( instance != null ) {
            instance.setVisible( true );
        }
        else {
            System.err.println( "ListDialog requires you to call initialize " +
                                "before calling showDialog." );
        }
        // The dialog is modal, so setVisible blocks and this returns only after the dialog is
        // hidden; it returns whatever was selected last.
        return selectedEntry;
    }

    /**
     * Constructor for ListDialog.
     *
     * @param midletList array that contains the items to show
     * @param title title bar string
     * @param message descriptive string
     */
    private ListDialog( Object[] midletList, String title, String message ) {

        // The dialog is modal.
        super( (Frame)null, title, true );
        JPanel footPanel;
        JPanel listPanel;

        // Create footer buttons.
        JButton cancelButton = new JButton( "Cancel" );
        cancelButton.addActionListener( new ActionListener() {
            public final void actionPerformed( ActionEvent ae ) {
                // Clear any previous selection.
                setSelected( null );
                getInstance().setVisible( false );
            }
        });
        
        JButton setButton = new JButton( "Set" );
        setButton.addActionListener( new ActionListener() {
            public final void actionPerformed( ActionEvent ae ) {
                // Set only hides the dialog; the choice has already been stored by the selection
                // listener.
                getInstance().setVisible( false );
            }
        });
        // Stays disabled until an entry is selected, so Enter on the default button cannot close
        // the dialog with nothing chosen.
        setButton.setEnabled( false );
        
        // Make 'Set' the default button.
        JRootPane rootPane = getRootPane();
        rootPane.setDefaultButton( setButton );

        // Create listpanel
        list = new JList( midletList );
        list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        list.setCellRenderer( new EntryCellRenderer() );
        list.addListSelectionListener( new ListSelectionListener() {

            /** set button reference */
            private final JButton button;
            /** list dialog reference */
            private final ListDialog dialog;
            
            { 
                dialog = ListDialog.this;
                // Anonymous classes can capture a local only when it is effectively final;
                // setButton is never reassigned, so this compiles.
                button = setButton;
            } 

            /**
             * Called whenever the value of the selection changes.
             * @param e the event that characterizes the change.
             */
            public final void valueChanged( ListSelectionEvent e ) {
                // Clearing the selection stores null and disables Set again.
                setSelected( (com.sonyericsson.sdkme.common.MidletEntry)getList( dialog ).getSelectedValue() );

                
                if ( getSelected() != null ) {
                    button.setEnabled( true );
                } else {
                    button.setEnabled( false );
                }
            }
        });

        // Set up a double-click listener for the list so that we act like the
        // user clicked the 'Set' button directly.
        list.addMouseListener( new MouseAdapter() {
            private final JButton button;
            
            { button = setButton; }

            public final void mouseClicked( MouseEvent mev ) {
                if ( mev.getClickCount() == 2 ) {
                    // A double-click goes through the Set button, so it is ignored while the
                    // button is disabled.
                    button.doClick();
                }
            }
        });

        // Add the list to a scrollable region with a preferred and minimum size.
        JScrollPane scrollPane = new JScrollPane( list );
        // A minimum as well as a preferred size keeps the list from collapsing when the dialog is
        // packed or resized.
        scrollPane.setPreferredSize( new Dimension( 250, 80 ) );
        scrollPane.setMinimumSize( new Dimension( 250, 80 ) );
        scrollPane.setAlignmentX( 0 );

        // Set up the content pane. Add the scroll pane to a list panel to ensure
        // visibility and add some descriptive text.
        listPanel = new JPanel();
        listPanel.setLayout( new BoxLayout( listPanel, BoxLayout.Y_AXIS ) );
        JLabel textLabel = new JLabel( message );
        textLabel.setLabelFor( list );
        listPanel.add( textLabel );
        listPanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
        listPanel.add( scrollPane );
        listPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        // Add the buttons at the bottom of the dialog.
        footPanel = new JPanel();
        footPanel.setLayout( new BoxLayout( footPanel, BoxLayout.X_AXIS ) );
        footPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 10, 10 ) );
        footPanel.add( Box.createHorizontalGlue() );
        footPanel.add( cancelButton );
        footPanel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
        footPanel.add( setButton );

        // Add the content pane, and the buttons.
        Container contentPane = getContentPane();
        contentPane.add( listPanel, BorderLayout.CENTER );
        contentPane.add( footPanel, BorderLayout.SOUTH );
        pack();
    }
    
    static final com.sonyericsson.sdkme.common.MidletEntry setSelected( com.sonyericsson.sdkme.common.MidletEntry entry ) {
        return selectedEntry = entry;
    }
    
    static final ListDialog getInstance() {
        return instance;
    }

    static final JList getList( ListDialog ld ) {
        return ld.list;
    }

    static final com.sonyericsson.sdkme.common.MidletEntry getSelected() {
        return selectedEntry;
    }
}
