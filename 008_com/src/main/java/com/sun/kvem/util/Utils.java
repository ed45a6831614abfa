/*
 * Checks that a program was started with a trailing numeric argument, and otherwise prints a hint
 * that names the launcher.
 */
package com.sun.kvem.util;

public class Utils {
    private Utils() {}
    
    public static boolean validateKeepAliveArgs(String baseName, String[] args) {
        boolean isWrongCall = true;
        
        // For args {"x", "8080"} the check passes, while an empty array or a non-numeric last
        // argument fails, and on Windows the hint adds .exe to the name.
        if (args.length > 0)
            try {
                Integer.parseInt(args[args.length - 1]);
                isWrongCall = false;
            } catch (NumberFormatException x) {
            }
        
        if (isWrongCall) {
            String launchName = 
                System.getProperty("os.name").toLowerCase().startsWith("windows") ? 
                baseName + ".exe" : baseName;
            System.err.println(
                "You should use the " + launchName + " file for execution " + 
                "from the command line.");
            return false;
        }
        return true;
    }
}
