/*
 * Keeps allocation statistics for one class: live objects, total allocations, summed size and, per
 * MyTreeNode, how many allocations came from it. allocate and free update the counters as objects
 * come and go, while load plus addMethod rebuild a node from stored values. toRowData yields one
 * table row whose cell order matches the column constants that compareTo switches on.
 */
package com.sun.kvem.memorymon;

import java.util.HashMap;
import java.util.Map;

class ObjectNode {
    /**
     * Column indices shared by toRowData positions and the compareTo switch.
     */
    public static final int NO_SELECTION = -1;
    public static final int NAME = 0;
    public static final int LIVE = 1;
    public static final int TOTAL = 2;
    public static final int TOTAL_SIZE = 3;
    public static final int AVR_SIZE = 4;

    private int classId;
    private String className;
    private int live;
    private int total;
    private int totalSize;
    /**
     * Keys are MyTreeNode instances, values are Integer allocation counts from that node.
     */
    Map methods;

    public ObjectNode(int classId, String className,
                      int size, MyTreeNode method) {
        this.classId = classId;
        this.className = className;
        total = 1;
        live = 1;
        totalSize = size;
        methods = new HashMap();
        methods.put(method, new Integer(1));
    }
    
    /**
     * Counters stay zero and the map empty; load fills them in.
     */
    private ObjectNode(int classId, String className) {
        this.classId = classId;
        this.className = className;
        methods = new HashMap();
    }

    public int getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public int getLive() {
        return live;
    }

    public int getTotal() {
        return total;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public float getAverageSize() {
        if (live == 0) return 0.0f;
        // rounded down to one decimal place
        return (int) (totalSize * 10L / live) / 10.0f;
    }

    public void allocate(int size, MyTreeNode method) {
        live++;
        total++;
        totalSize += size;
        Integer methodCount = (Integer) methods.get(method);
        if (methodCount == null)
            methods.put(method, new Integer(1));
        else {
            // Integer is immutable, so a new count replaces the old entry.
            methodCount = new Integer(methodCount.intValue() + 1);
            methods.put(method, methodCount);
        }
    }

    public void free(int size) {
        // Freeing with no live objects means allocations and frees have diverged.
        if (live <= 0) {
            throw new RuntimeException("Inconsistent classes map");
        }
        live--;
        totalSize -=size;
        // Resets both counters when they disagree or go negative, so later averages stay
        // non-negative.
        if ((live==0 && totalSize!=0) ||
            live<0 || totalSize <0) {
            live=0; totalSize=0;
        }
    }

    public Object[] toRowData() {
        return new Object[] {
                className,
                new Integer(live),
                new Integer(total),
                new Integer(totalSize),
                new Float(getAverageSize()),};
    }

    public int compareTo(ObjectNode n, int column) {
        switch(column) {
            case NAME:
                return -className.compareTo(n.className);
            case LIVE:
                return live - n.live;
            case TOTAL:
                return total - n.total;
            case TOTAL_SIZE:
                return totalSize - n.totalSize;
            case AVR_SIZE:
                // The difference is truncated, so averages under 1 apart (6.2 vs 5.5) compare
                // equal.
                return (int)(this.getAverageSize() - n.getAverageSize());
        }
        // Any other column, including NO_SELECTION, is rejected.
        throw new IllegalArgumentException();
    }
    
    public static ObjectNode load(int count, String className, int live, int total, int totalSize) {
        ObjectNode result = new ObjectNode(count,className);
        result.live = live;
        result.total = total;
        result.totalSize = totalSize;
        return result;
    }
    
    public void addMethod(MyTreeNode node, int weight) {
        // Replaces any weight already stored for the node.
        methods.put(node,new Integer(weight));
    }
}
