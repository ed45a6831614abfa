package com.sun.kvem.profiler;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.APIManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds a call graph from a profiler output file; in non-detailed mode it keeps only nodes tied
 * to MIDlet runs and folds runs of system calls into nodes whose names end in "...".
 */
final class Profile {
/* Inner class fields and methods */

    private static class MIDletRange {
        // start of range is the index of the node that calls MIDlet.<init>,
        // end is the corresponding line with "destroyApp" or "notifyDestroyed"
        int startIndex = 0, endIndex = 0;
        /**
         * Fully qualified class of the MIDlet, taken from the parent of the MIDlet.<init> node by
         * cutting at the last dot.
         */
        String midletName;
        /**
         * The MIDlet's own destroyApp name; a node with this name or MIDP_MIDLET_END closes the
         * range.
         */
        String midletEndMethodName;

        public String toString() {
            return "MIDletRange: (" +startIndex + ", " + endIndex + "), " +  midletName;
        }
    }

    /**
     * Closed ranges in file order; a range that is never closed is not added.
     */
    private Vector rangeRecord = new Vector();

    /** Root of the call graph, with index -1. */
    CallGraphNode root;

    private static final String MIDP_MIDLET_INIT =
            "javax.microedition.midlet.MIDlet.<init>";
    private static final String MIDP_MIDLET_SELECTOR =
            "com.sun.midp.midlet.Selector.<init>";
    private static final String MIDP_MIDLET_END =
            "javax.microedition.midlet.MIDlet.notifyDestroyed";
    private static final String UNITED_NODES_NAME_SUFFIX =
            "...";

    /**
     * Every parsed node keyed by its Integer index, root included under -1.
     */
    private Hashtable nodes;

    private MIDletRange currentMIDlet;

    private boolean collectMIDletOnly = false;

    private boolean uniteSystem = false;

    private String [] systemPackages;

    private long totalCycles = 0;

    /**
     * Scratch list reused by uniteListChildren and cleared on each call, so that method must not
     * recurse while the list is in use.
     */
    private Vector childrenToUnite = new Vector();
    /** Debug instance. */
    private static final Debug debug = Debug.create(Profile.class);

    /**
     *
     *
     * Constructor
     *
     *
     * @param fileName
     *                Name of the SUN profiler output file.
     * @param detailed
     *                if false, only MIDlet statistics are collected
     *                and system calls are united
     * @throws IOException if the output file cannot be parsed
     */
    Profile(String fileName, boolean detailed) throws IOException {
        // Both flags always hold the same value, since both come from detailed.
        collectMIDletOnly = !detailed;
        uniteSystem = !detailed;
        ArrayList packages = APIManager.getSystemPackages();
        systemPackages = (String[])packages.toArray(
                new String[packages.size()]);
        nodes = new Hashtable();
        root = createRoot();
        readInputFile(fileName);
        createCallGraph();
        // Ranges are fixed before needToCount is set, because setNeedToCountFlag reads the
        // corrected start indexes.
        if (collectMIDletOnly || uniteSystem) {
            correctMIDletRanges();
            setNeedToCountFlag(root);
        }
        if (collectMIDletOnly) {
            // Must run before the removal step, because that step divides by the totalCycles this
            // call adds up.
            addNeedToCountFlag(root, false);
            removeOutOfMIDletRunStatistics(root);
        }
        // A file with only the header line leaves root without children, and both uniting and
        // summing are then skipped.
        if (root.children != null ) {
           if (uniteSystem) {
               uniteSystemStatistics();
           }
           root.computeSummary();
        }
    }

/**
 *
 *
 * Creates root.
 *
 * @return prepared root
 */

    private CallGraphNode createRoot() {
        CallGraphNode root = new CallGraphNode();
        root.parent = null;
        root.parentIdx = null;
        root.index = new Integer(-1);
        root.name = "<root>";
        nodes.put(root.index, root);
        return root;
    }

/*
 *
 *
 * Reads input file.
 *
 *
 * @param fileName the output file of the SUN profiler
 * @throws IOException if the output file cannot be parsed
 */

