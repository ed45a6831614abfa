/*
 * Holds four key codes for moving up, moving down, selecting and activating a command menu, each
 * paired with a lowercase name and a default key name.
 */
package com.sun.kvem.midp;

class CommandMenuKeys {
    static final String UP = "up";
    static final String DOWN = "down";
    static final String SELECT = "select";
    static final String ACTIVATE = "activate";

    static final String DEFAULT_UP = "UP";
    static final String DEFAULT_DOWN = "DOWN";
    static final String DEFAULT_SELECT = "SELECT";
    static final String DEFAULT_ACTIVATE = "MENU";

    /**
     * Each code stays zero until assigned, and toString labels it with its lowercase name.
     */
    int up;
    int down;
    int select;
    int activate;

    public String toString() {
        return "MenuKeys[" + 
            UP + "=" + up + "," + 
            DOWN + "=" + down + "," + 
            SELECT + "=" + select + "," + 
            ACTIVATE + "=" + activate + "]";
    }
}
