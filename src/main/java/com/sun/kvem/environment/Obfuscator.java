package com.sun.kvem.environment;

import java.io.File;
import java.io.IOException;

/**
 * An obfuscator runner (ktools.RunPro, ktools.RunRetro), loaded by ktools.Obfuscate under the
 * class name of the property obfuscator.runner.class.name.
 */
public interface Obfuscator {

    /** Writes the obfuscator's script for the project that holds the JAD. */
    void createScriptFile(File jadFilename, File projectDir);

    /** Obfuscates jarPath into outJarName. */
    void run(File outJarName, String binPath, String jarLibPath, String jarPath,
        String projectDir, String classPath, String emptyAPIPath) throws IOException;
}
