package c.a.i;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/** a_2 cleans a served chain up to a root found through the e index. */
public class ChainCleanerTest {

    /** name0..name(n-1), each signed by the next; the last is self-signed. */
    private static List<X509Certificate> path(String name, int n) throws Exception {
        X509Certificate[] certs = new X509Certificate[n];
        KeyPair issuer = KeyPairGenerator.getInstance("EC").generateKeyPair();
        for (int i = n - 1; i >= 0; i--) {
            KeyPair subject = i == n - 1 ? issuer : KeyPairGenerator.getInstance("EC").generateKeyPair();
            X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
            cert.setSerialNumber(BigInteger.ONE);
            cert.setSubjectDN(new X500Principal("CN=" + name + i));
            cert.setIssuerDN(new X500Principal("CN=" + name + Math.min(i + 1, n - 1)));
            cert.setNotBefore(new Date(0));
            cert.setNotAfter(new Date(4102444800000L));
            cert.setPublicKey(subject.getPublic());
            cert.setSignatureAlgorithm("SHA256withECDSA");
            certs[i] = cert.generate(issuer.getPrivate());
            issuer = subject;
        }
        return Arrays.asList(certs);
    }

    /** Trusting only root; the array form, as e.a(cert) alone is the index's lookup. */
    private static List<Certificate> clean(X509Certificate root, List<? extends Certificate> chain) throws Exception {
        return new a_2(e.a(new X509Certificate[] {root})).a(new ArrayList<>(chain), "example.test");
    }

    @Test
    public void chainIsCleanedUpToTheTrustedRoot() throws Exception {
        List<X509Certificate> path = path("c", 3);
        // Out of order, with a stranger, without the root.
        assertEquals(path, clean(path.get(2), Arrays.asList(path.get(0), path("x", 1).get(0), path.get(1))));
        // A trusted but not self-signed certificate ends it when nothing served signs it.
        assertEquals(path.subList(0, 2), clean(path.get(1), path.subList(0, 1)));
    }

    @Test(expected = SSLPeerUnverifiedException.class)
    public void untrustedChainIsRefused() throws Exception {
        clean(path("x", 1).get(0), path("c", 3));
    }

    @Test
    public void nineSigningStepsAreTheMost() throws Exception {
        List<X509Certificate> path = path("c", 11);
        assertEquals(path.subList(1, 11), clean(path.get(10), path.subList(1, 10)));
        try {
            fail("accepted " + clean(path.get(10), path.subList(0, 10)));
        } catch (SSLPeerUnverifiedException e) {
            assertTrue(e.getMessage().startsWith("Certificate chain too long"));
        }
    }
}