    private void readInputFile(String fileName) throws IOException {
        FileReader fileReader = new FileReader(fileName);
        BufferedReader input = new BufferedReader(fileReader);

        boolean readingFinished = false;
        String line = null;

        try {
            line = input.readLine();
            if (line == null) {
                throw new IOException();
            }
            StringTokenizer tokenizer = new StringTokenizer(line);
            // The header line must have exactly 29 tokens; any other count makes the file be
            // rejected.
            if (tokenizer.countTokens() != 29) {
                throw new IOException();
            }

            // readingFinished is tested after readLine, so one more line is read and dropped once
            // reading is finished.
            while (((line = input.readLine()) != null) && !readingFinished) {
                readingFinished = readInputLine(line);
            }
        } finally {
            try {
                input.close();
            } catch (IOException io) {
                debug.exception(1, io);
            }
        }
     }

/**
 *
 *
 * Reads one line of input file.
 *
 *
 * @param line the line of the input file
 * @return true if reading is finished
 * @throws IOException if the output file cannot be parsed
 */

    private boolean readInputLine(String line) throws IOException {
        StringTokenizer tokenizer = new StringTokenizer(line);
        // Data lines have 15 tokens; only 11 are read here. A line with another count ends reading
        // if it is a thread-switch marker, and otherwise is an error.
        if (tokenizer.countTokens() != 15) {
            if (line.startsWith("\tjprof_threadSwitch_enter")) {
                return true;
            }
            throw new IOException();
        }

        CallGraphNode node = new CallGraphNode();
        try {
            node.index = new Integer(tokenizer.nextToken());
            node.parentIdx = new Integer(tokenizer.nextToken());
            node.depth = Integer.parseInt(tokenizer.nextToken());
            node.name = tokenizer.nextToken();
            node.count = Integer.parseInt(tokenizer.nextToken());
            node.onlyCycles = Long.parseLong(tokenizer.nextToken());
            node.onlyMsec = Double.parseDouble(tokenizer.nextToken());
            node.onlyPerc = Double.parseDouble(tokenizer.nextToken());
            node.kidsCycles = Long.parseLong(tokenizer.nextToken());
            node.kidsMsec = Double.parseDouble(tokenizer.nextToken());
            node.kidsPerc = Double.parseDouble(tokenizer.nextToken());
        } catch (NumberFormatException nfe) {
            debug.exception(1, nfe);
            throw new IOException();
        }
        // Each node is classified as it is read, so its parent must already be in nodes; a missing
        // parent of a MIDlet.<init> node throws NullPointerException at parentNode.name.
        if (collectMIDletOnly || uniteSystem) {
            //determine if the node belongs to a system package
            for (int i = 0; i < systemPackages.length; ++i) {
                if (node.name.startsWith(systemPackages[i])) {
                    node.isSystem = true;
                    break;
                }
            }
            //determine MIDlet range bounds
            if (currentMIDlet == null) {
                // MIDlet start time point is found
                if (node.name.startsWith(MIDP_MIDLET_INIT)) {
                    CallGraphNode parentNode =
                        (CallGraphNode)nodes.get(node.parentIdx);
                    // A MIDlet.<init> called from the Selector constructor does not open a range.
                    if (!parentNode.name.startsWith(MIDP_MIDLET_SELECTOR)) {
                        // creating new MIDlet range record
                        currentMIDlet = new MIDletRange();
                        currentMIDlet.midletName =
                            parentNode.name.substring(0,
                                parentNode.name.lastIndexOf('.'));
                        currentMIDlet.midletEndMethodName =
                            currentMIDlet.midletName + ".destroyApp";
                        // The range opens at the caller of MIDlet.<init>, the MIDlet subclass
                        // constructor, not at the <init> node itself.
                        currentMIDlet.startIndex =  parentNode.index;
                    }
                }
            }
            //MIDlet end time point is found
            if (currentMIDlet != null) {
                if (node.name.equals(MIDP_MIDLET_END) ||
                    node.name.equals(currentMIDlet.midletEndMethodName)) {
                    currentMIDlet.endIndex = node.index;
                    // MIDlet ends
                    rangeRecord.addElement(currentMIDlet);
                    currentMIDlet = null;
                }
            }
        }
        // A duplicate index replaces the earlier node.
        nodes.put(node.index, node);
        return false;
    }

/**
 *
 *
 * Creates graph structure.
 *
 */



