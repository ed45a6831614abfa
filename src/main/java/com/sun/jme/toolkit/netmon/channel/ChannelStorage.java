/*
 * Gives each stored channel the smallest free non-negative integer md and finds channels by it.
 * Free numbers are kept as disjoint [min,max] intervals in a set sorted by min. addChannel takes
 * from the lowest interval, and removeByMd returns a number to the set, merging it with any
 * adjacent interval.
 */
package com.sun.jme.toolkit.netmon.channel;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

public class ChannelStorage<T extends NetmonChannel> {

    private Map<Integer, T> channelMap;
    private SortedSet<Interval> freeSet;

    public ChannelStorage() {
        channelMap = new HashMap<Integer, T>();
        freeSet = new TreeSet<Interval>();
        // At the start, every md from 0 to Integer.MAX_VALUE is free.
        freeSet.add(new Interval(0, Integer.MAX_VALUE));
    }

    public void removeChannel(T channel) {
        removeByMd(channel.getMd());
    }

    public void removeByMd(int md) {
        // An unknown or already removed md changes nothing, so a double remove cannot free a
        // number twice.
        if (channelMap.remove(md) == null) {
            return;
        }

        Interval md1Cand = new Interval(md, md);
        Interval rightIntv = null, leftIntv = null;
        boolean mergeWithLeft, mergeWithRight;

        try {
            // tailSet gives the first interval starting at or after md, and headSet the last one
            // before it; an empty side throws NoSuchElementException, meaning there is no
            // neighbour on that side.
            rightIntv = freeSet.tailSet(md1Cand).first();
            mergeWithRight = rightIntv.borders(md);
        } catch (NoSuchElementException e) {
            mergeWithRight = false;
        }
        try {
            SortedSet<Interval> leftSet = freeSet.headSet(md1Cand);
            leftIntv = leftSet.last();
            mergeWithLeft = leftIntv.borders(md);
        } catch (NoSuchElementException e) {
            mergeWithLeft = false;
        }

        // Example: with free {[0,2],[4,MAX]}, removing 3 joins them into [0,MAX].
        if (mergeWithLeft && mergeWithRight) {
            leftIntv.max = rightIntv.max;
            freeSet.remove(rightIntv);
        } else if (mergeWithRight) {
            rightIntv.extend(md);
        } else if (mergeWithLeft) {
            leftIntv.extend(md);
        } else {
            freeSet.add(md1Cand);
        }
    }

    public int addChannel(T channel) {
        // Example: free {[1,MAX]} gives md 1 and leaves [2,MAX]; an interval like [5,5] is emptied
        // to min 6 > max 5 and removed.
        Interval firstInterval = freeSet.iterator().next();
        int md = firstInterval.takeFirst();
        if (firstInterval.min > firstInterval.max) {
            freeSet.remove(firstInterval);
        }
        channel.setMd(md);
        channelMap.put(md, channel);
        return md;
    }

    public T getChannel(int md) {
        return channelMap.get(md);
    }

    private static class Interval implements Comparable<Interval> {

        public Interval(int min, int max) {
            this.min = min;
            this.max = max;
        }
        private int min, max;

        boolean borders(int md) {
            return min == md + 1 || max == md - 1;
        }

        void extend(int md) {
            assert borders(md);
            if (md < min) {
                min--;
            } else {
                max++;
            }
        }

        boolean mergeFromRight(Interval right) {
            if (right.min - 1 == max) {
                max = right.max;
                return true;
            }
            return false;
        }

        int takeFirst() {
            return min++;
        }

        public int compareTo(Interval o) {
            return min - o.min;
        }
    }
}
