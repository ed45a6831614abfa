package com.sun.kvem.security;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;

/**
 * View of the keys on a hardware token (a USB smart card) reached through
 * the PKCS#11 key store of the Java runtime. The keys are read, used for
 * signing and deleted on the token itself; there is no key store file.
 */
public class USBTokenKeystoreView extends SEKeystoreView {

    public USBTokenKeystoreView(SecurityUI ui) {
        super(ui);
    }

    public String getType() {
        return "PKCS11";
    }

    /**
     * The configured PKCS#11 provider the token was opened with.
     */
    public String getProviderName() {
        // Null while no key store is loaded, for example before the first successful open.
        return keyStore == null ? null : keyStore.getProvider().getName();
    }

    /**
     * Opens the token with the PIN the user gives; the file is not used.
     */
    protected boolean checkKeystore(File keystoreFile) {
        clear();
        try {
            KeyStore ks = KeyStore.getInstance(getType());
            String pin = promptUserForPassword(ENTER_PSWD);
            if (pin == null) {
                fireViewFailed();
                return false;
            }
            // With a null stream the PKCS#11 key store is read from the token, logged in with the
            // PIN; a wrong PIN throws here.
            ks.load(null, pin.toCharArray());
            // The field and the stored PIN are set only after the load succeeds.
            keyStore = ks;
            charPswdSE = pin.toCharArray();

            ArrayList aliases = Collections.list(keyStore.aliases());
            Collections.sort(aliases);
            for (int i = 0; i < aliases.size(); i++) {
                listModel.addElement(aliases.get(i));
            }
            fireViewChanged();
            return true;
        } catch (Exception e) {
            exceptionErrorMessage(e);
            fireViewFailed();
            return false;
        }
    }

    /**
     * Deleted entries are already gone from the token.
     */
    protected void saveKeystore() {
        // Only the changed flag is reset; nothing is written.
        ksFileChanged = false;
    }
}
