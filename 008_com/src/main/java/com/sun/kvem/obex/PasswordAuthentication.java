package com.sun.kvem.obex;

/**
 *  A user name and password for OBEX authentication.
 *
 *  This class corresponds to the PasswordAuthentication in
 *  the <code>javax.obex</code> package.
 */
public class PasswordAuthentication {

    private final byte[] userName;
    private final byte[] password;

    public PasswordAuthentication(byte[] userName, byte[] password) {
        if (password == null) {
            throw new NullPointerException("password is null");
        }
        this.userName = userName == null ? null : (byte[]) userName.clone();
        this.password = (byte[]) password.clone();
    }

    public byte[] getUserName() {
        return userName;
    }

    public byte[] getPassword() {
        return password;
    }
}
