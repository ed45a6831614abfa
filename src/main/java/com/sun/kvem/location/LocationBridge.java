package com.sun.kvem.location;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.environment.ToolkitFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Java (swing) "local side" of Bridge class
 */
public final class LocationBridge {
  /** Debugging aid. */
  private static final Debug debug = Debug.create(LocationBridge.class);

  /** Landmark store work directory. */
  private static final String WORK_DIR_NAME = ToolkitDirs.APPDB + "location"
      + File.separator;
  /**
   * The default store lives in APPDB, not WORK_DIR, so initStores never lists it as a named store.
   */
  private static final String DEFAULT_STORE = "_default";
  /** Landmark store file extension. */
  public static final String LMS_EXT = ".lms";
  /** Landmark store work directory. */
  public static final File WORK_DIR = new File(WORK_DIR_NAME);
  /** Landmark stores. */
  private static Hashtable landmarkStores = initStores();
  /** for when user does not want to use store */
  private static LandmarkDB defaultStore = initDefaultStore();

  /**
   * This holds 8 slots in order: horizontal accuracy, vertical accuracy, response time, power
   * (always 0), cost, speed, altitude, and address info, with 0 or 1 for the last four flags.
   */
  private static int[] providerCriteria; 
  
  /**
   * Creates a LocationBridge.
   */
  private LocationBridge() {
    // no-op.
  }

  private static LocationBridge instance = null;

  /**
   * Gets the single instance of LocationBridge.
   * 
   * @return LocationBridge object.
   */
  public static LocationBridge getInstance() {
    if (instance == null) {
      instance = new LocationBridge();
    }
    return instance;
  }

