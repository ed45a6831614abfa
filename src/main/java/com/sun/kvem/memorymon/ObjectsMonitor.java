/*
 * Split pane that shows per-object allocation statistics in an ObjectsTable on the left and an
 * AllocationTree on the right. allocateObject and freeObject update ObjectNode records kept in
 * three maps, widen a dirty row range, and queue at most one table refresh on the Swing event
 * thread. beginBulkUpdate and endBulkUpdate hold back that refresh until a whole batch has been
 * applied. Selecting a table row shows that object's allocating methods in the tree. writeAllTo
 * and readAllFrom save and load the data as tab-separated text after the tree's own section.
 */
package com.sun.kvem.memorymon;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * An ObjectsMonitor shows statistics on allocated objects and the methods 
 * that allocated them.  
*/
class ObjectsMonitor extends JSplitPane implements ListSelectionListener {
	
	// Maps table rows to object nodes
	Map rowToObject;

	// Maps object ids to table rows
	Map idToRow;

	// holds already seen objects
	Map idToObject;

	private ObjectsTable objTable;
	private AllocationTree allocTree;
	MemoryMonitor memoryMonitor;
	
	// Used to import and export the data
	private static final String DELIM = "\t";
	
	// Invalidation handling
	private boolean bulkUpdate;
	/**
	 * True while a refresh Runnable is queued but has not yet run, so further updates do not queue
	 * duplicates.
	 */
	private boolean pendingUpdate;
	/**
	 * -1 means no row is dirty; otherwise firstRowToUpdate..lastRowToUpdate is the inclusive range
	 * still to repaint.
	 */
	private int firstRowToUpdate = -1;
	private int lastRowToUpdate = -1;
	
    
    public ObjectsMonitor(MemoryMonitor memoryMonitor, boolean showAllMethods) {

		this.memoryMonitor = memoryMonitor;
		idToRow = new HashMap();
		rowToObject = new HashMap();
		idToObject = new HashMap();
		
		objTable = new ObjectsTable(this);
		JScrollPane leftScroll = new JScrollPane(objTable);
		leftScroll.setPreferredSize(new Dimension(400, 0));
		setLeftComponent(leftScroll);
		
		allocTree = new AllocationTree(showAllMethods);
		allocTree.setPreferredSize(new Dimension(300, 0));
		setRightComponent(allocTree);
		
    }
	
	public ObjectsTable getObjectsTable() {
		return objTable;
	}

	public AllocationTree getAllocationTree() {
		return allocTree;
	}

    /**
     * Synchronized because it is called off the event thread while the queued Runnable reads the
     * same range under this lock.
     */
    public synchronized void allocateObject(int objectId, String className, 
	      int size, int methodId)
	{
		ObjectNode node;

		Integer oId = new Integer(objectId);

		if ((node = (ObjectNode)idToObject.get(oId)) == null)
		{
			String readableName;
			// Id 0 gets a fixed localized label instead of a decoded class name.
			if (objectId == 0) {
			    //$NON-NLS-NO$
			    readableName = 
				ToolkitResources.getString("MEMORY_EXT.INTERNAL_METHOD");
			} else {
			    readableName = getReadableClassName(className);
			}

			node = new ObjectNode(objectId, readableName, size,
					      allocTree.getCurrentMethodNode(methodId));
			// The next row number is the current map size, so rows are numbered 0, 1, 2... in
			// order of first appearance.
			int row = idToRow.size();
			Integer c = new Integer(row);
			idToRow.put(oId, c);
			rowToObject.put(c, node);
			idToObject.put(oId, node);
			invalidateRow(row);
		} else {
			// A repeat id adds to the existing node and only marks its existing row dirty.
			node.allocate(size, allocTree.getCurrentMethodNode(methodId));
			invalidateRow(((Integer)idToRow.get(oId)).intValue()); // update display (maybe expensive)
		}
		updateRows();
    }
	
