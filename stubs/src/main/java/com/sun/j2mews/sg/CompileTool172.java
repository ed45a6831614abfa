// Stand-in for the JSR 172 (J2ME Web Services) stub generator that ktools.WSCompile and
// toolbar.Stubgen run; the generator is outside code that is not here. It takes the generator's
// arguments ([-httpproxy:host:port] -gen [-s srcdir] -d outdir -cldc1.0|-cldc1.1 config.xml),
// checks them and the configuration file, and reports that no stubs can be generated.
package com.sun.j2mews.sg;

import java.io.File;
import java.io.PrintStream;

public class CompileTool172 {

    private final PrintStream out;
    private final String program;

    public CompileTool172(PrintStream out, String program) {
        this.out = out;
        this.program = program;
    }

    /**
     * @return false: no stubs are generated
     */
    public boolean run(String[] args) {
        String config = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-d") || args[i].equals("-s")) {
                i++;
            } else if (!args[i].startsWith("-")) {
                config = args[i];
            }
        }
        if (config == null) {
            out.println("Usage: " + program
                + " [-httpproxy:<host>:<port>] -gen [-s <dir>] -d <dir> -cldc1.0|-cldc1.1 <config file>");
        } else if (!new File(config).isFile()) {
            out.println(program + ": file not found: " + config);
        } else {
            out.println(program + ": the JSR 172 stub generator is not installed; no stubs generated");
        }
        return false;
    }
}