  static class LMSFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
      return name.endsWith(LMS_EXT);
    }
  }
  
  public static int [] getProviderCriteria() {
    // The array is built once and cached. If the file read fails, the slots not yet set stay 0 and
    // are never re-read.
    if (providerCriteria == null) {
       // read the properties file
        providerCriteria = new int[8];
        String value;
        try {
            File f = new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH);
            PropertiesFile props = new PropertiesFile(f);
            value = props.getProperty("lapi.horizontalAccuracy");
            providerCriteria[0] = (value == null || "".equals(value))? 0:Integer.parseInt(value);
            value = props.getProperty("lapi.verticalAccuracy");
            providerCriteria[1] = (value == null || "".equals(value))?0:Integer.parseInt(value);
            value = props.getProperty("lapi.responseTime");
            providerCriteria[2] = (value == null || "".equals(value))?0:Integer.parseInt(value);
            // no power consumption requirement
            providerCriteria[3] = 0;
            value = props.getProperty("lapi.costAllowed");
            // Any value other than absent or exactly "false" counts as 1, so "no" or "False" mean
            // true.
            providerCriteria[4] = (value == null || "false".equals(value))? 0:1;
            value = props.getProperty("lapi.speedRequired");
            providerCriteria[5] = (value == null || "false".equals(value))? 0:1;
            value = props.getProperty("lapi.altitudeRequired");
            providerCriteria[6] = (value == null || "false".equals(value))? 0:1;
            value = props.getProperty("lapi.addressInfoRequired");
            providerCriteria[7] = (value == null || "false".equals(value))? 0:1;
        } catch (IOException ioe) {
            debug.warning("Couldn't read emulator.properties");
            debug.exception(1, ioe);
        }
    }
      return providerCriteria;
  }

  /**
   * Retrieves an array of available landmark store names separated by semis.
   *
   * @return  the landmark store name array.
   */
  public static String listStoreNames() {
    // Hashtable key order is unspecified, so callers must not rely on the order of the names.
    Enumeration e = landmarkStores.keys();
    debug.println(2, "LandmarkStore names {0}", e);
    StringBuffer sb = new StringBuffer();
    while (e.hasMoreElements()) {
      sb.append((String)e.nextElement());
      sb.append(';');
    }
    if (sb.length() > 0) {
      // This drops the trailing ';'. An empty map gives "".
      sb.setLength(sb.length() - 1);
    }
    debug.println(1, "Landmark stores: {0}", sb);

    return sb.toString();
  }

  /**
   * Creates a landmark store with the given name.
   *
   * @param  name  the landmark store name.
   */
  public static void addStoreName(String name) {
    debug.println(1, "Create Landmark store: {0}", name);

    // An existing store with the same name is replaced by an empty one. Every store is then
    // rewritten to disk.
    LandmarkDB landmarks = new LandmarkDB(name);
    landmarkStores.put(name, landmarks);
    saveStores();
  }

  /**
   * Deletes the landmark store with the given name.
   *
   * @param  name  the name of the landmark store to delete.
   */
  public static void removeStoreName(String name) {
    debug.println(1, "Delete Landmark store: {0}", name);

    // The store leaves the map even when its file is kept because the name points outside the work
    // directory.
    landmarkStores.remove(name);
    File file = new File(WORK_DIR, name + LMS_EXT);
    if (isInWorkDir(file)) {
      file.delete();
    } else {
      debug.warning("Landmark store name outside work directory: " + name);
    }
  }

  /**
   * Checks that a landmark store file lies directly inside the work directory.
   *
   * @param  file  the landmark store file.
   *
   * @return  true if the file's directory is the work directory.
   */
  private static boolean isInWorkDir(File file) {
    try {
      // Canonical paths resolve ".." and links. A name that contains a separator lands in a
      // subdirectory and is rejected.
      File parent = file.getCanonicalFile().getParentFile();
      return parent != null && parent.equals(WORK_DIR.getCanonicalFile());
    } catch (IOException e) {
      debug.exception(1, e);
      return false;
    }
  }

  /**
   * Retrieves all categories for the named store. Returns as a semi-separated
   * list.
   *
   * @param  name  the name of the landmark store.
   *
   * @return  the category list string.
   */
  public static String getCategoriesForStore(String name) {
    debug.println(1, "Get categories from store: {0}", name);

    StringBuffer sb = new StringBuffer();
    LandmarkDB landmarks = getStore(name);
    debug.println(1, "LandmarkStore: {0}", landmarks);

    for (Enumeration cats = landmarks.getCategories().elements();
         cats.hasMoreElements();) {
      String category = (String)cats.nextElement();
      // zero-length category strings are skipped
      if (!"".equals(category)) {
        sb.append(category);
        sb.append(";");
      }
    }
    debug.println(1, "Concatinated categories: {0}", sb.toString());
    if (sb.length() == 0) {
      return "";
    }
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Adds a new landmark to the indicated landmark store.
   *
   * @param  lm             serialized landmark object.
   * @param  landmarkStore  the landmark store name.
   *
   * @return  the index into the landmark store for the new landmark (record
   *          id).
   */
  public static int addLandmarkToStore(byte[] lm, String landmarkStore) {
    debug.println(1, "Adding landmark to {0}", landmarkStore);

    LandmarkDB landmarks = getStore(landmarkStore);
    // Every change rewrites all store files, not only the one that changed.
    int index = landmarks.addLandmark(lm);

    saveStores();
    return index;
  }

  /**
   * Deletes a landmark from the landmark store given the landmark id.
   *
   * @param  lmId          the landmark id.
   * @param  landmarkStore  the landmark store name.
   */
  public static void deleteLandmarkFromStore(int lmId, String landmarkStore) {
    debug.println(1, "deleting landmark {0} from {1}", lmId, landmarkStore);
    LandmarkDB landmarks = getStore(landmarkStore);
    landmarks.deleteLandmark(lmId);

    saveStores();
  }

  /**
   * Updates the landmark with the indicated id.
   *
   * @param  name    the landmark store name.
   * @param  id      the landmark store id.
   * @param  update  the landmark information.
   */
  public static void updateLandmarkInStore(String name, int id, byte[] update) {
    debug.println(1, "Updating landmark id={0} in {1}", id, name);
    LandmarkDB landmarks = getStore(name);
    landmarks.updateLandmark(id, update);

    saveStores();
  }

  /**
   * Retrieves the set of landmarks for the indicated landmark store.
   *
   * @param  name  the landmark store name.
   *
   * @return  the landmark store landmarks.
   */
  public static byte[] getLandmarksFromStore(String name) {
    debug.println(1, "Retrieving landmarks from {0}", name);
    LandmarkDB landmarks = getStore(name);
    return landmarks.getSerializedLandmarks();
  }

  /**
   * Retrieves the set of landmarks for the indicated landmark store.
   *
   * @param  landmarkStore  the landmark store name.
   *
   * @return  the landmark store for the name.
   */
  public static LandmarkDB getLandmarks(String landmarkStore) {
    debug.println(1, "Retrieving landmarks from {0}", landmarkStore);
    return getStore(landmarkStore);
  }
    
  /**
   * Retrieves map of landmark store name to store for all available stores.
   *
   * @return  the landmark store Map.
   */
  public static Map getLandmarks() {
    return landmarkStores;
  }  
  
  /**
   * Adds a category to the given landmark store.
   *
   * @param  category       the category.
   * @param  landmarkStore  the landmark store name.
   */
  public static void addCategoryToStore(String category, String landmarkStore) {
    debug.println(1, "Adding category {0} to {1}", category, landmarkStore);
    LandmarkDB landmarks = getStore(landmarkStore);
    landmarks.addCategory(category);
    saveStores();
  }

  /**
   * Removes a landmark category from the store.  Does not actually delete
   * any landmarks assigned to that category -- they still exist in the
   * store but are not assigned to any category.
   *
   * @param  category       the category.
   * @param  landmarkStore  the landmark store name.
   */
  public static void deleteCategoryFromStore(String category, String landmarkStore) {
    debug.println(1, "removing category {0} from {1}", category, landmarkStore);
    LandmarkDB landmarks = getStore(landmarkStore);
    landmarks.deleteCategory(category);
    saveStores();
  }

  /**
   * Re-syncs the landmark store stack with the file system.
   */
  public static void refresh() {
    // Only the named stores are reloaded. The default store keeps its in-memory state.
    landmarkStores = initStores();
  }
    /**
     * Gets a store, supports using null to refer to default store.
     */
    private static LandmarkDB getStore(String name) {
        // A null name selects the default store. An unknown name returns null.
        if(name == null)
            return defaultStore;

        return (LandmarkDB)landmarkStores.get(name);
    }

    /**
    * Creates a LandmarkStore for no category, reads from file if available.
    */
    private static LandmarkDB initDefaultStore() {
        LandmarkDB landmarkStore = new LandmarkDB(null);
        File file = new File(ToolkitDirs.APPDB, DEFAULT_STORE + LMS_EXT);
        // A missing file is created at once with an empty store. If the read fails, the empty
        // in-memory store is used instead.
        if (!file.exists()) {
            writeStore(landmarkStore, file);
            debug.println(1, "Wrote Default LandmarkStore to: {0}", file);
        } else {
            try {
                ObjectInputStream ois =
                        new ObjectInputStream(new FileInputStream(file));
                landmarkStore = (LandmarkDB) ois.readObject();
                ois.close();
                debug.println(1, "Read Default LandmarkStore from: {0}", file);
            } catch (Exception ex) {
                debug.exception(1, ex);
            }
        }
        debug.println(1, "Default LandmarkStore: {0}", landmarkStore);
        return landmarkStore;
    }
  /**
   * Reads all landmark stores found in the work directory.
   *
   * @return  the map of landmark store name to store.
   */
  private static Hashtable initStores() {
    // mkdirs guarantees the directory exists, so listFiles is not called on a missing directory.
    if (!WORK_DIR.exists()) {
        WORK_DIR.mkdirs();
    }
    Hashtable result = new Hashtable();
    try {
      File[] hs = WORK_DIR.listFiles(new LMSFileFilter());
      debug.println(2, "Location dir contents: {0}", hs);
      // One unreadable file ends the loop. Stores read before it are kept, and the later ones are
      // skipped.
      for (int i = 0; i < hs.length; i++) {
        ObjectInputStream in =
            new ObjectInputStream(new FileInputStream(hs[i]));
        LandmarkDB landmarks = (LandmarkDB)in.readObject();
        in.close();
        String landmarkName = hs[i].getName();
            // The store name is the file name with ".lms" removed. For example, "work.lms" becomes
            // "work".
            landmarkName =
            landmarkName.substring(0, landmarkName.length() - LMS_EXT.length());
        result.put(landmarkName, landmarks);
      }
    } catch (Exception e) {
      debug.exception(1, e);
    }
    return result;
  }

  /**
   * Stores all landmark stores.
   */
  private static void saveStores() {
      writeStore(defaultStore, new File(ToolkitDirs.APPDB, DEFAULT_STORE + LMS_EXT));
      for(Iterator it = landmarkStores.keySet().iterator(); it.hasNext(); ) {
          String name = (String)it.next();
          LandmarkDB landmarks = (LandmarkDB)landmarkStores.get(name);
          File file = new File(WORK_DIR, name + LMS_EXT);
          // This is checked again here because names can enter the map through addStoreName
          // without any path check.
          if (!isInWorkDir(file)) {
              debug.warning("Landmark store name outside work directory: " + name);
              continue;
          }
          writeStore(landmarks, file);
      }
  }

    /**
     * Write failures are only logged. The in-memory store stays as it is, and the file may be
     * partly written.
     */
    private static void writeStore(LandmarkDB store, File file) {
        try {
            ObjectOutputStream out =
                new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(store);
            out.close();
        } catch (IOException e) {
            debug.exception(1, e);
        }
    }
}
