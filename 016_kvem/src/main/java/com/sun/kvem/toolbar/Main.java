/*
 * Starts the toolkit's desktop tool. main checks the running VM version, exits with status 1 on a
 * mismatch, and otherwise shows a centered splash image before calling run. run copies
 * command-line -D settings into system properties, installs the Substance look and feel with a
 * custom color scheme and white selection text, and opens the main window. The splash window sits
 * in a static field so that run can hide and dispose it once MainWindow.run returns.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.JavaVersionTester;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.UIManager;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.theme.SubstanceTheme;

public class Main {
    
    /**
     * Set by main before run is called; run hides and disposes it after the main window's run
     * returns.
     */
    private static SplashWindow sw;
    
    /**
     * Borderless window showing splash.jpg from the toolkit lib images directory, sized to the
     * image and made visible from its own constructor.
     */
    static class SplashWindow extends JWindow {
        public SplashWindow(Frame f) {
            super(f);
            JLabel l = new JLabel(new ImageIcon(ToolkitDirs.LIB + "images" +
                    File.separator + "splash.jpg"));
            getContentPane().add(l, BorderLayout.CENTER);
            pack();
            Dimension screenSize =
                    Toolkit.getDefaultToolkit().getScreenSize();
            Dimension labelSize = l.getPreferredSize();
            setSize(labelSize.width, labelSize.height);
            // Centers the image on the screen: a 1024x768 screen and a 400x300 image put the
            // top-left corner at (312, 234).
            setLocation(screenSize.width/2 - labelSize.width/2,
                    screenSize.height/2 - labelSize.height/2);
            setVisible(true);
        }
    }
    
    /**
     * Returns 0 once the main window's run call returns, after taking down the splash window.
     */
    public int run(String args[]) {
        processArgs(args, 0);
        SubstanceLookAndFeel s= new SubstanceLookAndFeel();
        
        SubstanceLookAndFeel.setCurrentTheme(new SubstanceTheme(new SamsungScheme(),
                "Samsung Scheme", SubstanceTheme.ThemeKind.COLD));
        try {
            UIManager.setLookAndFeel(s);
            
        } catch (Exception e) {
            
        }
        try {
            // Entries put into UIManager take precedence over the look and feel's own defaults, so
            // selected menu items, menus and tabs draw white text.
            UIManager.put("MenuItem.selectionForeground",
                    Color.WHITE);
            UIManager.put("Menu.selectionForeground",
                    Color.WHITE);
            UIManager.put("TabbedPane.selectedForeground",
                    Color.WHITE);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        
        MainWindow mainWin = new MainWindow();

        mainWin.run();
        sw.setVisible(false);
        sw.dispose();
        return 0;
    }
    
    /**
     * Returns false after reporting the mismatch twice: on standard output and in a modal error
     * dialog, both naming the java.vm.version value.
     */
    public static boolean checkVMVersion(){
        if (!JavaVersionTester.test()) {
            String vmVersion = System.getProperty("java.vm.version");
            System.out.println(ToolkitResources.format("WRONG_JDK_VERSION", vmVersion));
            JOptionPane.showMessageDialog(null,
                    ToolkitResources.format("WRONG_JDK_VERSION", vmVersion),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    
    public static void main(String args[]) {
        if (!checkVMVersion()){
            System.exit(1);
        }
        sw = new SplashWindow(null);
        new Main().run(args);
    }
    
    /**
     * Scans args from startAt. An argument "-Dname=value" is split at its first '=', so "-Da=b=c"
     * sets property a to "b=c". Every other argument, including "-Dflag" with no '=', is kept in
     * its original order in the returned array.
     */
    private static String[] processArgs(String args[], int startAt) {
        Vector arglist = new Vector();
        for (int i = startAt; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-D") && arg.indexOf("=") != -1) {
                String nameValue = arg.substring(2);
                int sep = nameValue.indexOf("=");
                String name = nameValue.substring(0, sep);
                String value = nameValue.substring(sep + 1);
                System.getProperties().put(name, value);
            } else {
                arglist.add(arg);
            }
        }
        
        String[] newArgs = new String[arglist.size()];
        arglist.copyInto(newArgs);
        return newArgs;
    }
}
