package com.sun.kvem.pim;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PIMDatabase {

    /**
     * Root of the store; the type directories sit directly beneath it.
     */
    private final File dir;
    /**
     * Cache of category strings keyed by categoryKey, filled by setCategories and by successful
     * reads in getCategories.
     */
    private final Map categoriesMap = new HashMap();
    private final static Debug debug = Debug.create(PIMDatabase.class);

    // Directories that contain list directories
    private final static String[] DIRECTORIES = {"contacts", "events", "todo"};

    // Names of list directories for various list types
    String[][] LISTS = {
        {"PIM.LISTS.CONTACT.1"},
        {"PIM.LISTS.EVENT.1"},
        {"PIM.LISTS.TODO.1"}
    };

    /**
     * The type directories and one default list per type, named by the resource strings in LISTS,
     * are created only when the root does not exist yet. An existing root is used as it is, even
     * if parts of it are missing.
     */
    PIMDatabase(File dir) {
        this.dir = dir;

        if (!dir.exists()) {
            dir.mkdirs();
            for (int i = 0; i < DIRECTORIES.length; ++i) {
                File typeDir = new File(dir, DIRECTORIES[i]);
                typeDir.mkdir();

                for (int j = 0; j < LISTS[i].length; ++j) {
                    String defaultListName = ToolkitResources.getString(LISTS[i][j]);
                    File listDir = new File(typeDir, defaultListName);
                    listDir.mkdir();
                }
            }
        }
    }

    /** Gets the directory for listType, e.g. APPDB/pim/contacts */
    private File getTypeDir(int listType) {
        // listType must be 1, 2 or 3, matching the order of DIRECTORIES; any other value throws
        // ArrayIndexOutOfBoundsException.
        return new File(dir, DIRECTORIES[listType - 1]);
    }

    private File getListDir(int listType, String listName) throws IOException {
        return resolve(getTypeDir(listType), listName);
    }

    /** Returns the file for name within base, or fails if it lies outside base. */
    private static File resolve(File base, String name) throws IOException {
        File file = new File(base, name);
        // The trailing separator means a sibling directory sharing the prefix is rejected. For
        // example, base .../contacts does not accept .../contactsX/a, and a name that resolves to
        // the base itself is also refused.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid name: " + name);
        }
        return file;
    }

    // Lists
    String[] getListNames(int listType) {
        File typeDir = getTypeDir(listType);
        // Only subdirectories count as lists, so stray files in the type directory are ignored.
        String[] listNames = typeDir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File f = new File(dir, filename);
                return f.isDirectory();
            }
        });

        // File.list returns null when the directory is missing or cannot be read; callers get an
        // empty array instead.
        if (listNames == null) {
            listNames = new String[0];
        }

        return listNames;
    }

    String getDefaultListName(int listType) {
        return ToolkitResources.getString(LISTS[listType - 1][0]);
    }

    // Elements
    String[] getKeys(int listType, String listName) {
        File listDir;
        try {
            listDir = getListDir(listType, listName);
        } catch (IOException e) {
            debug.exception(1,e);
            return new String[0];
        }
        // Only files ending in .vcf or .vcs are keys, in any letter case, so categories.txt is
        // never listed as an element.
        String[] keys = listDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                name = name.toLowerCase();
                if (name.endsWith(".vcf")) {
                    return true;
                }
                if (name.endsWith(".vcs")) {
                    return true;
                }
                return false;
            }
        });
        if (keys == null) {
            keys = new String[0];
        }

        return keys;
    }

    /**
     * Returns null if the element does not exist.
     */
    byte[] getElement(int listType, String listName, String key) {
        try {
            // A missing file, an invalid key or list name, or a read error are all logged and give
            // null.
            File file = resolve(getListDir(listType, listName), key);
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The file is copied in 256-byte chunks until read returns -1.
            byte[] buf = new byte[256];
            int n = input.read(buf);
            while (n != -1) {
                output.write(buf, 0, n);
                n = input.read(buf);
            }

            input.close();
            return output.toByteArray();
        } catch (IOException e) {
            debug.exception(1,e);
            return null;
        }
    }

    /**
     * Writes data under key, generating a new unused key if key is null.
     * Deletes the element if data is null.
     */
    String commitElement(int listType, String listName, String key, byte[] data) {
        // If key is null, generate a new one
        if (key == null) {
            // build a Set of the existing keys for this type and list
            Set existingKeys = new HashSet(Arrays.asList(getKeys(listType, listName)));
            // Contacts get .vcf, and events, to-dos and any other type get .vcs.
            String extension;
            switch (listType) {
                case PIMBridge.CONTACT_LIST:
                    extension = ".vcf";
                    break;
                case PIMBridge.TODO_LIST:
                case PIMBridge.EVENT_LIST:
                default:
                    extension = ".vcs";
                    break;
            }
            // Picks the lowest number from 1 upward whose name is not taken. For example, existing
            // keys {1.vcf, 2.vcf} give 3.vcf, and {2.vcf} alone gives 1.vcf.
            int i=1;
            key = String.valueOf(i) + extension;
            while (existingKeys.contains(String.valueOf(i) + extension)) {
                i++;
                key = String.valueOf(i) + extension;
            }
        }

        try {
            File listDir = getListDir(listType, listName);
            File file = resolve(listDir, key);
            // A delete returns a null key, the same value a failed write returns.
            if (data == null) {
                file.delete();
                key = null;
            } else {
                OutputStream output = new FileOutputStream(file);
                output.write(data);
                output.close();
            }

            return key;
        } catch (IOException e) {
            debug.exception(1,e);
            return null;
        }
    }

    private String categoryKey(int listType, String listName) {
        // For example, list type 1 with list name Contacts gives the cache key "1.Contacts".
        return listType + "." + listName;
    }

    void setCategories(int listType, String listName, String categories) {
        try {
            File listDir = getListDir(listType, listName);
            File categoriesFile = new File(listDir, "categories.txt");

            // The file is written before the cache is updated, so a failed write leaves the cached
            // value as it was.
            Writer categoriesWriter = new FileWriter(categoriesFile);
            categoriesWriter.write(categories);
            categoriesWriter.close();

            categoriesMap.put(categoryKey(listType, listName), categories);

        } catch (IOException e) {
            debug.exception(1,e);
        }
    }

    String getCategories(int listType, String listName) {
        String key = categoryKey(listType, listName);
        String categories = (String) categoriesMap.get(key);
        // On a cache miss the whole categories.txt file is read in 256-byte chunks and cached.
        if (categories == null) {
            try {
                File listDir = getListDir(listType, listName);
                File categoriesFile = new File(listDir, "categories.txt");
                Reader reader = new BufferedReader(new FileReader(categoriesFile));
                StringBuffer messyBuf = new StringBuffer();

                char[] buf = new char[256];
                int n = reader.read(buf);
                while (n != -1) {
                    messyBuf.append(buf, 0, n);
                    n = reader.read(buf);
                }
                reader.close();

                categories = messyBuf.toString();
                categoriesMap.put(key, categories);
            } catch (IOException e) {
                debug.exception(1,e);
                // An unreadable or missing file gives "" without caching it, so the next call
                // tries to read the file again.
                categories = "";
            }
        }

        return categories;
  }
}
