package com.sun.kvem.security;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.kvem.environment.PropertiesFile;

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
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SEKeyToolSignTest {

    @TempDir
    Path dir;

    @Test
    void signingAMidletSuiteWritesTheJarSignatureAndCertificate() throws Exception {
        File jar = dir.resolve("Hello.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Hello.class"));
            out.write(new byte[] {(byte) 0xca, (byte) 0xfe, 1, 2, 3});
        }
        File jad = dir.resolve("Hello.jad").toFile();
        Files.writeString(jad.toPath(), "MIDlet-1: Hello, , Hello\nMIDlet-Jar-URL: Hello.jar\n"
                + "MIDlet-Jar-RSA-SHA1: stale\nMIDlet-Name: Hello\n");

        SEKeyTool[] tool = new SEKeyTool[1];
        boolean[] signed = new boolean[1];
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
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(props.getProperty("MIDlet-Certificate-1-1"))));
        assertTrue(cert.getSubjectX500Principal().getName().contains("Toolkit test signer"));

        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(cert.getPublicKey());
        sig.update(Files.readAllBytes(jar.toPath()));
        assertTrue(sig.verify(Base64.getDecoder().decode(props.getProperty("MIDlet-Jar-RSA-SHA1"))));
    }
}
