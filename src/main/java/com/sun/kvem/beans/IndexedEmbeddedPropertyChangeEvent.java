package com.sun.kvem.beans;

import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;

/**
 * A change of one element of an indexed property, such as one sensor proxy of
 * a list, that carries the change event of the element itself.
 */
public class IndexedEmbeddedPropertyChangeEvent extends IndexedPropertyChangeEvent {

    private final PropertyChangeEvent embeddedEvent;

    /**
     * embeddedEvent is stored as given and may be null; index names the element of the property
     * that changed.
     */
    public IndexedEmbeddedPropertyChangeEvent(Object source, String propertyName, Object oldValue,
                                              Object newValue, int index,
                                              PropertyChangeEvent embeddedEvent) {
        super(source, propertyName, oldValue, newValue, index);
        this.embeddedEvent = embeddedEvent;
    }

    public PropertyChangeEvent getEmbeddedEvent() {
        return embeddedEvent;
    }
}
