package com.sun.kvem.global.ui;

import java.awt.Component;
import java.util.List;

/**
 * Interface for containers that accept dropped files.
 */
public interface ContainerDnDTarget {

    /**
     * Get array of components to register the components to listen
     * for file drop events. The list can be of length 1 if only the
     * container will accept file drops.
     */
    public Component[] getTargetComponents();

    /**
     * Tells whether the container accepts the given files.
     */
    public boolean acceptFiles(java.util.List files);
}
