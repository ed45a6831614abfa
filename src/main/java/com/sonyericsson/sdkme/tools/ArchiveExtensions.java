package com.sonyericsson.sdkme.tools;

/**
 * Tells whether a path or URL names a MIDlet suite archive (.jar).
 */
public final class ArchiveExtensions {

    public final boolean matchesExtension(String path) {
        // The constant goes first, so a null extension simply gives false.
        return "jar".equals(com.sonyericsson.sdkme.common.SdkUtil.getFileExtensionFromPath(path));
    }
}
