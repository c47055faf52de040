/*
 * Rebuilds a peer certificate chain, starting from the first certificate and repeatedly appending
 * the certificate that signed the last one appended. For each step it first asks the trust root
 * index for a trusted CA, and otherwise searches the remaining certificates the peer sent. It
 * stops at a self-signed trusted certificate. It throws SSLPeerUnverifiedException when no trusted
 * certificate is reached or after nine steps.
 */
package c.a.i;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class a_2 extends b_2 {

    private final e trustRootIndex;

    public a_2(e rootIndex) {
        this.trustRootIndex = rootIndex;
    }

    @Override
    public List<Certificate> a(List<Certificate> chain, String hostname)
            throws SSLPeerUnverifiedException {
        // Works on a copy so matched certificates can be removed without changing the caller's
        // list; removeFirst throws NoSuchElementException on an empty chain.
        Deque<Certificate> queue = new ArrayDeque<>(chain);
        List<Certificate> result = new ArrayList<>();
        result.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;

        // Each pass appends at most one certificate, so the bound of 9 caps the chain length and
        // stops any signing cycle.
        search:
        for (int c = 0; c < 9; c++) {
            X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);

            X509Certificate trustedCaCert = trustRootIndex.a(toVerify);
            if (trustedCaCert != null) {
                // Skips the add only when the first certificate is itself the trusted one, so it
                // is not listed twice.
                if (result.size() > 1 || !toVerify.equals(trustedCaCert)) {
                    result.add(trustedCaCert);
                }
                // A certificate that verifies against its own key is self-signed, which ends the
                // chain; otherwise the loop goes on to find what signed this trusted intermediate.
                if (verifySignature(trustedCaCert, trustedCaCert)) {
                    return result; // A self-signed cert is a root CA.
                }
                foundTrustedCertificate = true;
                continue;
            }

            for (Iterator<Certificate> i = queue.iterator(); i.hasNext(); ) {
                X509Certificate signingCert = (X509Certificate) i.next();
                if (verifySignature(toVerify, signingCert)) {
                    // Removing the match means each certificate the peer sent is used at most
                    // once.
                    i.remove();
                    result.add(signingCert);
                    continue search;
                }
            }

            // No further signer was found, but a trusted certificate is already in the result, so
            // the chain up to it is returned.
            if (foundTrustedCertificate) {
                return result;
            }
            throw new SSLPeerUnverifiedException(
                    "Failed to find a trusted cert that signed " + toVerify);
        }
        throw new SSLPeerUnverifiedException(
                "Certificate chain too long: " + result);
    }

    /**
     * Verification is tried only when the issuer name matches the signer's subject; any
     * GeneralSecurityException yields false.
     */
    private boolean verifySignature(X509Certificate fromCert, X509Certificate signingCert) {
        boolean signed = false;
        if (fromCert.getIssuerDN().equals(signingCert.getSubjectDN())) {
            try {
                fromCert.verify(signingCert.getPublicKey());
                signed = true;
            } catch (GeneralSecurityException ignored) {
            }
        }
        return signed;
    }

    @Override
    public int hashCode() {
        return trustRootIndex.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof a_2
                && ((a_2) other).trustRootIndex.equals(trustRootIndex);
    }
}
