/*
 * Looks up readable texts for the OAF and EXE codes found in a result string. The constructor
 * loads two property files from the lib folder under the sdkhome system property.
 * appendErrorDetails builds a fresh instance on each call, extracts each code from the string and
 * adds any text it finds on a new line.
 */
package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Utility method for getting text from OAFerrorcode and EXEerrorcode.
 */
public final class ErrorMessages {
	
	private Properties oafMessages;
	private Properties exeMessages;

	public ErrorMessages() {
		Properties props = System.getProperties();
		// try to pick sdkhome-property and find messages via sdk
		String sdkHome = props.getProperty("sdkhome","C:\\tmp_java\\OnDeviceDebug");		
		oafMessages = new Properties();
		exeMessages = new Properties();		
		String exeProps = sdkHome+"/lib/exeerrorcodes.properties";
		String oafProps = sdkHome+"/lib/oaferrorcodes.properties";
		try {
			// Both loads share one try, so if the EXE file fails to load, the OAF table stays
			// empty too; the failure is only logged.
			exeMessages.load(new FileInputStream(new File(exeProps)));
			oafMessages.load(new FileInputStream(new File(oafProps)));
		}
		catch (IOException ex) {
			SdkLogger.getInstance().log("Error while loading properties for OAF error messages: "+ex.toString(),3);
		}
	}

	/**
	 * Appends errortext to the errorcodes.
	 */
	public static final String appendErrorDetails(String coderesult) {
		if (coderesult != null) {
			ErrorMessages entries = new ErrorMessages();
			String oafEntry = entries.getOafMessage(coderesult);
			String exeEntry = entries.getExeMessage(coderesult);
			if (!"".equals(oafEntry)) {
				coderesult = coderesult+"\n"+oafEntry;
			}
			if (!"".equals(exeEntry)) {
				coderesult = coderesult+"\n"+exeEntry;
			}
		}
		return coderesult;
	}
	
	public final String getOafMessage(String result) {
		String code = extractOafCode(result);
		return lookup(code,oafMessages);
	}
	
	public final String getExeMessage(String result) {
		String code = extractExeCode(result);
		return lookup(code,exeMessages);
	}

	/**
	 * Returns an empty string for an unknown code, which appendErrorDetails treats as no text.
	 */
	private final String lookup(String result,Properties properties) {
		String entry = "";
		String pval = properties.getProperty(result);
		if (pval != null) {
			entry = pval;
		}
		return entry;
	}

	private final String extractOafCode(String result) {
		int fIndex = -1;
		String code = null;
		int index  = result.indexOf("OAFcode");
		if (index != -1) {
			index += "OAFcode=".length();
			fIndex = result.indexOf("EXEcode");
			// The OAF code counts only when it stands before EXEcode, and it runs up to the next
			// space, so "OAFcode=12 EXEcode=5" yields "12"; without EXEcode the result is empty.
			if (index < fIndex) {	
				code = result.substring(index,result.indexOf(' ',index));
			}
			else {
				code = "";
			}
		}
		else {
			code = "";
		}
		return code;
	}
	
	private final String extractExeCode(String result) {
		String code = null;
		int index  = result.indexOf("EXEcode");
		if (index != -1) {
			index += "EXEcode=".length();
			// Everything after EXEcode= is taken as the code, including any trailing text.
			code = result.substring(index);
		}
		else {
			code = "";
		}		
		return code;
	}
}
