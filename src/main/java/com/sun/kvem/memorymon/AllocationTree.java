package com.sun.kvem.memorymon;

import com.sun.kvem.util.FindDialog;
import com.sun.kvem.util.FinderListener;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class creates the allocation tree.
 */
public class AllocationTree extends JPanel implements ActionListener {
    
    /**
     * Maps thread IDs to their threads
     */
    Map threadToRow;
    
    /**
     * Allocation tree
     */
    JTree tree;
    
    /**
     * Object label 
     */
    JLabel objLabel;
    
    /**
     * Incremented once per viewObjectMethods call. Node counts whose pass stamp differs belong to
     * an earlier pass.
     */
    int passesCounter = 0;
    
    /**
     * Current object node
     */
    private ObjectNode currentNode;
    
    /**
     * Dialog box for search option
     */
    private FindDialog findDialog;
    private JButton refreshButton;
    
    /**
     * Actionscommand for "search" option
     */
    public static final String CMD_FIND = "find";
    
    /**
     * Actionscommand for "refresh" option
     */
    public static final String CMD_REFRESH = "refresh";
    
    /**
     * Cached after the first lookup in actionPerformed.
     */
    static Class jFrameClass;

    /**
     * Constructs an AllocationTree instance specifying the refresh button status.
     * @param disableRefresh Indicates whether refresh button is disable
     */
    
    public AllocationTree(boolean disableRefresh) {
        // this() creates refreshButton first, so it is non-null here.
        this();
        if (disableRefresh == true) {
            refreshButton.setEnabled(false);
        }
    }
    