  private void createCallGraph() {
        Enumeration allNodes = nodes.elements();

        while (allNodes.hasMoreElements()) {
            CallGraphNode child = (CallGraphNode)allNodes.nextElement();
            // Only root has a null parentIdx; a node whose parent index is absent is attached to
            // root.
            if (child.parentIdx != null) { // root does not have a parent
                CallGraphNode parent = (CallGraphNode)nodes.get(child.parentIdx);
                if (parent == null) {
                    parent = root;
                }
                if (parent.children == null) {
                    parent.children = new Vector();
                }
                parent.children.addElement(child);
                child.parent = parent;
            }
        }
    }


/*
* Corrects MIDlet range start bounds.
* For each range, the nodes between the end of the previous range
* (or the parent of the first range's start node) and the range start
* are scanned; the first non-system node found becomes the new startIndex.
* The endIndex points remain unchanged.
* */
    private void correctMIDletRanges() {
        MIDletRange range;
        for (int i = 0; i < rangeRecord.size(); ++i) {
            range = (MIDletRange)rangeRecord.elementAt(i);
            int startIndex;
            if (i == 0) {
                // start from the parent of the first range's start node
                CallGraphNode startNode =  (CallGraphNode)nodes.get(
                    new Integer(range.startIndex));
                // Assumes the parent of the start node exists in nodes; otherwise this throws
                // NullPointerException.
                startIndex =
                    ((CallGraphNode)nodes.get(startNode.parentIdx)).index;
            } else {
                // start after the end index of the previous range
                startIndex =
                    ((MIDletRange)rangeRecord.elementAt(i - 1)).endIndex + 1;
            }
            CallGraphNode node;
            // Every index between startIndex and the range start must be present in nodes; a gap
            // throws NullPointerException at node.isSystem.
            for (int j = startIndex; j < range.startIndex; ++j) {
                node = (CallGraphNode)nodes.get(new Integer(j));
                if (!node.isSystem) {
                    //the previous MIDlet has ended during this operation,
                    //correct the range
                    range.startIndex = node.index;
                    break;
                }
            }
        }
    }


/*
* Scans tree recursively, from its leafs to root.
* Marks nodes by flag needToCount, to be treated as MIDlet node,
* where MIDlet node is one of the following types:
* <br>
* -- non-system node
* <br>
* -- node, that belongs to a MIDlet range
* */

    private void setNeedToCountFlag(CallGraphNode node) {
        if (node.children != null) {
            for (int i = 0; i < node.children.size(); ++i) {
                setNeedToCountFlag((CallGraphNode)node.children.elementAt(i));
            }
        }
        int index = node.index;
        // Children are handled first, but this flag is set from the node's own system status and
        // range alone, not from its children.
        node.needToCount = !node.isSystem;
        // a node within a MIDlet range is counted as well
        for (int i = 0; i < rangeRecord.size(); ++i) {
            MIDletRange mIndex = (MIDletRange)rangeRecord.elementAt(i);
            // Both bounds are inclusive. Example: range (10, 20) marks nodes 10 and 20.
            if (index >= mIndex.startIndex && index <= mIndex.endIndex) {
                node.needToCount = true;
                break;
            }
        }
    }


/*
* Scans tree recursively, from its leafs to root.
* A node is marked by needToCount if any of its children is marked.
* When mustBeSubTree is true, the method marks flags for the whole subtree
* associated with the node.
* Cycles of all marked nodes are added to totalCycles.
*
*/

    private void addNeedToCountFlag(CallGraphNode node, boolean mustBeSubTree) {
        boolean needToCount = false;
        if (mustBeSubTree) {
            node.needToCount = true;
        }
        if (node.children != null) {
            for (int j = 0; j < node.children.size(); ++j) {
                CallGraphNode childRoot =  (CallGraphNode)node.children.elementAt(j);
                if (childRoot.isSystem) {
                    // scan next subtree
                    addNeedToCountFlag(childRoot, mustBeSubTree);
                } else {
                    // all subtree must be marked
                    addNeedToCountFlag(childRoot, true);
                }
                // Logical OR: this becomes true once any child is marked.
                needToCount = (needToCount == false
                    && childRoot.needToCount == false) ? false : true;
            }
        }
        if (needToCount) {
            node.needToCount = true;
        }
        if (node.needToCount) {
            totalCycles += node.onlyCycles;
        }
    }

/**
 *
 *
 * Removes all nodes marked as needToCount = false and recomputes
 * the statistic data of the remaining nodes.
 *
 * @param node the subtree root
 */

