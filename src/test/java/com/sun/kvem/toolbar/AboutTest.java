package com.sun.kvem.toolbar;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.util.ToolkitResources;
import org.junit.jupiter.api.Test;

class AboutTest {

    /** About > More information: each label key of About.configString has a text, and PROPERTY_FORMAT shows label and value. */
    @Test
    void moreInformationLinesShowLabelAndValue() {
        for (String key : new String[] {"JAVA_VENDOR", "JAVA_VERSION", "OS_NAME", "OS_VERSION", "OS_ARCH",
                                        "REGION", "LANGUAGE", "INSTALL_DIR"}) {
            String label = ToolkitResources.getString(key);
            assertNotEquals(key, label);
            assertEquals(label + ": 17", ToolkitResources.format("PROPERTY_FORMAT", new Object[] {label, "17"}));
        }
    }
}