    /**
     * Creates an empty tree where the tree contains only a root
     * which is not visible. First-level nodes are defined
     * as threads and a leaf is the allocation site for the thread.
     * This step creates the root node and the allocation tree model.
     * It then creates the refresh button.
     */
    public AllocationTree() {
        super(new BorderLayout());
        // Maps an Integer thread ID to its Thread entry. A thread is added on its first enter.
        threadToRow = new HashMap();
        objLabel = new JLabel(" ");
        MyTreeNode rootNode =
          new MyTreeNode(0, ToolkitResources.getString("MEMORY_EXT.ROOT"));

        // Create a tree that allows to select a single node.
        tree = new JTree(new MyTreeModel(rootNode));
        tree.setCellRenderer(new MyRenderer());
        tree.setRootVisible(false);
        tree.getSelectionModel().setSelectionMode(
          TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Registers thread 0 at construction with one node directly under the hidden root.
        enter(0, 0, ToolkitResources.getString("MEMORY_EXT.INTERNAL_METHOD"));

        refreshButton = new JButton(ToolkitResources.getString("MEMORY_EXT.REFRESH"));
        refreshButton.setMnemonic(ToolkitResources.getString("MEMORY_EXT.REFRESH_SHORTCUT").charAt(0));
        refreshButton.setToolTipText(ToolkitResources.getString("MEMORY_EXT.REFRESH_HELP"));
        refreshButton.setActionCommand(CMD_REFRESH);
        refreshButton.addActionListener(this);
    }
    
    /**
     * Disables the refresh button
     */
    public void setRefreshButtonDisable() {
        refreshButton.setEnabled(false);
    }

    /**
     *The ratio is calculated based on the allocation count of the object node
     * and the count of the parent object.
     * @param node Method node represting method in the tree
     */
    public void setRatio(MyTreeNode node) {

        MyTreeNode parentNode = (MyTreeNode)node.getParent();
        if (parentNode == null) {
            node.ratio = 1;
        } else {
            // A node's ratio is its parent's ratio times its share of the parent's count; the
            // root's ratio is 1. Parents are set before their children, which the descent below
            // relies on.
            node.ratio = (parentNode.ratio * node.count) / parentNode.count;
        }
        MyTreeModel model = (MyTreeModel)tree.getModel();

        // Visits descendants
        int maxChildren = model.getChildCount(node);
        for (int i = 0; i < maxChildren; i++) {
            setRatio((MyTreeNode)(model.getChild(node, i)));
        }
    }
    
/**
     * Retrieves the current method node of the specified thread.
     * @param threadId ID of the thread currently occupying the tracker
     * @return Thread's current/latest method node
     */
    public MyTreeNode getCurrentMethodNode(int threadId) {
        Integer methodId = new Integer(threadId);
        Thread thread = (Thread)threadToRow.get(methodId);
        // threadId must already have been registered by enter; an unknown ID yields null here.
        return thread.getCurrent();
    }
    
    /**
     * Enters a method that creates thread-based objects.
     * This function is called whenever a KVM thread enters a
     * new method.
     * @param threadId ID of the thread currently occupying the method tracker
     * @param timeStamp Um timer value when the thread started executing method
     * @param methodName Name of the entered method
     */
    public void enter(int threadId, int timeStamp, String methodName) {
        Integer threadIdObj = new Integer(threadId);
        Thread thread = (Thread)threadToRow.get(threadIdObj);
        if (thread != null) {
            // Entered in the old thread
            MyTreeNode child = thread.getChild(timeStamp);
            // A child returned by getChild is reused, so re-entering adds no duplicate node.
            if (child == null) {
                child = new MyTreeNode(timeStamp, methodName);
                MyTreeNode parentNode = thread.getCurrent();
                parentNode.add(child);
            }
            thread.setCurrent(child);
        } else {
            // Entered in a new thread
            MyTreeNode newThreadNode =
              new MyTreeNode(timeStamp, methodName);
            thread = new Thread(newThreadNode);
            DefaultMutableTreeNode root =
              (DefaultMutableTreeNode)tree.getModel().getRoot();
            // The first method of a new thread becomes a top-level node under the hidden root.
            root.add(newThreadNode);
            threadToRow.put(threadIdObj, thread);
        }
    }

    /**
     * Moves the current node of the specified thread up to its parent.
     * @param threadId ID of the thread that's currently occupying the tracker
     * @param timeStamp The um timer value when the thread exits a method
     */
    public void exit(int threadId, int timeStamp) {
        Integer threadIdObj = new Integer(threadId);
        Thread thread = (Thread)threadToRow.get(threadIdObj);
        // The thread must be registered. Exiting from a top-level node moves current to the hidden
        // root.
        thread.setCurrent((MyTreeNode)thread.getCurrent().getParent());
    }

    /**
     * Constructs a method tree structure for an object.
     *
     * @param node Object node to be tracked
     */
    public void viewObjectMethods(ObjectNode node) {
        currentNode = node;
        // This counter and the model's counter are incremented together and must stay equal.
        passesCounter++;
        ((MyTreeModel)tree.getModel()).passesCounter++;

        Set methodSet = node.methods.keySet();
        for (Iterator i = methodSet.iterator(); i.hasNext();) {
            MyTreeNode methodNode = (MyTreeNode)i.next();

            // Object belongs to each node associated with an allocator
            markPathTo(methodNode, ((Integer)node.methods.get(methodNode)).intValue());
            methodNode.allocating = passesCounter;
        }

        // Computed only after all counts for this pass are in place.
        setRatio((MyTreeNode)(tree.getModel().getRoot()));
        // The components are added only on the first pass; later calls only relabel and refresh
        // the model. The refresh button therefore appears only after currentNode is set.
        if (passesCounter == 1) {
            add(objLabel, BorderLayout.NORTH);
            JScrollPane scrollPane = new JScrollPane(tree);
            objLabel.setLabelFor(scrollPane);
            add(scrollPane, BorderLayout.CENTER);
            JPanel panel = new JPanel();
            panel.add(Box.createHorizontalGlue());
            JButton findButton =
              new JButton(ToolkitResources.getString("MEMORY_EXT.FIND"));
            findButton.setMnemonic(ToolkitResources.getString("MEMORY_EXT.FIND_SHORTCUT").charAt(0));
            findButton.setToolTipText(ToolkitResources.getString("MEMORY_EXT.FIND_HELP"));
            findButton.setActionCommand(CMD_FIND);
            findButton.addActionListener(this);
            panel.add(findButton);
            panel.add(refreshButton);
            panel.add(Box.createHorizontalGlue());
            add(panel, BorderLayout.SOUTH);
        }
        objLabel.setText(ToolkitResources.getString("MEMORY_EXT.CLASS_NAME") +
          ": " + node.getClassName());
        MyTreeModel model = ((MyTreeModel)(tree.getModel()));
        model.update();
    }

    /**
     * Updates counts from node to root.
     *
     * @param node The node to start the update.
     * @param count The count of allocations from a single thread.
     */
    private void markPathTo(MyTreeNode node, int count) {
        while (node != null) {
            // The pass stamp resets counts lazily instead of clearing the whole tree. For example,
            // allocators with counts 3 and 2 under the same parent in one pass leave the parent at
            // 5.
            if (node.pass == passesCounter) {
                node.count += count;
            } else {
                node.count = count;
                node.pass = passesCounter;
            }
            node = (MyTreeNode)node.getParent();
        }
    }

    /**
     * Finds the next filter node containing the given string. Selects the node
     * and make the underlying tree selection visible.
     *
     * @param text String to match
     * @param caseSensitive Determines if the search is case sensitive.
     * @param restart Determines if the search start from root of the tree
     */
    private void findNextNode(String text, boolean caseSensitive, boolean restart) {

        MyTreeNode selectedNode =
          (MyTreeNode)tree.getLastSelectedPathComponent();
        DefaultMutableTreeNode foundNode =
          ((MyTreeModel)tree.getModel()).getNextMatchingNode(selectedNode, text, caseSensitive);
        // With restart, the search runs again from the root when nothing matches past the
        // selection.
        if ((foundNode == null) && restart) {
            MyTreeModel model = (MyTreeModel)tree.getModel();
            foundNode = model.getNextMatchingNode((MyTreeNode)model.getRoot(), text, caseSensitive);
        }

        if (foundNode == null) {
            findDialog.showNotFoundMessageDialog();
        } else {
            TreePath nodePath = new TreePath(foundNode.getPath());
            tree.setSelectionPath(nodePath);
            tree.scrollPathToVisible(nodePath);
        }
    }

    /**
     * Implements the ActionListener interface.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (command.equals(CMD_FIND)) {

            // Created once on first use and then reused.
            if (findDialog == null) {
                // The owner is the nearest enclosing JFrame, or null if there is none.
                findDialog = new FindDialog((JFrame)SwingUtilities.
                  getAncestorOfClass(jFrameClass == null ?
                  (jFrameClass = loadClass("javax.swing.JFrame")) :
                  jFrameClass, this));
                findDialog.setFinderListener(new FinderListener() {
                    public void find(String text, boolean caseSensitive,
                      boolean restart) {

                        findNextNode(text, caseSensitive, restart);
                    }
                });
            }
            findDialog.showDialog();
        } else if (command.equals(CMD_REFRESH)) {

            // The selection is captured before rebuilding and restored afterwards, so the rebuild
            // does not lose it.
            MyTreeNode selectedNode =
              (MyTreeNode)tree.getLastSelectedPathComponent();
            viewObjectMethods(currentNode);
            if (selectedNode != null) {
                TreePath nodePath = new TreePath(selectedNode.getPath());
                tree.setSelectionPath(nodePath);
                tree.scrollPathToVisible(nodePath);
            }
        }
    }

    /**
     * Disposes allocation tree.
     */
    public void dispose() {
        if (findDialog != null) {
            ((Dialog)findDialog).dispose();
        }
    }

    /**
     * Writes all the nodes in pre-order to the writer provided.  Each
     * node on its own line, with the following format:
     *
     *      nodeId <TAB> methodName <TAB> parentId
     *
     * @param printWriter The writer to use.
     */
    public void writeAllTo(PrintWriter printWriter) {

        // Enumerates nodes
        TreeModel model = tree.getModel();
        DefaultMutableTreeNode root =
          (DefaultMutableTreeNode)model.getRoot();
        for (Enumeration nodes =
          root.preorderEnumeration(); nodes.hasMoreElements();) {

            MyTreeNode node = (MyTreeNode)nodes.nextElement();
            // Node IDs are hash codes. Preorder writes each parent before its children, which
            // readAllFrom relies on.
            printWriter.print("" + node.hashCode() + "\t" + node.methodName);

            MyTreeNode parentNode = (MyTreeNode)node.getParent();
            if (parentNode == null) {
                // -1 marks the node with no parent, the root.
                printWriter.println("\t-1");
            } else {
                printWriter.println("\t" + parentNode.hashCode() );
            }
        }
    }

    /**
     * Reads all the nodes from the reader specified and sets the model of
     * the the tree.
     *
     * @param in The reader to use.
     * @return Map containing a mapping of nodes, integers
     *         to MyTreeNode objects, to each of their "IDs"
     * @see #writeAllTo(PrintWriter)
     *
     * @exception IOException Error when reading
     */
    public Map readAllFrom(BufferedReader in) throws IOException {

        Map idToNode = new HashMap();
        MyTreeNode root = null;
        String line;

        // The input must end with an empty line. Reaching end of stream before that makes readLine
        // return null.
        while (!(line = in.readLine()).equals("")) {

            StringTokenizer st = new StringTokenizer(line, "\t");
            int id = Integer.parseInt(st.nextToken());
            String methodName = st.nextToken();
            int parent = Integer.parseInt(st.nextToken());

            MyTreeNode node = new MyTreeNode(id, methodName);
            idToNode.put(new Integer(id), node);

            if (parent == -1) {
                root = node;
            } else {
                ((MyTreeNode)idToNode.get(new Integer(parent))).add(node);
            }
        }
        // root stays null if no line carried parent -1.
        tree.setModel(new MyTreeModel(root));
        return idToNode;
    }
    
    /*
     * Loads the specified class name
     * @param cname Class to be loaded
     * @return Class object
     */
    static Class loadClass(String cname) {
        try {
            return Class.forName(cname);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so this can be used inside an expression.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
