/*
 * Runs the JDK's jar tool through reflection and unpacks zip archives into a directory. The jar
 * tool's class, constructor and run method are resolved once, through the inherited toolLoader,
 * when the class is loaded. If that lookup fails, class initialization fails. extract resolves
 * each entry through entryFile, which rejects entry paths that leave the target directory.
 */
package com.sun.kvem.ktools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Wrapper around jar.
 * Really an interface into the reflection API around a particular jar
 * implementation
 */

class Jar extends ToolLoader {

    private static final Class jarClass;
    private static final Constructor jarConstructor;
    private static final Method jarMethod;

    static {
	try {
	    jarClass = toolLoader.loadClass("sun.tools.jar.Main");
	    jarConstructor = jarClass.getConstructor(new Class[]{PrintStream.class,
								 PrintStream.class,
								 String.class});
	    jarMethod = jarClass.getMethod("run", new Class[]{String[].class});
	} catch (Exception e) {
	    throw new ExceptionInInitializerError(e);
	}
    }
    
    /**
     * A new tool instance is made for each call, writing to System.out and System.err. A false
     * result from run becomes an ExecutionException with no cause, and reflective failures are
     * unwrapped to their target exception.
     */
    public static void jar(String[] args) throws ExecutionException {
        try {
	    Object o;
	    o = jarConstructor.newInstance(new Object[]{System.out,
							System.err,
							"jar"});
	    Boolean ok = (Boolean)jarMethod.invoke(o, new Object[]{args});
	    if (!ok.booleanValue()) {
		throw new ExecutionException();
	    }
        } catch (ExecutionException e) {
            // Rethrown as is, so that the generic catch below does not wrap it a second time.
            throw e;
        } catch (InvocationTargetException e) {
	    throw new ExecutionException(e.getTargetException());
	} catch (Exception e) {
	    throw new ExecutionException(e);
	}
    }
    
    
    /**
     * Creates d if it is missing. Directory entries are created, and file entries are copied in
     * 1024-byte chunks after their parent directories are made. An entry that leaves d stops the
     * extraction with an IOException, and files already written stay on disk.
     */
    public static void extract(File f, File d) throws FileNotFoundException, IOException {
        ZipInputStream zipin = new ZipInputStream(new FileInputStream(f));
        try {
            byte b[] = new byte[1024];
            ZipEntry e;
            if (!d.exists()) {
                d.mkdirs();
            }
            
            while ( ((e = zipin.getNextEntry()) != null) ) {
                if (e.isDirectory()) {
                    File dest = entryFile(d, e.getName());
                    dest.mkdirs();
                } else {
                    File out = entryFile(d, e.getName());
                    File parent = out.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream os = new FileOutputStream(out);
                    try {
                        int n;
                        while (((n = zipin.read(b)) > 0)) {
                            os.write(b, 0, n);
                        }
                    } finally {
                        os.close();
                    }
                }
            }
        } finally {
            zipin.close();
        }
    }
    
    /**
     * Compares canonical paths: with d at "/tmp/out", the entry "../x" resolves to "/tmp/x", which
     * matches neither "/tmp/out" nor the prefix "/tmp/out/", so it is rejected.
     */
    private static File entryFile(File d, String name) throws IOException {
        File out = new File(d, name);
        String base = d.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = out.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry outside of target directory: " + name);
        }
        return out;
    }
    
}
