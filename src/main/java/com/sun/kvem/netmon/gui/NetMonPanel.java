/*
 * A Swing panel that shows captured network messages of one content class: a message tree with a
 * filter and sort toolbar on the left, a detail view on the right, and a status bar with shown and
 * total counts. Incoming messages arrive through post, which hands them to the tree and refreshes
 * the counts; clearing, loading and filtering also go through the tree and then the status update.
 * One current filter is shared by the filter check box, the settings dialog and saveFilter. The
 * check box listener runs the filter or unfilter action, so initActions must run before the
 * toolbar is built.
 */
package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;
import com.sun.kvem.netmon.util.AcceptAllFilter;
import com.sun.kvem.netmon.util.Filter;
import com.sun.kvem.netmon.util.GroupMsgComparator;
import com.sun.kvem.netmon.util.TimeMsgComparator;
import com.sun.kvem.netmon.util.URLMsgComparator;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultMutableTreeNode;

public class NetMonPanel extends JPanel implements MsgListener {
    private static final Debug debug = 
                           Debug.create(NetMonPanel.class);

    /**
     * Only the width of 240 matters here; the height of 0 is left to the split pane's layout.
     */
    private static final Dimension TREE_SIZE = new Dimension(240, 0);
    private static final Dimension STATUS_BAR_SIZE = new Dimension(0, 25);
    JSplitPane splitPane = new JSplitPane();

    MsgView msgView;
    MsgJTree msgTree;
    JScrollPane treeScroll;

    JLabel statusText = new JLabel();            
    JPanel statusBar = new JPanel();
    MessageFormat statusFormat;
    Properties props;
    Class contentType;

    private JCheckBox filterChkBox;

    //toolbar
    private String imageRoot = ToolkitDirs.LIB  + 
			       "images" +
			       File.separator;

    private ImageIcon filterIcon = 
             new ImageIcon(imageRoot + "filter.gif");

    /**
     * Stays null only until the constructor installs the accept-all filter; saveFilter and the
     * settings dialog read it without a null check.
     */
    private Filter currentFilter = null;	

    Action filterAction;
    Action unfilterAction;
    Action filterSettingsAction;	     	   

    private NetMonFrame parent;
    
    
    /**
     * contentType must be a DisplayableMsg class with a public no-argument constructor, since the
     * settings action instantiates it, and its simple name keys the saved filter XML. The name
     * appears in the filter dialog title, and the frame positions that dialog and persists
     * filters.
     */
    public NetMonPanel(Properties props,
                       String name, 
                       Class  contentType,
                       NetMonFrame frame) {

	this.props = props;
        setName(name);
        this.contentType = contentType;	
        this.parent = frame;
        
        // Must precede getFilterPanel, because the settings button is built from
        // filterSettingsAction and the check box listener calls filterAction and unfilterAction.
        initActions();

	statusFormat = 
	    new MessageFormat(ToolkitResources.getString(
                                        "NETMON_STATUS_BAR_FORMAT"));	
	msgView = new MsgView(props);
	msgTree= new MsgJTree(props, msgView);
        
	treeScroll = new HorizontalScroller(msgTree);

	treeScroll.setPreferredSize(TREE_SIZE);


	setLayout(new BorderLayout());


	JPanel msgPanel = new JPanel(new BorderLayout());
	msgPanel.add(treeScroll, BorderLayout.CENTER);

	msgPanel.add(getFilterPanel(), BorderLayout.SOUTH);

	splitPane.setLeftComponent(msgPanel);
	splitPane.setRightComponent(msgView);

	add(splitPane, BorderLayout.CENTER);

	statusBar.setPreferredSize(STATUS_BAR_SIZE);
	statusBar.setLayout(new FlowLayout(FlowLayout.LEFT));
	statusBar.add(statusText);
	statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
	add(statusBar,  BorderLayout.SOUTH);


        msgTree.setScrollsOnExpand(true);

        // Only stores the accept-all filter; nothing is applied to the tree until filter() runs,
        // and the check box starts unselected.
        setFilter(AcceptAllFilter.instance());
    }


