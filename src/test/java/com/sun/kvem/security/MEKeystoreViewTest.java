/*
 * Imports two DER certificates, concatenated into one stream, through the public keystore view. It
 * checks that exactly two keys are added and that the list model shows each key's owner at that
 * key's index. The certificates are taken from the toolkit's JKS files. All view work runs on the
 * event thread through invokeAndWait, with results carried out in arrays and lists.
 */
package com.sun.kvem.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.kvem.environment.ToolkitDirs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class MEKeystoreViewTest {

    @Test
    void importingACertificateChainListsEachKeyAtItsKeystoreIndex() throws Exception {
        ByteArrayOutputStream chain = new ByteArrayOutputStream();
        chain.write(certificate("keystore.ks", "signer"));
        chain.write(certificate("serverkeystore.ks", "server"));

        int[] before = new int[1];
        List<String> owners = new ArrayList<>();
        List<Object> listed = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            MECertToolbar toolbar = new MECertToolbar();
            // The anonymous subclass answers the domain prompt with "trusted", so the import needs
            // no dialog.
            MEKeystoreView view = new MEKeystoreView(toolbar) {
                protected String getDomainFromUser() {
                    return "trusted";
                }
            };
            // The count is taken before import so the check is relative to keys already present:
            // two certificates make before plus 2.
            before[0] = view.publicKeystoreBB.numberOfKeys();
            view.addCertIntoKeystore(new BufferedInputStream(new ByteArrayInputStream(chain.toByteArray())));
            for (int i = 0; i < view.publicKeystoreBB.numberOfKeys(); i++) {
                owners.add(view.getKey(i).getOwner());
            }
            listed.addAll(Collections.list(view.listModel.elements()));
            toolbar.dispose();
        });
        assertEquals(before[0] + 2, owners.size());
        // Equal lists mean list model entry i is the owner of key i.
        assertEquals(owners, listed);
    }

    /** The DER encoding of the certificate of alias in the toolkit's key store file (password "password"). */
    private static byte[] certificate(String file, String alias) throws Exception {
        // Loads the store as JKS with the password from the doc comment and returns the alias's
        // certificate as getEncoded bytes, its DER form.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(ToolkitDirs.APPDB, file))) {
            ks.load(in, "password".toCharArray());
        }
        return ks.getCertificate(alias).getEncoded();
    }
}
