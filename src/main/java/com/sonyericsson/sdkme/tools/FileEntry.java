/*
 * Describes where one loadable file lives: either a plain File or an entry inside an open ZipFile,
 * chosen by the fromZip flag.
 */
package com.sonyericsson.sdkme.tools;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileEntry {
	ZipFile zipFile;
	ZipEntry zipEntry;
	File file;
	boolean fromZip;
	/**
	 * Starts with fromZip false and no location; FileLoader sets the flag and the matching fields
	 * through the setters.
	 */
	public FileEntry(final FileLoader loader, final String name) {
		this.fromZip = false;
		
	}
	public final File getFile() {
		return file;
	}
	public final ZipFile getZipFile() {
		return zipFile;
	}
	public final ZipEntry getZipEntry() {
		return zipEntry;
	}
	public final boolean isFromZip() {
		return fromZip;
	}
	public final void setFile(final File file) {
		this.file = file;
	}
	public final void setZipFile(final ZipFile zipFile) {
		this.zipFile = zipFile;
	}
	public final void setZipEntry(final ZipEntry zipEntry) {
		this.zipEntry = zipEntry;
	}
	public final void setFromZip(final boolean fromZip) {
		this.fromZip = fromZip;
	}
}
