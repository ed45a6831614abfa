/*
 * Keeps a set of favorite entries and stores it as one setting string in the form
 * "path|name;path|name". A shared instance is built when the class loads, seeded with one default
 * entry. The single-entry mutators save right away. The batch methods insert or remove every item
 * without saving and then save once. save() writes only when a settings key was given.
 */
package com.sonyericsson.sdkme.favorites;

import com.sonyericsson.sdkme.common.SdkUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Lists files.
 *
 */
public final class FavoritesList {

    // default list to show on startup
    private static FavoritesList instance = null;
    static {
        // The folder is resolved against SdkUtil.getSdkHome(), and its absolute path is joined
        // with a display name in the "path|name" form that load() parses.
        File f = new File(SdkUtil.getSdkHome(), "../PC_Emulation/WTK2/apps");
        String startlist = f.getAbsolutePath() + "|" + "WTK application folder";
        instance = new FavoritesList("setting.favorites", startlist);
    }
    
    public static final FavoritesList getInstance() {
        return instance;
    }

    /**
     * @param settingsKey key under which the list is saved, or null to not save it
     */
    public FavoritesList(String settingsKey, String defaultEntries) {
        key = settingsKey;
        // The stored list is read from "setting.favorites", with defaultEntries as the fallback,
        // and is then parsed by load().
        String items = SdkUtil.getSettingWithDefault("setting.favorites", defaultEntries);
        load(items);
    }
    
    public final void addEntry(FavoriteEntry e) {
        insertEntry(e, true);
    }
    
    private final void insertEntry(FavoriteEntry e, boolean write) {
        e.toString();
        // Entries are equal when their absolute paths match, so adding a path that is already
        // present keeps the existing entry and its display name.
        entries.add(e);
        if (write) save();
    }

    public final void addEntries(FavoriteEntry[] entries) {
        for (int i = 0; i < entries.length; i++) {
            insertEntry(entries[i], false);
        }
        save();
    }

    /**
     * Each path becomes a probe entry without a name; because equality ignores the name, any
     * stored entry for that path is removed.
     */
    public final void removePaths(String[] absolutePaths) {
        for (int i = 0; i < absolutePaths.length; i++) {
            removePath(absolutePaths[i], false);
        }
        save();
    }

    private final void removePath(String absolutePath, boolean write) {
        File f = new File(absolutePath);
        FavoriteEntry fe = new FavoriteEntry(f);
        entries.remove(fe);
        if (write) save();
    }

    public final boolean containsPath(String absolutePath) {
        File f = new File(absolutePath);
        FavoriteEntry fe = new FavoriteEntry(f);
        return entries.contains(fe);
    }

    public final FavoriteEntry[] getEntries() {
        // The array follows HashSet iteration order, not the order in which entries were added.
        return (FavoriteEntry[])entries.toArray(new FavoriteEntry[0]);
    }

    public final String serialize() {
        StringBuffer sb = new StringBuffer();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            sb.append(object);
            sb.append(";");
        }
        // Removes the trailing ";", so two entries give "C:\a|a;C:\b|Docs", and an empty set gives
        // "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }
        return (sb.toString());
    }

    /**
     * Replaces the entries with those parsed from the given string
     */
    public final void load(String str) {
        entries.clear();

        // create filecontent from separated list
        if (str == null || str.equals("")) {
            return;
        }
        // Each segment is split on "|" into a path and an optional name. An empty segment, such as
        // the middle one in "a;;b", makes nextToken() throw NoSuchElementException. Each addEntry
        // call also saves along the way.
        String[] lines = str.split(";");
        for (int i = 0; i < lines.length; i++) {
            StringTokenizer st = new StringTokenizer(lines[i], "|");
            File f = new File(st.nextToken());
            String name = null;
            if (st.hasMoreTokens()) {
                name = st.nextToken();
            }
            FavoriteEntry item = new FavoriteEntry(f, name);
            addEntry(item);
        }
        save();
    }


    /**
     * With a null key the list lives only in memory.
     */
    private final void save() {
        if (key != null) {
            SdkUtil.setSetting(key, serialize());
        }
    }

    public final String toString() {
        return serialize();
    }

    // store files in hashset to avoid two objects for same file
    private HashSet entries = new HashSet();

    // key (or null) where list is being saved
    private String key = null;

}