    public synchronized void freeObject(int objectId, int classId, int size) {
		Integer classID = new Integer(classId);
		// Looks the node up by classId in idToObject; an unknown key throws, and the exception
		// propagates out of this method.
		ObjectNode node = (ObjectNode)idToObject.get(classID);
		if (node == null) {
			throw new RuntimeException("Inconsistent classes map (unknown class id "+classID+")");
		}
		node.free(size);
		invalidateRow(((Integer)idToRow.get(classID)).intValue());
		updateRows();
    }

	public void beginBulkUpdate() {
		bulkUpdate = true;
	}
	
	public void endBulkUpdate() {
		bulkUpdate = false;
		synchronized(this) {
			// Flushes the range that was collected while bulkUpdate suppressed refreshes.
			updateRows();
		}
	}   
    
    /**
     * Widens the dirty range: invalidating rows 5, then 2, then 9 leaves first 2 and last 9, so
     * rows in between are refreshed too.
     */
    private void invalidateRow(int row) {
		if (firstRowToUpdate == -1) {
			firstRowToUpdate = row;
			lastRowToUpdate = row;
		} else {
			if (row < firstRowToUpdate) {
				firstRowToUpdate = row;
			} else if (row > lastRowToUpdate) {
				lastRowToUpdate = row;
			}
		}
	}
	
