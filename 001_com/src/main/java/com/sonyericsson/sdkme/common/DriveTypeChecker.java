package com.sonyericsson.sdkme.common;

import org.eclipse.swt.internal.win32.DLLVERSIONINFO;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class DriveTypeChecker {
	static public final int getDriveType(char driveLetter) {
		int result = 0;
		int  phkResult;
		// The kernel32 handle must be released with FreeLibrary once the lookup is done.
		TCHAR driveLetters = new TCHAR(0,"kernel32",true);
		if ((phkResult = OS.LoadLibrary(driveLetters)) != 0) {
			// GetProcAddress expects a null-terminated ANSI name, so the terminator is copied
			// along with the characters.
			String javaString = "GetDriveTypeA\0";
			byte[] mpszProcName = new byte[javaString.length()];
			for (int i = 0;i < mpszProcName.length;i++) {
				mpszProcName[i] = (byte)javaString.charAt(i);
			}
			int addr = OS.GetProcAddress(phkResult,mpszProcName);
			if (0 != addr) {
				// The struct's first field carries the root path "X:" packed as an int
				DLLVERSIONINFO dllInfo = new DLLVERSIONINFO();
				// The letter fills the low byte and 0x3A (':') the next byte, so 'C' (0x43)
				// becomes 0x3A43, the bytes "C:" in little-endian order.
				dllInfo.cbSize = (byte)driveLetter+(int)0x3A00;
				// Only the low byte of the return value is kept; the result stays 0 when the
				// library or the function cannot be found.
				result = OS.Call(addr,dllInfo) & 0xFF;
			}
			OS.FreeLibrary(phkResult);
		}
		return result;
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
