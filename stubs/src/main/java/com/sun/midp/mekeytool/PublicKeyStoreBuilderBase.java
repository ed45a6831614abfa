// Stand-in for the MIDP tools' com.sun.midp.mekeytool.PublicKeyStoreBuilderBase (not served on Maven Central): the
// members the project calls. An ME public key store that keys can be added to and deleted from.
// The file: magic "MKS1", the number of keys, then each key (PublicKeyInfo.write).
package com.sun.midp.mekeytool;

import com.sun.midp.publickeystore.PublicKeyInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class PublicKeyStoreBuilderBase {
    private static final int MAGIC = 0x4d4b5331;

    private final Vector keys = new Vector();

    public PublicKeyStoreBuilderBase() {
    }

    /** Reads the keys of a key store file. */
    public PublicKeyStoreBuilderBase(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        if (din.readInt() != MAGIC) {
            throw new IOException("Not an ME key store");
        }
        for (int n = din.readInt(); n > 0; n--) {
            keys.addElement(PublicKeyInfo.read(din));
        }
    }

    /** Writes the keys in the key store format. */
    public void serialize(OutputStream out) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(MAGIC);
        dout.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            ((PublicKeyInfo) keys.elementAt(i)).write(dout);
        }
        dout.flush();
    }

    public int numberOfKeys() {
        return keys.size();
    }

    public PublicKeyInfo getKey(int index) {
        return (PublicKeyInfo) keys.elementAt(index);
    }

    public void addKey(PublicKeyInfo key) {
        keys.addElement(key);
    }

    public void deleteKey(int index) {
        keys.removeElementAt(index);
    }
}
