/*
 * Holder for one input source that keeps an InputStream and a Reader in separate fields; each
 * constructor sets one of them, and the other stays null until set through the matching a
 * overload.
 */
package org.xml.sax;

import java.io.InputStream;
import java.io.Reader;

public final class c {

    private InputStream b;

    private Reader a;

    public c() {
        super();
    }

    public c(InputStream stream) {
        super();
        a(stream);
    }

    public c(Reader reader) {
        super();
        a(reader);
    }

    public final void a(InputStream stream) {
        this.b = stream;

    }

    public final InputStream a() {
        return b;
    }

    public final void a(Reader reader) {
        this.a = reader;

    }

    /**
     * Returns the Reader held in field a; the InputStream lives in field b.
     */
    public final Reader b() {
        return a;
    }

}
