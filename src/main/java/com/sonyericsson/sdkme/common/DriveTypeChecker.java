package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Tells the type of the file-system root that starts with the given letter, with the codes of the
 * Windows drive types: 0 unknown, 1 no such root, 3 fixed, 4 remote, 5 CD-ROM, 6 RAM disk. Plain
 * Java: the file store of the root tells its type.
 */
public class DriveTypeChecker {
	static public final int getDriveType(char driveLetter) {
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			String path = roots[i].getAbsolutePath();
			if (Character.toUpperCase(path.charAt(0)) != Character.toUpperCase(driveLetter)) {
				continue;
			}
			String type;
			try {
				type = Files.getFileStore(roots[i].toPath()).type().toLowerCase();
			} catch (IOException e) {
				return 0;
			}
			if (type.startsWith("nfs") || type.equals("cifs") || type.equals("smbfs")) {
				return 4;
			}
			if (type.equals("iso9660") || type.equals("udf")) {
				return 5;
			}
			if (type.equals("tmpfs") || type.equals("ramfs")) {
				return 6;
			}
			return 3;
		}
		return 1;
	}
	public static void main(String[] args) {
		System.out.println("a: = "+getDriveType('A'));
		System.out.println("c: = "+getDriveType('C'));
		System.out.println("d: = "+getDriveType('D'));
		System.out.println("e: = "+getDriveType('E'));
		System.out.println("k: = "+getDriveType('K'));
		System.out.println("l: = "+getDriveType('L'));
		System.out.println("s: = "+getDriveType('S'));
		System.out.println("y: = "+getDriveType('Y'));
		System.out.println("z: = "+getDriveType('Z'));
	}
}
