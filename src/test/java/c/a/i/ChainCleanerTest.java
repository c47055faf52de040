package c.a.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/** Job 22: a_2 cleans a served chain up to a root found through the e index. */
public class ChainCleanerTest {

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A certificate for subject's key, issued and signed by issuer. */
    private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys)
            throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setSubjectDN(new X500Principal("CN=" + subject));
        generator.setIssuerDN(new X500Principal("CN=" + issuer));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3_600_000));
        generator.setPublicKey(subjectKeys.getPublic());
        generator.setSignatureAlgorithm("SHA256withECDSA");
        return generator.generate(issuerKeys.getPrivate());
    }

    private static X509Certificate selfSigned(String name) throws Exception {
        KeyPair keys = keys();
        return cert(name, keys, name, keys);
    }

    /** Certificates 0..n-1, each signed by the next; the last one is self-signed. */
    private static List<X509Certificate> path(int n) throws Exception {
        List<KeyPair> keys = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            keys.add(keys());
        }
        List<X509Certificate> certs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int issuer = Math.min(i + 1, n - 1);
            certs.add(cert("c" + i, keys.get(i), "c" + issuer, keys.get(issuer)));
        }
        return certs;
    }

    /** A cleaner trusting only root. The array form: e.a(cert) alone is the index's lookup. */
    private static b_2 cleaner(X509Certificate root) {
        return new a_2(e.a(new X509Certificate[] {root}));
    }

    private static void assertRefused(b_2 cleaner, List<Certificate> chain, String message) {
        try {
            cleaner.a(chain, "example.test");
            fail("chain accepted");
        } catch (SSLPeerUnverifiedException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void servedChainIsCleanedUpToTheTrustedSelfSignedRoot() throws Exception {
        List<X509Certificate> path = path(3);
        X509Certificate stranger = selfSigned("stranger");
        // Served out of order, with an unrelated certificate and without the root.
        List<Certificate> served = Arrays.asList(path.get(0), stranger, path.get(1));

        List<Certificate> cleaned = cleaner(path.get(2)).a(served, "example.test");

        assertEquals(Arrays.asList(path.get(0), path.get(1), path.get(2)), cleaned);
    }

    @Test
    public void trustedIntermediateEndsTheChainWhenNoSignerIsServed() throws Exception {
        List<X509Certificate> path = path(3);

        List<Certificate> cleaned = cleaner(path.get(1)).a(Arrays.asList(path.get(0)), "h");

        assertEquals(Arrays.asList(path.get(0), path.get(1)), cleaned);
    }

    @Test
    public void chainWithoutATrustedCertificateIsRefused() throws Exception {
        List<X509Certificate> path = path(3);
        b_2 cleaner = cleaner(selfSigned("other root"));

        assertRefused(cleaner, new ArrayList<>(path), "Failed to find a trusted cert");
    }

    @Test
    public void pathOfMoreThanNineSigningStepsIsRefused() throws Exception {
        List<X509Certificate> path = path(11);
        // Leaf, nine intermediates, trusted root: ten steps.
        List<Certificate> served = new ArrayList<>(path.subList(0, 10));
        b_2 cleaner = cleaner(path.get(10));
        assertRefused(cleaner, served, "Certificate chain too long");

        // Leaf, eight intermediates, trusted root: nine steps are accepted.
        List<X509Certificate> shorter = path(10);
        assertEquals(10, cleaner(shorter.get(9)).a(new ArrayList<>(shorter.subList(0, 9)), "h").size());
    }
}
