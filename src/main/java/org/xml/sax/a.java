/*
 * Interface with two a overloads: one takes an e handler, the other takes a c source and may throw
 * IOException or d.
 */
package org.xml.sax;

import java.io.IOException;

public interface a {
    void a(e contentHandler);
    void a(c source) throws IOException, d;

}
