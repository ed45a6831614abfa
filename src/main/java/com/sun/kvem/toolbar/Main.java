/*
 * Starts the toolbar application. main checks the Java version and exits with status 1 after
 * printing the message and showing it in a dialog when the check fails. Otherwise it shows a
 * centered splash image and calls run. run copies -Dkey=value arguments into system properties,
 * sets the look and feel, runs MainWindow, and then closes the splash.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.JavaVersionTester;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

/** 
 * Entry point of the toolbar application.
 *
 */
public class Main {


    /**
     * Splash screen shown while the toolbar starts up.
     */
    static class SplashWindow extends JWindow {
        /**
        * Creates an instance of the splash window
        */
        public SplashWindow(Frame f) {
            super(f);
            JLabel l = new JLabel(new ImageIcon(ToolkitDirs.LIB + "images" + File.separator + "splash.gif")); 
            getContentPane().add(l, BorderLayout.CENTER);
            pack();
            Dimension screenSize =
            Toolkit.getDefaultToolkit().getScreenSize();
            Dimension labelSize = l.getPreferredSize();
            setSize(
            labelSize.width,labelSize.height);
            // Centers the window from the label size, e.g. a 1280x1024 screen and a 400x300 image
            // give location (440, 362).
            setLocation(screenSize.width/2 - (labelSize.width/2),
                        screenSize.height/2 - (labelSize.height/2));
            setVisible(true);
        }
    }


    /**
     * Run the program
     */
    public int run(String[] args) {
        processArgs(args, 0);

        WindowUtils.setLookAndFeel();

        new MainWindow().run();

        // Relies on main having set sw first; the splash stays up until MainWindow.run returns.
        sw.setVisible(false);
        sw.dispose();

        return 0;
    }

    public static boolean checkVMVersion() {
        if (!JavaVersionTester.test()) {
            String vmVersion = System.getProperty("java.vm.version");
            System.out.println(ToolkitResources.format("WRONG_JDK_VERSION",vmVersion));
            JOptionPane.showMessageDialog(null,ToolkitResources.format("WRONG_JDK_VERSION",vmVersion),"Error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /** 
     * Starts the application
     * @param args  -D... parameters
     */
    public static void main(String[] args) {
        if (checkVMVersion()) {
        sw = new SplashWindow(null);
        new Main().run(args);
        } else {
        System.exit(1);
        }
    }

    private static String[] processArgs(String[] args, int start) {

        Vector result = new Vector();

        for (int i = start; i < args.length; i++) {
            String arg = args[i];

            // The split is at the first '=', so "-Da=b=c" sets property a to "b=c"; an argument
            // without '=' such as "-Dflag" is kept in the result instead.
            if ((arg.startsWith("-D")) && (arg.indexOf("=") != -1)) {
                String key = arg.substring(2);
                int offset = key.indexOf("=");
                String val = key.substring(offset + 1);
                key = key.substring(0, offset);
                System.getProperties().put(key, val);
            } else {
                result.add(arg);
            }

        }

        String[] res = new String[result.size()];
        result.copyInto(res);

        return res;
    }

    /**
     * Set by main before run is called, and hidden and disposed at the end of run.
     */
    private static SplashWindow sw;
}