	private void updateRows() {
		// Returns early during a batch or when a refresh is already queued; that queued Runnable
		// reads the range only when it runs, so rows invalidated in the meantime are still
		// covered.
		if (bulkUpdate || pendingUpdate) {
			return;
		}
		pendingUpdate = true;
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					synchronized(ObjectsMonitor.this) {
						objTable.updateRows(firstRowToUpdate, lastRowToUpdate);
						// Resetting to -1 makes the next invalidateRow start a new range.
						firstRowToUpdate = -1;
						lastRowToUpdate = -1;
						pendingUpdate = false;
					}
				}
			});
	}

	/**
	 * Example: "[Ljava/lang/String;" becomes "[Ljava.lang.String;", with one dimension, type 'L'
	 * giving "java.lang.String", so the result is "java.lang.String[ ]"; "[[I" gives "int[ ][ ]".
	 * A name without '[' is returned with only '/' replaced.
	 */
	static String getReadableClassName(String fullName) {

	    String className = fullName.replace('/', '.');
	    int dimensions = 0;
	    while (className.charAt(dimensions) == '[') {
		++dimensions;
	    }

	    if (dimensions == 0) {
		return className;
	    } else {

		StringBuffer buf = new StringBuffer();
		switch (className.charAt(dimensions)) {
		case 'Z':
		    buf.append("boolean");
		    break;
		    
		case 'S':
		    buf.append("short");
		    break;
		    
		case 'B':
		    buf.append("byte");
		    break;
		    
		case 'I':
		    buf.append("int");
		    break;
		    
		case 'C':
		    buf.append("char");
		    break;
		    
		case 'F':
		    buf.append("float");
		    break;
		    
		case 'J':
		    buf.append("long");
		    break;
		    
		case 'D':
		    buf.append("double");
		    break;
		    
		case 'V':
		    buf.append("void");
		    break;
		    
		case 'L':
		    // Drops the leading 'L' and the trailing ';'.
		    buf.append(className.substring(dimensions + 1, 
						   className.length() - 1));
		    break;

		default:
		    buf.append(className);
		    break;

		} // end of switch

		for (int i = 0; i < dimensions; i++) {
		    buf.append("[ ]");
		}

		return buf.toString();
	    } // end of if statement
	}

	/**
	 * Keeps the part before '(' and converts each parameter descriptor; the return type after ')'
	 * is dropped. Example: "a/B.m(J[I)V" gives "a.B.m(J, int[ ])", because a plain primitive has
	 * no '[' and is left as its letter.
	 */
	static String getReadableMethodName(String fullName) {
	    
	    int openParenIndex = fullName.indexOf('(');
	    String name = fullName.substring(0, openParenIndex);
	    String readableName = name.replace('/', '.');

	    int closeParenIndex = fullName.indexOf(')', openParenIndex + 1);
	    String paramsString = fullName.substring(openParenIndex + 1, closeParenIndex);
 
	    List params = new LinkedList();
	    int index = 0;
	    
	    while (index < paramsString.length()) {
		int dimensions = 0;
		// Counts the leading '[' characters of the current parameter.
		while (paramsString.charAt(index + dimensions) == '[') {
		    ++dimensions;
		}
		String param;
		if (paramsString.charAt(index + dimensions) == 'L') {
		    int semicolonIndex = paramsString.indexOf(';', index + dimensions + 1);
		    // An object parameter runs through its ';'.
		    param = paramsString.substring(index, semicolonIndex + 1);
		} else {
		    // A primitive parameter is its brackets plus one type letter.
		    param = paramsString.substring(index, index + dimensions + 1);
		}
		index += param.length();
		params.add(getReadableClassName(param));
	    }

	    StringBuffer buf = new StringBuffer();	    
	    for (Iterator i = params.iterator(); i.hasNext();) {
		buf.append((String)i.next());
		if (i.hasNext()) {
		    buf.append(", ");
		}
	    }
	    readableName = new StringBuffer(readableName).append('(').append(buf.toString()).append(')').toString();
	    return readableName;
	}
	
    public void valueChanged(ListSelectionEvent e) {
		// Ignores intermediate events while the user is still dragging the selection.
		if (e.getValueIsAdjusting()) {
			return;
		}
		ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		if (!lsm.isSelectionEmpty()) {
			// With several rows selected, only the lowest one is shown in the tree.
			int row = lsm.getMinSelectionIndex();
			Integer r = new Integer(row);
			ObjectNode node = (ObjectNode)rowToObject.get(r);
			allocTree.viewObjectMethods(node);
			memoryMonitor.setSelectedItemsEnabled(true);
		} else {
			memoryMonitor.setSelectedItemsEnabled(false);
		}
    }

	JPopupMenu getTablePopup() {
		return memoryMonitor.getTablePopup();
	}
	
	public void dispose() {
		allocTree.dispose();
	}
	
	/**
	 * Output is the tree section, a blank line, then one line per object: its row data values each
	 * followed by a tab, then pairs of method hashCode and count.
	 */
	public void writeAllTo(PrintWriter out) {
		allocTree.writeAllTo(out);
		out.println();
		for (Iterator i = rowToObject.values().iterator(); i.hasNext();) {
			ObjectNode node = (ObjectNode)i.next();
			Object[] row = node.toRowData();
			for (int n=0; n<row.length; n++) {
				out.print(row[n] + DELIM);
			}
			for (Iterator n = node.methods.keySet().iterator(); n.hasNext();) {
				MyTreeNode method = (MyTreeNode)n.next();
				int value = ((Integer)node.methods.get(method)).intValue();
				// The hashCode is the key readAllFrom uses to relink counts to the tree nodes it
				// has just loaded.
				out.print(method.hashCode() + DELIM + value + DELIM);
			}
			out.println();
		}
	}
	
	public void readAllFrom(BufferedReader in) throws IOException {
		Map idToNode = allocTree.readAllFrom(in);
		rowToObject.clear();
		String line;
		int row = 0;
		// Reads object lines until end of input or an empty line; the expected columns are name,
		// freeSize, count, allocFactor and ratio.
		while ((line = in.readLine()) != null && (!line.equals(""))) {
			StringTokenizer st = new StringTokenizer(line, DELIM);
			String name = st.nextToken();
			int freeSize = Integer.parseInt(st.nextToken());
			int count = Integer.parseInt(st.nextToken());
			int allocFactor = Integer.parseInt(st.nextToken());
			// the ratio column is parsed but not used
			Float.parseFloat(st.nextToken());
			ObjectNode node = ObjectNode.load(row, name, freeSize, count, allocFactor);
			while (st.hasMoreTokens()) {
				int methodHash = Integer.parseInt(st.nextToken());
				int value = Integer.parseInt(st.nextToken());
				// Resolves the saved method hash through the map returned by the tree loader.
				node.addMethod((MyTreeNode)idToNode.get(new Integer(methodHash)), value);
			}
			rowToObject.put(new Integer(row), node);
			row++;
		}
		// Loaded objects are keyed by their row.
		idToObject = rowToObject;
		// Refreshes the table so it shows the loaded rows.
		objTable.updateTable();
	}
	
}
