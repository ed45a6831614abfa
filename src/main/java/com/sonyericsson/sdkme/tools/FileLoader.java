/*
 * Serves class-path files over a socket. The constructor scans the path into entries, a map from
 * slash-separated names to FileEntry locations, then opens a server socket on the port given by
 * the port.odcl property. run accepts one connection at a time and parses an XML request. For a
 * getFile element it answers with a 4-byte big-endian length followed by the file's bytes, looking
 * the name up through getFileSize and openFile. The loop continues while running is true.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SdkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xml.sax.SAXException;

/**
 * The FileLoader listens for requests from the odcl and sends it the files it
 * requests.
 */
public final class FileLoader implements Runnable {
	ToolAssistant toolAssistant;
	ServerSocket serverSocket;
	String classPath;
	String basePath;
	/**
	 * Later class-path items overwrite earlier ones with the same name, since put replaces the old
	 * value.
	 */
	Map entries = new Hashtable();
	boolean running = false;

	public FileLoader(final ToolAssistant toolAssistant, final String classPath)
			throws IOException {
		this.toolAssistant = toolAssistant;
		this.classPath = classPath;

		scanClassPath();

		int port = 0;
		try {
			// A missing or non-numeric property makes parseInt fail, and construction then ends
			// with an IOException.
			port = Integer.parseInt(toolAssistant.getProperty("port.odcl"));
			toolAssistant.log("FileLoader port = " + port, 2);
		} catch (NumberFormatException e) {
			toolAssistant.log("invalid odcl port: "
					+ toolAssistant.getProperty("port.odcl"), 3);
			throw new IOException("invalid odcl port: "
					+ toolAssistant.getProperty("port.odcl"));
		}

		try {
			serverSocket = new ServerSocket(port);
			// The logged port is the bound one, which differs from port only when port is 0 and
			// the system picks a free port.
			toolAssistant.log("server socket opened on port "
					+ serverSocket.getLocalPort(), 2);
		} catch (IOException e) {
			throw e;
		}

		setRunning(true);
	}

	private final void scanClassPath() throws IOException {

		// Items are split on the platform path separator, e.g. ':' or ';', and scanned in order,
		// so basePath is the latest directory item when each file is added.
		StringTokenizer tokenizer = new StringTokenizer(classPath,
				File.pathSeparator);
		while (tokenizer.hasMoreTokens()) {
			String filePath = tokenizer.nextToken();
			File f;
			if ((f = new File(filePath)).isDirectory()) {
				basePath = f.getAbsolutePath();
				scanDirectory(f);
			} else {
				addFileEntry(f);
			}
		}
	}