    private void removeOutOfMIDletRunStatistics(CallGraphNode node) {
        if (node != root) {
            // Time is then shown as self time only: kids totals restart from the node's own values
            // and pick up the kept children. If totalCycles is 0, the percentage becomes NaN or
            // Infinity.
            node.onlyPerc = node.onlyCycles * 100. / totalCycles;
            node.kidsCycles = node.onlyCycles;
            node.kidsMsec = node.onlyMsec;
            node.kidsPerc = 0.;
        }
        if (node.children != null) {
            for (int i = 0; i < node.children.size(); ++i) {
                CallGraphNode childRoot =  (CallGraphNode)node.children.elementAt(i);
                if (childRoot.needToCount) {
                    removeOutOfMIDletRunStatistics(childRoot);
                    if (node != root) {
                        node.kidsCycles += childRoot.kidsCycles;
                        node.kidsMsec += childRoot.kidsMsec;
                    }
                } else {
                    // i is stepped back because removing the element shifts the next child into
                    // slot i.
                    node.children.removeElementAt(i);
                    --i;
                }
            }
            // An emptied list is replaced with null, since other code checks children == null for
            // a leaf.
            if (node.children.size() == 0) {
                node.children = null;
            }
        }
    }

/**
 *
 *
 * Unite statistics of each system event
 *
 */


    private void uniteSystemStatistics() {

        for (int i = 0; i < root.children.size(); ++i) {
            CallGraphNode node = (CallGraphNode)root.children.elementAt(i);
            processNode(node);
        }

    }


    private void processNode(CallGraphNode node) {

        // merge node with its children
        while (canMerge(node)) {
            mergeChildrenWithParent(node);
        }
        if (node.children == null) {
            // list without children
            return;
        }
        for (int i = 0; i < node.children.size(); ++i) {
             processNode((CallGraphNode)node.children.elementAt(i));
        }
        // Runs after the children are processed, so merged leaves are seen as they stand after
        // their own merging.
        uniteListChildren(node);
    }

    private boolean canMerge(CallGraphNode node) {
        if (!node.isSystem) {
            return false;
        } else {
            // A node with no children cannot merge; this also ends the loop in processNode.
            if (node.children == null || node.children.size() == 0) {
                return false;
            }

            for (int i = 0; i < node.children.size(); ++i) {
                if (!((CallGraphNode)node.children.elementAt(i)).isSystem) {
                    return false;
                }
            }
        }
        return true;
    }

    private void mergeChildrenWithParent(CallGraphNode node) {
        Vector children = new Vector();
        if (!node.name.endsWith(UNITED_NODES_NAME_SUFFIX)) {
            // The suffix is added only once, however many merge passes run.
            node.name += UNITED_NODES_NAME_SUFFIX;
        }
        for (int i = 0; i < node.children.size(); ++i) {
            CallGraphNode child =  (CallGraphNode)node.children.elementAt(i);
            node.onlyCycles += child.onlyCycles;
            node.onlyMsec += child.onlyMsec;
            node.onlyPerc += child.onlyPerc;
            if (child.children != null) {
                for (int j = 0; j < child.children.size(); ++j) {
                    CallGraphNode grandChild = (CallGraphNode)child.children.elementAt(j);
                    // Only parentIdx is changed; the parent field of a grandchild still points to
                    // the removed child.
                    grandChild.parentIdx = node.index;
                    if (child.isSystem && grandChild.isSystem) {
                        // A system grandchild of a system child takes the child's name, so merged
                        // chains show the outer call name.
                        grandChild.name = child.name;
                    }

                    children.addElement(grandChild);
                }
            }
        }
        if (children.size() != 0) {
            node.children = children;
        } else {
            node.children = null;
        }
    }

    private void uniteListChildren(CallGraphNode node) {
        childrenToUnite.clear();
        for (int i = 0; i < node.children.size(); ++i) {
            CallGraphNode childRoot =  (CallGraphNode)node.children.elementAt(i);
            if (childRoot.children == null && childRoot.isSystem) {
                childrenToUnite.addElement(childRoot);
            }
        }
        // Fewer than two system leaves leaves nothing to combine.
        if (childrenToUnite.size() < 2) {
            return;
        }

        // The first system leaf absorbs the rest, which are removed from node.children.
        CallGraphNode mergedNode = (CallGraphNode)childrenToUnite.elementAt(0);
        if (!mergedNode.name.endsWith(UNITED_NODES_NAME_SUFFIX)) {
            mergedNode.name += UNITED_NODES_NAME_SUFFIX;
        }
        for (int i = 1; i < childrenToUnite.size(); ++i) {
            CallGraphNode grandChild = (CallGraphNode)childrenToUnite.elementAt(i);
            mergedNode.onlyCycles += grandChild.onlyCycles;
            mergedNode.onlyMsec += grandChild.onlyMsec;
            mergedNode.onlyPerc += grandChild.onlyPerc;
            mergedNode.kidsCycles += grandChild.kidsCycles;
            mergedNode.kidsMsec += grandChild.kidsMsec;
            mergedNode.kidsPerc += grandChild.kidsPerc;
            node.children.removeElement(grandChild);
        }
    }
}
