/*
 * Base frame for the security tools: most hooks are empty or return null so subclasses override
 * only what they use, and createUI centers the frame and loads its icon from the images folder
 * under ToolkitDirs.LIB.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.WindowUtils;

import java.io.File;

import javax.swing.JFrame;

/**
 * Common base for the security tool frames.
 *
 */
public abstract class SecurityUI extends JFrame {

    protected static final String PASSWORD = "password";

    protected void setActionAfterOpen() {}
    protected void setTitle() {}

    public KeystoreView getCurrentView() { return null; }

    protected void setSelectedTab(int tabNumber) {}

    protected KeystoreView getKeystoreView() { return null; }

    protected MEKeystoreView getMEKeystoreView() { return null; }

    protected SEKeystoreView getSEKeystoreView() { return null; }

    /**
     * Default password returned when a subclass does not override getPassword.
     */
    protected String getPassword() { return PASSWORD; } 

    protected abstract String getIconName();

    void setActionFromListListener(boolean rmvenable) {}

    protected void createUI() {

        WindowUtils.center(this, null);
        String icon = ToolkitDirs.LIB + "images" + File.separator;
        WindowUtils.setFrameIcon(this, icon + getIconName());
    }
}
