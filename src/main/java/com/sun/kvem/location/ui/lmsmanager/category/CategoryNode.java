/*
 * Tree node holding a SelectableCategory as its user object and reporting viewed-flag changes to
 * registered listeners, with the category as the event source. The accessors cast the user object,
 * so it must stay a SelectableCategory.
 */
package com.sun.kvem.location.ui.lmsmanager.category;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.tree.DefaultMutableTreeNode;

public class CategoryNode extends DefaultMutableTreeNode  {

    private PropertyChangeSupport propChangeSupport = null;
   
    public CategoryNode(String name, boolean viewed) {
        SelectableCategory scategory = new SelectableCategory(name, viewed);

       // Listeners receive the category, not this node, as the event source.
       propChangeSupport = new PropertyChangeSupport(scategory);
       setUserObject(scategory);
    }

    public CategoryNode(SelectableCategory scategory) {
        super(scategory);

       propChangeSupport = new PropertyChangeSupport(scategory);
    }

   public void addPropertyChangeListener(PropertyChangeListener l) {
       propChangeSupport.addPropertyChangeListener(l);
   }
    
    public boolean isViewed() {
	return ((SelectableCategory)getUserObject()).isViewed();
    }

    public void setViewed(boolean viewed) {
	((SelectableCategory)getUserObject()).setViewed(viewed);

       // The old value is passed as the negation of the new one, so the two always differ and
       // every call notifies listeners.
       propChangeSupport.firePropertyChange("viewed", !viewed, viewed); 
    }
    
    public String getText() {
	return ((SelectableCategory)getUserObject()).toString();
    }
}
