/*
 * Builds a temporary MIDlet JAR and a matching JAD from a set of properties and a list of paths.
 * Either constructor fills in the properties and then calls packageClasses. That method writes the
 * properties as the manifest and, depending on its flag, copies plain files, directory trees and
 * the contents of jar or zip archives into the JAR. It then adds the JAR's size and path and
 * writes every property to a temporary .jad file. Callers read both files through getJarFile and
 * getJadFile once construction returns.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class ClassPackager {
	private ToolAssistant toolAssistant;
	/**
	 * Holds the semicolon-separated path list passed as fileList, not manifest data.
	 */
	String manifestProperties;
	Properties properties = null;
	File jarFile;
	File jadFile;
	JarOutputStream jarOutput;
	String baseDir;
	public ClassPackager(ToolAssistant toolAssistant, String fileList, Properties properties, boolean enableJarEntries)
			throws IOException {
		this.toolAssistant = toolAssistant;
		manifestProperties = fileList;
		this.properties = properties;

		// The caller's Properties object is changed in place: defaults go in only for missing
		// keys, and packageClasses later adds more keys to the same object.
		if (this.properties.getProperty("MIDlet-Name") == null) {
			this.properties.setProperty("MIDlet-Name", "SEMCUEIdefault");
		}
		if (this.properties.getProperty("MIDlet-Vendor") == null) {
			this.properties.setProperty("MIDlet-Vendor", "Temporary IDE MIDlet");
		}
		if (this.properties.getProperty("MIDlet-Version") == null) {
			this.properties.setProperty("MIDlet-Version", "9.9.9");
		}

		this.toolAssistant.log("ClassPackager(" + fileList + ", jad)", 0);
		this.toolAssistant.log(" properties: " + properties, 0);

		// packageClasses receives the negated flag, so the listed paths are copied into the JAR
		// only when enableJarEntries is false.
		packageClasses(!enableJarEntries);
	}

	public ClassPackager(ToolAssistant toolAssistant, String fileList, String mainClassName, boolean enableJarEntries)
			throws IOException {
		this.toolAssistant = toolAssistant;
		manifestProperties = fileList;
		Properties properties = new Properties();
		properties.setProperty("MIDlet-Name", "SEMCUEIdefault");
		properties.setProperty("MIDlet-Vendor", "Temporary IDE MIDlet");
		properties.setProperty("MIDlet-Version", "9.9.9");
		// Builds the first MIDlet line as name, empty icon, class: for "com.x.Main" the value is
		// "Main, , com.x.Main"; a name without dots is used whole, since lastIndexOf gives -1.
		properties.setProperty("MIDlet-1", mainClassName.substring(mainClassName.lastIndexOf('.') + 1)
				+ ", , " + mainClassName);
		this.properties = properties;
		this.toolAssistant.log("ClassPackager(" + fileList + ", " + mainClassName, 0);
		this.toolAssistant.log(" properties: " + properties, 0);
		packageClasses(!enableJarEntries);
	}

	private final void packageClasses(boolean enableJarEntries) throws IOException {
		this.toolAssistant.log("ClassPackager.packageClasses(" + enableJarEntries + ") called.",
				0);

		properties.setProperty("MicroEdition-Profile", "MIDP-1.0");
		properties.setProperty("MicroEdition-Configuration", "CLDC-1.0");

		jarFile = File.createTempFile("temp", ".jar");
		// The MIDlet-Name set by either constructor is replaced here by the temp file's base name,
		// e.g. "temp123.jar" gives "temp123".
		String midletName = jarFile.getName().substring(0, jarFile.getName().lastIndexOf("."));
		properties.setProperty("MIDlet-Name", midletName);

		jarOutput = new JarOutputStream(new FileOutputStream(jarFile));

		JarEntry entry = new JarEntry("META-INF/MANIFEST.MF");
		jarOutput.putNextEntry(entry);
		PrintStream out = new PrintStream(jarOutput);
		// Each property becomes one "key: value" manifest line, in the table's iteration order;
		// the manifest entry is ended by the next putNextEntry or by close.
		for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			out.println((String) e.getKey() + ": " + (String) e.getValue());
		}
		
		if (enableJarEntries) {
			StringTokenizer tokenizer = new StringTokenizer(manifestProperties, ";");
			while (tokenizer.hasMoreTokens()) {
				String filePath = tokenizer.nextToken();
				File f;
				if ((f = new File(filePath)).isDirectory()) {
					// Entry names are made relative to the most recent directory token; a plain
					// file listed before any directory is entered by its name.
					baseDir = f.getAbsolutePath();
					addDirectory(f);
				} else {
					addFile(f);
				}
			}
		}
		// The JAR must be closed before its length is read, or the size would miss buffered data
		// and the trailing central directory.
		jarOutput.close();
		properties.setProperty("MIDlet-Jar-Size", String.valueOf(jarFile.length()));
		// The JAD points at the JAR by absolute file path, and it is written only after every
		// property, including the two above, is set.
		properties.setProperty("MIDlet-Jar-URL", jarFile.getAbsolutePath());
		jadFile = File.createTempFile("temp", ".jad");
		SdkUtil.writeProperties(properties, jadFile);
	}

	private final void addDirectory(File dir) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				addDirectory(files[i]);
			} else {
				addFile(files[i]);
			}
		}
	}

	private final void addFile(File file) throws IOException {
		// Archives are unpacked entry by entry; one that fails to open as a zip falls through and
		// is stored as a single plain entry.
		if ((SdkUtil.getFileExtension(file).equalsIgnoreCase("jar") ||
				SdkUtil.getFileExtension(file).equalsIgnoreCase("zip"))) {
			try {
				ZipFile zipFile = new ZipFile(file);
				try {
					addZipEntries(zipFile);
				} finally {
					zipFile.close();
				}
				return;
			} catch (ZipException e) {
				/* just try to add whatever we got */
			}
		}

		JarEntry entry = new JarEntry(entryName(file));
		try {
			// A duplicate entry name makes putNextEntry throw ZipException; the file is then
			// skipped and the first copy kept.
			jarOutput.putNextEntry(entry);
		} catch (ZipException e) {
        	return;
		}
		// copyStream closes the input stream after copying.
		copyStream(new FileInputStream(file));
	}

	private final void addZipEntries(ZipFile zipFile) throws IOException {
		for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
			ZipEntry zipEntry = (ZipEntry) e.nextElement();
			// Directory entries are not copied; only file entries, with their full names, are.
			if (zipEntry.isDirectory()) {
				continue;
			}
			JarEntry entry = new JarEntry(zipEntry.getName());
			try {
				// As in addFile, a name already in the JAR, including one taken from an earlier
				// archive, is skipped.
				jarOutput.putNextEntry(entry);
			} catch (ZipException exc) {
            	continue;
			}
			copyStream(zipFile.getInputStream(zipEntry));
		}
	}

	private final void copyStream(InputStream in) throws IOException {
		// Copies one byte at a time into the current entry, then closes the input stream.
		try {
			int b = in.read();
			while (b != -1) {
				jarOutput.write(b);
				b = in.read();
			}
		} finally {
			in.close();
		}
	}

	private final String entryName(File file) {
		// For baseDir "/a" and file "/a/b/C.class" the entry is "b/C.class"; a file not under
		// baseDir is entered by its name.
		String name = file.getAbsolutePath();
		if (baseDir == null || !name.startsWith(baseDir + File.separator)) {
			return file.getName();
		}
		name = name.substring(baseDir.length() + 1);
		return name.replace(File.separatorChar, '/');
	}

	public final File getJarFile() {
		return jarFile;
	}
	public final File getJadFile() {
		return jadFile;
	}
}
