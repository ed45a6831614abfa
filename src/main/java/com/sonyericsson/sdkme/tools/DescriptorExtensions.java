package com.sonyericsson.sdkme.tools;

/**
 * Tells whether a path or URL names an application descriptor (.jad).
 */
public final class DescriptorExtensions {

    public final boolean matchesExtension(String path) {
        // The constant is compared first, so a null extension gives false without an exception.
        // The match is case-sensitive, so "JAD" does not count.
        return "jad".equals(com.sonyericsson.sdkme.common.SdkUtil.getFileExtensionFromPath(path));
    }
}