    /**
     *
     * Builds filter panel with check box for
     * filter action and a drop down for sort comparator.
     *
     */
    private JToolBar getFilterPanel() {

        JToolBar filterToolbar = new JToolBar();

        Dimension iconSeparator = new Dimension(20, 20);	       

        
        filterChkBox = new JCheckBox(
                  ToolkitResources.getString("FILTER"));
	filterChkBox.setToolTipText(
                     ToolkitResources.getString(
                     "FILTER_CHK_BOX_TOOLTIP"));
             
	// The mnemonic is the first character of the resource string, so that string must not be
	// empty.
	filterChkBox.setMnemonic(
                  ToolkitResources.getString(
		  "FILTER_CHK_BOX_SHORTCUT").charAt(0));




        // filter() and unfilter() call setSelected with the state the box already has, which fires
        // no further item event, so the listener does not loop.
        filterChkBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() ==
                    ItemEvent.SELECTED) {
                    filterAction.actionPerformed(
                                            new ActionEvent(e.getSource(), 0, ""));
		} else {
		    unfilterAction.actionPerformed(
                              new ActionEvent(e.getSource(), 0, ""));
		}        
	    }
	});


        filterToolbar.add(filterChkBox);


	JButton filterSettings = new JButton(filterSettingsAction);
	filterSettings.setToolTipText(
                 ToolkitResources.getString(
		 "FILTER_SETTINGS_TOOLTIP"));

	filterSettings.setMnemonic(
                  ToolkitResources.getString(
		  "SETTINGS_SHORTCUT").charAt(0));

	filterSettings.setIcon(filterIcon);

	filterToolbar.add(filterSettings);

	filterToolbar.addSeparator(iconSeparator);
	JLabel sortBy = new JLabel(" " + 
                     ToolkitResources.getString("NETMON_SORT_BY") + ": ");
	sortBy.setToolTipText(
               ToolkitResources.getString("NETMON_SORT_BY_TOOLTIP"));


	filterToolbar.add(sortBy);

	// The time comparator is first, so it is the initial selection; the URL and group comparators
	// are each built around their own time comparator.
	JComboBox sortCombo = 
	    new JComboBox(new Object[] {new TimeMsgComparator(),
                                        new URLMsgComparator(new TimeMsgComparator()),    
				        new GroupMsgComparator(
                                            new TimeMsgComparator())});	    

	// A change of selection fires a DESELECTED event for the old item and then a SELECTED event
	// for the new one, so sortBy runs twice and the new comparator's sort is the one that remains.
	sortCombo.addItemListener(new ItemListener() {
	    public void itemStateChanged(ItemEvent e) {
		Comparator comp = (Comparator)e.getItem();
		sortBy(comp);
	    }
	});

	sortCombo.setToolTipText(
              ToolkitResources.getString(
              "NETMON_SORT_BY_TOOLTIP"));

	// Capping the maximum size at the preferred size keeps the toolbar layout from stretching the
	// combo box.
	sortCombo.setMaximumSize(sortCombo.getPreferredSize());
	sortBy.setLabelFor(sortCombo);
	sortBy.setDisplayedMnemonic(
               ToolkitResources.getString(
               "NETMON_SORT_BY_SHORTCUT").charAt(0));
	filterToolbar.add(sortCombo);  

        return filterToolbar;
    }


    private void initActions() {

        // Builds a filter dialog for the content type: an instance of contentType supplies its
        // default type, which names the dialog package. For a type "abc" it loads
        // com.sun.kvem.netmon.gui.abc.MsgFilterDialog and falls back to the dflt package if that
        // class is absent.
        filterSettingsAction =  new AbstractAction(
	     ToolkitResources.getString("FILTER_SETTINGS")) { 

            public void actionPerformed(ActionEvent e) {
               
		try {
		    // checking default type for content class
		    String type = ((DisplayableMsg)contentType.
                                        newInstance()).getDefaultType();

		    String prefix = "com.sun.kvem.netmon.gui.";
		    Class fdc = null;
		    try {
			fdc = Class.forName(prefix + type + ".MsgFilterDialog");
		    } catch (ClassNotFoundException cnf)  {
			// no dialog for specific protocol so, trying default
			fdc = Class.forName(prefix + "dflt" +
				                     ".MsgFilterDialog");
		    }
		    MsgFilterDialog fd = (MsgFilterDialog)fdc.newInstance(); 

		    fd.setTitle(ToolkitResources.getString(
                                     "NETMON_MESSAGE_FILTER") + 
                                     " (" + getName() + ")");
		    
		    fd.setFilter(currentFilter);

		    fd.pack();

		    fd.setLocationRelativeTo(parent);
                    
		    fd.setDefaultCloseOperation(
                            JFrame.DISPOSE_ON_CLOSE);

                    // Because the dialog is modal, setVisible below blocks until it closes, so
                    // getFilter afterwards reads the user's result.
                    fd.setModal(true);
		    
		    fd.setVisible(true);
		    

		    Filter filter = fd.getFilter();
		    // A null result leaves the current filter untouched. If the box is already checked,
		    // the new filter is applied here, since setSelected(true) would fire no event.
		    // Otherwise selecting the box fires the listener, which runs filterAction with the new
		    // filter.
		    if (filter != null) {
			currentFilter = filter;
	                parent.saveFilters();

                        if (filterChkBox.isSelected()) {
			    setFilter(currentFilter);
			    filter();
			} else {	// sets filterChkbox selection state
			    filterChkBox.setSelected(true);
			}
		    }
		} catch (Exception ex) {
                    debug.warning(ex.toString());
                    debug.exception(2, ex);
		}
	    }
	};
	
	
	filterAction = new AbstractAction(
	    ToolkitResources.getString("FILTER")) { 

            public void actionPerformed(ActionEvent e) {
		// Reapplies the stored filter, so checking the box again restores whatever filter was last
		// chosen.
		setFilter(currentFilter);
		filter();
	    }
	};
               	                   

	unfilterAction = new AbstractAction(
	    ToolkitResources.getString("CANCEL_FILTER")) { 

            public void actionPerformed(ActionEvent e) {
		unfilter();
	    }
        };

    }

    public void sortBy(Comparator comp) {
        msgTree.sortBy(comp);
    }

	
    /**
     * Empties the tree and the detail view, then refreshes the status bar to the new counts.
     */
    public void clearMsges() {

	msgTree.clearMsges();
	
	msgView.removeAll();
	updateStatusBar();		    

    }

    /**
     * Writes each top-level child of the tree root as XML with an empty indent; each such child
     * must be a DisplayableMsg, or the cast fails.
     */
    public void saveMessages(FileOutputStream out) 
                                throws IOException {

        Enumeration children =
                ((DefaultMutableTreeNode)msgTree.getModel().
                    getRoot()).children();

        while (children.hasMoreElements()) { 
        
           ((DisplayableMsg)children.nextElement()).writeXML("", out);

            
        }

    }

    /**
     * Only messages that are instances of contentType are passed to the tree; all others are
     * dropped. The status bar is not refreshed here.
     */
    public void loadMessages(List msges) {
        
        // want to load only messages matching content type
        List filteredMsges = new LinkedList();

        for (int i = 0; i < msges.size(); i++) {

            DisplayableMsg msg = (DisplayableMsg)msges.get(i);

            if (contentType.isInstance(msg)) {
                filteredMsges.add(msg);
            }
        }

        msgTree.load(filteredMsges);
    }

    /**
     * Wraps the current filter's XML in an element named by getContentType and writes it as UTF-8.
     * For a content class com.x.FooMsg the output begins with "\t<FooMsg>\n" and ends with
     * "\t</FooMsg>\n".
     */
    public void saveFilter(FileOutputStream out) 
                                 throws IOException {

        // saves type of filtered messages
        String type = getContentType();
        out.write(("\t<" + type + ">\n").getBytes("UTF-8"));

        currentFilter.writeXML("\t\t\t", out);

        out.write(("\t</" + type + ">\n").getBytes("UTF-8"));
    }


    /**
     * Only stores the filter; the tree changes only when filter() is called.
     */
    public void setFilter(Filter filter) {
	currentFilter = filter;
    }

    public void filter() {
	msgTree.filter(currentFilter);
	updateStatusBar();
        // Keeps the check box in step when filtering is started from code rather than from the
        // box.
        filterChkBox.setSelected(true);
    }


    /**
     * Shows every message but keeps currentFilter, so checking the box again reapplies it.
     */
    public void unfilter() {
	msgTree.filter(AcceptAllFilter.instance());
	updateStatusBar();
        filterChkBox.setSelected(false);

    }


    public int getShownMsgCount() {
	return msgTree.getShownMsgCount();
    }


    public int getTotalMsgCount() {
	return msgTree.getTotalMsgCount();
    }


    // MsgListener
    public void post(DisplayableMsg msg) {
        
	msgTree.post(msg);
	updateStatusBar();
    }


    /**
     * Formats the resource pattern with the shown count as argument 0 and the total as argument 1;
     * for example, 3 of 10 messages visible gives {3, 10}.
     */
    private void updateStatusBar() {
	Object[] counts = {new Integer(getShownMsgCount()),
                           new Integer(getTotalMsgCount())};
	statusText.setText(statusFormat.format(counts));
    }

    
    /**
     * Any text set here is replaced at the next count refresh, which comes from post, filtering or
     * clearing.
     */
    public void updateStatusBar(String text) {
	statusText.setText(text);
    }


    /**
     * Returns the class name after its last dot, so com.x.FooMsg gives "FooMsg". A class in the
     * default package has no dot, so lastIndexOf returns -1 and the method throws.
     */
    public String getContentType() {
	String className = contentType.getName();
	int lastPointIndex = className.lastIndexOf(".");
	if (lastPointIndex >= 0 && lastPointIndex 
		                        < className.length() - 1) { 

	    return className.substring(lastPointIndex + 1);
	}
	throw new RuntimeException();
    }
}
