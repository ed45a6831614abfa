package com.sun.kvem.location;

import com.sun.kvem.environment.Debug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

/**
 * Wraps serialized landmark data so landmarks can be added, updated, and deleted
 * as needed.
 */
public class LandmarkDB implements Serializable {
  /**
   * The class is written to disk as a whole by Java serialization, so its field layout must stay
   * readable by the saved .lms files.
   */
  private static final long serialVersionUID = 1L;
  private static final Debug debug = Debug.create(LandmarkDB.class);
  // unique name for the store
  private String name;
  // current record id in the landmark db
  private int recordID;
  // the database
  private Vector landmarks;
  // the categories within the landmark store
  private Vector categories;
  private CategoryListModel categoryList = null;

  /**
   * Constructs a LandmarkDB.
   *
   * @param  _name  the name of the landmark store.
   */
  LandmarkDB(String _name) {
    recordID = -1;
    name = _name;
    landmarks = new Vector();
    categories = new Vector();
  }

  /**
   * Gets the landmark store name.
   *
   * @return  the landmark store name.
   */
  public String getName() {
    return name;
  }

  /**
   * Adds a new serialized landmark.
   *
   * @param  landmark  the serialized landmark data.
   * @return  the index of the new landmark in the landmark store.
   */
  public int addLandmark(byte[] landmark) {
    landmarks.addElement(landmark);
    return landmarks.size() - 1;
  }

  /**
   * Deletes the landmark with the specified landmark id.
   *
   * @param  landmarkID  the landmark id.
   */
  public void deleteLandmark(int landmarkID) {
    // Mark landmark as deleted by replacing it with a null.
    landmarks.setElementAt(null, landmarkID);
  }

  /**
   * Retrieves the landmarks enumerator.
   *
   * @return  the landmarks enumerator.
   */
  public Enumeration getLandmarks() {
    return landmarks.elements();
  }

   /**
   * Gets the landmark at the specified position.
   *
   * @param position  the landmark position.
   *
   * @return  the landmark.
   */
  public Landmark getLandmark(int position) {
    int i = -1;
    int currentId = -1;
    byte[] ldmk = null;
    // Going past the last live landmark makes the iterator throw, so position must be below
    // getLandmarkCount().
    for (Iterator iterator = landmarks.iterator(); i < position;) {
      currentId++; //recordID
      ldmk = (byte[])iterator.next();
      if(ldmk != null)
        i++;
    }

    Landmark landmark = new Landmark(ldmk);
    landmark.setRecordId(currentId);
    return landmark;
  }

    /**
     * Gets the landmark count in the landmark store.  Doesn't count deleted landmarks.
     */
  public int getLandmarkCount() {
      int count = 0;
      for(Iterator it = landmarks.iterator(); it.hasNext(); ) {
        if(it.next() != null)
          count++;
      }
      return count;
  }

  /**
   * Updates the landmark with the given id.
   *
   * @param  landmarkID    the landmark id.
   * @param  landmarkData  the serialized landmark data.
   */
  public void updateLandmark(int landmarkID, byte[] landmarkData) {
    landmarks.setElementAt(landmarkData, landmarkID);
  }

  /**
   * Gets the category position.
   *
   * @param  category  the category.
   *
   * @return  the category position.
   */
  int getCategoryPosition(String category) {
    return categories.indexOf(category);
  }

  /**
   * Adds a new category to the category list.
   *
   * @param  category  the category.
   */
  public void addCategory(String category) {
    if (categories.contains(category)) {
      return;
    }
    categories.addElement(category);
    if (categoryList != null) {
      categoryList.fireAdd(categories.size() - 1);
    }
  }

  /**
   * Deletes a category.
   *
   * @param  category  the category.
   */
  public void deleteCategory(String category) {
    // The index is taken before removal, because the list event must name the slot that the
    // category used to occupy.
    int pos = categories.indexOf(category);
    categories.removeElement(category);
    if (categoryList != null) {
      categoryList.fireRemoved(pos);
    }
  }

  /**
   * Retrieves the categories for the landmark store.
   *
   * @return  the landmark store categories.
   */
  public Vector getCategories() {
    return categories;
  }

  /**
   * Returns a byte[] serialization of the LandmarkDB's data (all landmarks).  Does not
   * serialize the LandmarkDB itself.
   */
  public byte[] getSerializedLandmarks() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
      DataOutputStream dataOut = new DataOutputStream(bos);

      for(int i = 0; i < landmarks.size(); i++) {
        byte[] s = (byte[])landmarks.elementAt(i);
        if(s != null) {
          dataOut.writeInt(i); //record id
          dataOut.writeInt(s.length);
          dataOut.write(s, 0, s.length);
        }
      }

      byte[] data = bos.toByteArray();
      dataOut.close();
      if (data == null)
          data = new byte[0];
      return data;
    } catch (Exception e) {
    return new byte[0];
    }
  }

  /**
   * Gets the category list model.
   *
   * @return  the category list model.
   */
  ListModel getCategoryListModel() {
    if (categoryList == null) {
      categoryList = new CategoryListModel();
    }
    return categoryList;
  }

  /**
   * The model reads the outer categories vector directly, so its size and elements always match
   * it.
   */
  class CategoryListModel extends AbstractListModel {
    public Object getElementAt(int index) {
      return categories.get(index);
    }

    public int getSize() {
      return categories.size();
    }

    public void fireAdd(int index) {
      fireIntervalAdded(this, index, index);
    }

    public void fireRemoved(int index) {
      fireIntervalRemoved(this, index, index);
    }
  }
}