	private final void scanDirectory(final File dir) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				scanDirectory(files[i]);
			} else {
				addFileEntry(files[i]);
			}
		}
	}

	private final void addFileEntry(final File file) throws IOException {
		if ((SdkUtil.getFileExtension(file).equalsIgnoreCase("jar") ||
				SdkUtil.getFileExtension(file).equalsIgnoreCase("zip"))) {
			try {
				// The ZipFile stays open, because openFile reads its entries later when a request
				// arrives.
				addZipEntries(new ZipFile(file));
				return;
			} catch (ZipException e) {
				/* just try to add whatever we got */
			}
		}
		/*
		 * We're looking at a standalone file, or a ZIP file that could not be
		 * read.
		 */
		String filename = relativePath(file);
		FileEntry entry = new FileEntry(this, filename);
		entry.setFromZip(false);
		entry.setFile(file);
		entries.put(filename, entry);
	}

	private final void addZipEntries(final ZipFile zipFile) throws IOException {
		for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
			ZipEntry zipEntry = (ZipEntry) e.nextElement();
			if (zipEntry.isDirectory()) {
				continue;
			}
			FileEntry entry = new FileEntry(this, zipEntry.getName());
			entry.setFromZip(true);
			entry.setZipFile(zipFile);
			entry.setZipEntry(zipEntry);
			// Archive entry names already use '/', so they match the keys that relativePath makes
			// for plain files.
			entries.put(zipEntry.getName(), entry);
		}
	}

	/**
	 * Returns the path of the file relative to the base path.
	 */
	private final String relativePath(final File file) {
		String path = file.getAbsolutePath();
		// With basePath "/cp" a file "/cp/a/B.class" becomes "a/B.class"; a file outside basePath,
		// or one seen before any directory, is keyed by its name alone.
		if (basePath == null || !path.startsWith(basePath + File.separator)) {
			return toUnixPath(file.getName());
		}
		return toUnixPath(path.substring(
				basePath.length() + 1));
	}

	public final void setRunning(final boolean running) {
		this.running = running;
	}

	public final void run() {
		/*
		 * 4-byte length
		 * file
		 */
		byte[] length = new byte[4];
		byte[] buf = new byte[1024];

		while (running) {
			Socket sock = null;
			try {
				toolAssistant.log(
						"FileLoader.run() waiting for connection request ... ",
						0);
				sock = serverSocket.accept();
				try {
					// A timeout of zero means reads on this socket wait without limit.
					sock.setSoTimeout(0);
				} catch (SocketException e) {
					toolAssistant.log("couldn't set socket timeout",
							3);
					toolAssistant.log(e.toString(), 3);
					XmlElement status = new XmlElement("status");
					status.setAttribute("code", "60");
				}

				InputStream in = sock.getInputStream();

				toolAssistant.log(
						"FileLoader.run() received connection.",
						1);

				org.xml.sax.XMLReader parser = new XMLParser();
				TreeBuilderHandler handler = new TreeBuilderHandler();
				parser.setContentHandler(handler);
				toolAssistant.log(
						"FileLoader.run() parsing request.",
						0);
				parser.parse(new org.xml.sax.InputSource(new InputStreamReader(in)));
				XmlElement root = handler.getRoot();

				toolAssistant.log(
						"FileLoader.run() request: " + root.toString(),
						1);

				OutputStream out = sock.getOutputStream();

				// Other request names get no reply; the socket is simply closed.
				if (root.getName().equalsIgnoreCase("getFile")) {
					String name = root.getAttribute("name");
					try {
						int len = getFileSize(name);
						toolAssistant.log(
							"FileLoader.run() file size = " + len,
							1);
						// Big-endian length: 1500 (0x000005DC) is sent as 00 00 05 DC.
						length[0] = (byte) ((len >>> 24) & 0xFF);
						length[1] = (byte) ((len >>> 16) & 0xFF);
						length[2] = (byte) ((len >>> 8) & 0xFF);
						length[3] = (byte) ((len >>> 0) & 0xFF);
						out.write(length);

						// This stream is closed once it has been sent.
						InputStream ins = openFile(name);
						try {
							int read = 0;
							do {
								// The loop ends at end of stream, when read returns -1.
								if ((read = ins.read(buf, 0, buf.length)) > 0) {
									out.write(buf, 0, read);
								}
							} while (read > 0);
							out.flush();
						} finally {
							ins.close();
						}
					} catch (IOException e) {
						toolAssistant.log(
							"FileLoader.run() file not found: " + name,
								3);
						toolAssistant.log("Exception: " + e, 3);
						System.out.println("File not found: " + name);
						// A name not in entries fails in getFileSize before anything is written,
						// so the client reads a length of zero and no data.
						out.write(0);
						out.write(0);
						out.write(0);
						out.write(0);
						out.flush();
					}
				}
				sock.close();
			} catch (SAXException e) {
				toolAssistant.log("couldn't parse response from phone",
						3);
				toolAssistant.log(e.toString(), 3);
				XmlElement status = new XmlElement("status");
				status.setAttribute("code", "61");
			} catch (IOException e) {
				toolAssistant.log("couldn't read from proxy socket",
						3);
				toolAssistant.log(e.toString(), 3);
				XmlElement status = new XmlElement("status");
				status.setAttribute("code", "60");
			}
		}		
	}

	public final int getFileSize(final String name)
			throws FileNotFoundException {
		FileEntry entry;
		if ((entry = (FileEntry) entries.get(name)) == null) {
			throw new FileNotFoundException("couldn't find " + name);
		}

		int length = 0;
		if (entry.isFromZip()) {
			// getSize is -1 when the archive does not record the size, and that -1 is returned
			// unchanged.
			length = (int) entry.getZipEntry().getSize();
		} else {
			length = (int) entry.getFile().length();
		}
		return length;
	}

	public final InputStream openFile(final String name) throws IOException {
		FileEntry entry;
		if ((entry = (FileEntry) entries.get(name)) == null) {
			throw new FileNotFoundException("couldn't find " + name);
		}

		InputStream in = null;
		// The caller must close the returned stream; zip streams come from the shared ZipFile,
		// held open since the scan.
		if (entry.isFromZip()) {
			in = entry.getZipFile().getInputStream(entry.getZipEntry());
		} else {
			in = new FileInputStream(entry.getFile());
		}
		return in;
	}

	private final static String toUnixPath(final String path) {
		// Turns the platform separator into '/', e.g. "a\B.class" into "a/B.class" on Windows.
		return path.replace(File.separatorChar, '/');
	}
}
