/*
 * Runs the wscompile tool on the command-line arguments, after making the tools.jar loader this
 * thread's context class loader.
 */
package com.sun.kvem.ktools;

import com.sun.j2mews.sg.CompileTool172;

public class WSCompile extends ToolLoader {
    public static void main(String[] args) {
        Thread.currentThread().setContextClassLoader(toolLoader);
        CompileTool172 c = new CompileTool172(System.out, "wscompile");
        c.run(args);
    }
}
