package com.sun.kvem.ktools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Buffers the zip/jar files whose entries are needed
 * in a jar and only creates the jar at the end.
 */
class JarBuffer {
    
    /*
     * The jar file currently being created
     */
    private File zipFile;
    
    /*
     * The jar file to be updated
     */
    private File oldFile;
    
    /*
     * The absolute path associated with the new jar file
     */
    private String filename;
    
    /*
     * Files whose entries are written to the new jar file once closed
     */
    private List jarFiles = new ArrayList();
    
    /*
     * The set of entry names currently in the new jar
     */
    private Set files = new HashSet();
    
    /*
     * The zip output stream associated with the new jar
     */
    private ZipOutputStream zos;
    
    /**
     * Create a new jar buffer that replaces the given jar,
     * starting with the entries it already contains.
     */
    public JarBuffer(File jarFile) throws FileNotFoundException, IOException {
        File dir = jarFile.getParentFile();
        filename = jarFile.getAbsolutePath();
        zipFile = File.createTempFile("tmp", ".jar", dir);
        oldFile = jarFile;
        update(oldFile);
    }
    
    /**
     * Close and complete creation of the new jar file.
     */
    public synchronized void close() throws IOException {
        zos = new ZipOutputStream(new FileOutputStream(zipFile));
        for (ListIterator i = jarFiles.listIterator(); i.hasNext(); ) {
            write((File)i.next());
        }
        zos.close();
        oldFile.delete();
        zipFile.renameTo(new File(filename));
    }
    
    /**
     * Buffer a file to be added to the new jar.
     */
    public synchronized void update(File f) throws FileNotFoundException, IOException {
        jarFiles.add(f);
    }
    
    private void write(File f) throws FileNotFoundException, IOException {
        ZipInputStream zipin = new ZipInputStream(new FileInputStream(f));

	try {
            byte b[] = new byte[1024];
            ZipEntry e;
            
            while ((e = zipin.getNextEntry()) != null) {
		String entry_name = e.getName();
		// entries already written are skipped
                if (!files.contains(entry_name)) {
		    files.add(entry_name);
		    try {
			if (e.getMethod() == ZipEntry.DEFLATED) {
			    e.setCompressedSize(-1);
			}
			zos.putNextEntry(e);
			int n;
			while ( (n = zipin.read(b)) > 0) {
			    zos.write( b, 0, n);
			}
			zos.closeEntry();
		    } catch (ZipException ex) {
			// Entries that cannot be copied are reported and skipped.
			System.out.println("Jar warning: " + ex.getMessage());
		    }

		}   
            }
        } finally {
            zipin.close();
        }
    }
    
    
}
