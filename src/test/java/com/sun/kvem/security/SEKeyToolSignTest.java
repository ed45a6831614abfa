/*
 * Signs a small MIDlet suite with the toolkit's default key store and checks the result with the
 * standard JCA classes. suite() writes a one-entry jar and a JAD carrying a stale signature. The
 * tests sign it through SEKeyTool and JarSignerFactory, or through SecurityToolbar's Sign jar
 * action with a helper thread answering the file chooser. Afterwards the JAD is reread, its
 * MIDlet-Certificate-1-1 is parsed as X.509, and MIDlet-Jar-RSA-SHA1 is verified as SHA1withRSA
 * over the jar's bytes. Each test selects the alias signer in that store.
 */
package com.sun.kvem.security;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SEKeyToolSignTest {

    /**
     * JUnit supplies a fresh temporary directory for each test method, so one test's Hello.jar and
     * Hello.jad never meet another's.
     */
    @TempDir
    Path dir;

    @Test
    void signingAMidletSuiteWritesTheJarSignatureAndCertificate() throws Exception {
        File jad = suite();

        SEKeyTool[] tool = new SEKeyTool[1];
        boolean[] signed = new boolean[1];
        // Building the tool and signing run on the event thread; the arrays carry the tool and the
        // signJarAction result out of the lambda.
        SwingUtilities.invokeAndWait(() -> {
            // opens the toolkit's default key store (appdb/keystore.ks)
            tool[0] = new SEKeyTool(jad);
            KeystoreView view = tool[0].getKeystoreView();
            view.getKeyList().setSelectedValue("signer", false);
            JarSigner signer = JarSignerFactory.getInstance(tool[0], jad, view.getType(), view.getProviderName());
            signed[0] = signer.signJarAction();
            tool[0].dispose();
        });
        assertTrue(signed[0]);

        PropertiesFile props = new PropertiesFile(jad);
        assertEquals("Hello", props.getProperty("MIDlet-Name"));
        assertTrue(certificate(props).getSubjectX500Principal().getName().contains("Toolkit test signer"));
        // The stale value written by suite() cannot pass this check, so a pass shows the signature
        // was replaced by one over the whole jar file.
        assertTrue(verifies(props, Files.readAllBytes(dir.resolve("Hello.jar"))));
    }

    @Test
    void signingAJadWithoutJarUrlReportsFailure() throws Exception {
        File jad = dir.resolve("NoJar.jad").toFile();
        // Without MIDlet-Jar-URL there is no jar to sign. The flag starts true, so a result that
        // is never written cannot pass the assertFalse below.
        Files.writeString(jad.toPath(), "MIDlet-1: Hello, , Hello\nMIDlet-Name: Hello\n");

        boolean[] signed = {true};
        SwingUtilities.invokeAndWait(() -> {
            SEKeyTool tool = new SEKeyTool(jad);
            KeystoreView view = tool.getKeystoreView();
            view.getKeyList().setSelectedValue("signer", false);
            signed[0] = JarSignerFactory.getInstance(tool, jad, view.getType(), view.getProviderName()).signJarAction();
            tool.dispose();
        });
        assertFalse(signed[0]);
    }

    @Test
    void securityToolbarSignJarAsksForTheJadAndSignsIt() throws Exception {
        File jad = suite();
        SecurityToolbar[] toolbar = new SecurityToolbar[1];
        SwingUtilities.invokeAndWait(() -> {
            toolbar[0] = new SecurityToolbar();
            // Loads the same default store the SEKeyTool tests use and selects the signer alias
            // before the action runs.
            toolbar[0].seKeystoreView.checkKeystore(new File(ToolkitDirs.APPDB, "keystore.ks"));
            toolbar[0].seKeystoreView.getKeyList().setSelectedValue("signer", false);
        });
        // answers the JAD chooser that Sign jar opens
        new Thread(() -> {
            // Polls every 20 ms, with no time limit, for a showing JDialog whose first content
            // component is a JFileChooser, then hands the JAD to it and ends the thread.
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser fc) {
                        // The chooser is driven through invokeLater because the event thread keeps
                        // dispatching events while the modal chooser is open.
                        SwingUtilities.invokeLater(() -> {
                            fc.setSelectedFile(jad);
                            fc.approveSelection();
                        });
                        return;
                    }
                }
                java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
            }
        }).start();
        SwingUtilities.invokeAndWait(() -> {
            // actionPerformed opens the chooser and blocks in it until the helper thread approves
            // the JAD.
            toolbar[0].signJarAction.actionPerformed(new ActionEvent(toolbar[0], 0, "sign"));
            toolbar[0].dispose();
        });

        PropertiesFile props = new PropertiesFile(jad);
        byte[] jar = Files.readAllBytes(dir.resolve("Hello.jar"));
        assertTrue(verifies(props, jar));
        // Flipping the lowest bit of the last byte must make verification fail, which shows the
        // signature covers the jar's content.
        jar[jar.length - 1] ^= 1;
        assertFalse(verifies(props, jar));
    }

    /** Writes Hello.jar and its JAD (with a stale signature) and returns the JAD. */
    private File suite() throws Exception {
        // The single entry holds a few fixed bytes; the signature covers the jar file's bytes,
        // whatever they contain.
        File jar = dir.resolve("Hello.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Hello.class"));
            out.write(new byte[] {(byte) 0xca, (byte) 0xfe, 1, 2, 3});
        }
        File jad = dir.resolve("Hello.jad").toFile();
        // MIDlet-Jar-RSA-SHA1 starts as a placeholder that cannot verify, so the checks only pass
        // if signing overwrote it.
        Files.writeString(jad.toPath(), "MIDlet-1: Hello, , Hello\nMIDlet-Jar-URL: Hello.jar\n"
                + "MIDlet-Jar-RSA-SHA1: stale\nMIDlet-Name: Hello\n");
        return jad;
    }

    private static X509Certificate certificate(PropertiesFile jad) throws Exception {
        // Base64-decodes the MIDlet-Certificate-1-1 attribute and parses the bytes as an X.509
        // certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(jad.getProperty("MIDlet-Certificate-1-1"))));
    }

    /** Whether the JAD's MIDlet-Jar-RSA-SHA1 verifies jar with the key of its MIDlet-Certificate-1-1. */
    private static boolean verifies(PropertiesFile jad, byte[] jar) throws Exception {
        // SHA1withRSA hashes every byte given to update, here the whole jar file, and checks the
        // decoded signature against that digest with the certificate's public key.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(certificate(jad).getPublicKey());
        sig.update(jar);
        return sig.verify(Base64.getDecoder().decode(jad.getProperty("MIDlet-Jar-RSA-SHA1")));
    }
}
