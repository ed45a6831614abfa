/*
 * Base frame for the security tool windows: hooks that by default do nothing or return null, for
 * subclasses to override with their state and views, and createUI, which centers the frame and
 * sets its icon from the toolkit's images directory.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.WindowUtils;

import java.io.File;

import javax.swing.JFrame;

public abstract class SecurityUI extends JFrame {

    protected void setActionAfterOpen() {
    }

    protected void setTitle() {
    }

    protected void setSelectedTab(int index) {
    }

    protected SEKeystoreView getSEKeystoreView() {
        return null;
    }

    protected MEKeystoreView getMEKeystoreView() {
        return null;
    }

    protected String getPassword() {
        return null;
    }

    protected abstract String getIconName();

    void setActionFromListListener(boolean b) {

    }

    protected void createUI() {

        WindowUtils.center(this, null);

        String iconPath = ToolkitDirs.LIB + "images"
                + File.separator;
        WindowUtils.setFrameIcon(this, iconPath + getIconName());
    }

}
