// Stand-in for the MIDP tools' com.sun.midp.publickeystore.PublicKeyInfo (not served on Maven Central): the members the
// project calls. One trusted RSA key of the ME key store: owner, validity, modulus, exponent, security domain, state.
package com.sun.midp.publickeystore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class PublicKeyInfo {
    private final String owner;
    private final long notBefore;
    private final long notAfter;
    private final BigInteger modulus;
    private final BigInteger exponent;
    private final String domain;
    private String state;

    public PublicKeyInfo(String owner, long notBefore, long notAfter, BigInteger modulus,
                         BigInteger exponent, String domain, String state) {
        this.owner = owner;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.modulus = modulus;
        this.exponent = exponent;
        this.domain = domain;
        this.state = state;
    }

    public String getOwner() {
        return owner;
    }

    public long getNotBefore() {
        return notBefore;
    }

    public long getNotAfter() {
        return notAfter;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getExponent() {
        return exponent;
    }

    public String getDomain() {
        return domain;
    }

    /** "enabled" or "disabled". */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(owner);
        out.writeLong(notBefore);
        out.writeLong(notAfter);
        byte[] m = modulus.toByteArray();
        out.writeInt(m.length);
        out.write(m);
        byte[] e = exponent.toByteArray();
        out.writeInt(e.length);
        out.write(e);
        out.writeUTF(domain);
        out.writeUTF(state);
    }

    public static PublicKeyInfo read(DataInputStream in) throws IOException {
        String owner = in.readUTF();
        long notBefore = in.readLong();
        long notAfter = in.readLong();
        byte[] m = new byte[in.readInt()];
        in.readFully(m);
        byte[] e = new byte[in.readInt()];
        in.readFully(e);
        return new PublicKeyInfo(owner, notBefore, notAfter, new BigInteger(m), new BigInteger(e),
                                 in.readUTF(), in.readUTF());
    }
}
