package c.a.i;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/** Job 22: a_2 cleans a served chain up to a root found through the e index. */
public class ChainCleanerTest {

    /** Certificates c0..c(n-1) of the given name, each signed by the next; the last is self-signed. */
    private static List<X509Certificate> path(String name, int n) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        List<KeyPair> keys = new ArrayList<>();
        List<X509Certificate> certs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            keys.add(generator.generateKeyPair());
        }
        for (int i = 0; i < n; i++) {
            int issuer = Math.min(i + 1, n - 1);
            X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
            cert.setSerialNumber(BigInteger.valueOf(i + 1));
            cert.setSubjectDN(new X500Principal("CN=" + name + i));
            cert.setIssuerDN(new X500Principal("CN=" + name + issuer));
            cert.setNotBefore(new Date(0));
            cert.setNotAfter(new Date(4102444800000L));
            cert.setPublicKey(keys.get(i).getPublic());
            cert.setSignatureAlgorithm("SHA256withECDSA");
            certs.add(cert.generate(keys.get(issuer).getPrivate()));
        }
        return certs;
    }

    /** Cleans chain trusting only root (array form: e.a(cert) alone is the index's lookup). */
    private static List<Certificate> clean(X509Certificate root, List<? extends Certificate> chain)
            throws SSLPeerUnverifiedException {
        return new a_2(e.a(new X509Certificate[] {root})).a(new ArrayList<>(chain), "example.test");
    }

    private static void assertRefused(X509Certificate root, List<X509Certificate> chain, String message) {
        try {
            clean(root, chain);
            fail("accepted");
        } catch (SSLPeerUnverifiedException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void servedChainIsCleanedUpToTheTrustedSelfSignedRoot() throws Exception {
        List<X509Certificate> path = path("c", 3);
        // Out of order, with a stranger and without the root.
        List<X509Certificate> served = Arrays.asList(path.get(0), path("x", 1).get(0), path.get(1));
        assertEquals(path, clean(path.get(2), served));
        // A trusted certificate that is not self-signed ends the chain when nothing served signs it.
        assertEquals(path.subList(0, 2), clean(path.get(1), path.subList(0, 1)));
    }

    @Test
    public void untrustedOrTooLongChainsAreRefused() throws Exception {
        List<X509Certificate> path = path("c", 11);
        assertRefused(path("x", 1).get(0), path.subList(8, 11), "Failed to find a trusted cert");
        // Leaf and nine intermediates under the trusted root: ten signing steps.
        assertRefused(path.get(10), path.subList(0, 10), "Certificate chain too long");
        // Nine steps are accepted.
        assertEquals(path.subList(1, 11), clean(path.get(10), path.subList(1, 10)));
    }
}
