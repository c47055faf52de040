/*
 * Finds the trusted CA certificate that issued and signed a given certificate, returning null when
 * none matches. The trust manager factory uses the manager's own declared
 * findTrustAnchorByIssuerAndSignature method through reflection when its class has one. Otherwise
 * it builds an in-memory index from the manager's accepted issuers. Both kinds compare by their
 * contents, so equal indexes give equal hash codes.
 */
package c.a.i;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public abstract class e {
    public static e a(X509TrustManager trustManager) {
        try {
            // getDeclaredMethod searches only the trust manager's own class, not its superclasses;
            // when the method is absent, the accepted issuers are copied into an index at this
            // moment.
            Method method = trustManager.getClass().getDeclaredMethod(
                    "findTrustAnchorByIssuerAndSignature", X509Certificate.class);
            // Allows the method to be invoked even when it is not public.
            method.setAccessible(true);
            return new TrustManagerIndex(trustManager, method);
        } catch (NoSuchMethodException ignored) {
        }
        return a(trustManager.getAcceptedIssuers());
    }

    public static e a(X509Certificate... certificates) {
        return new CertificateIndex(certificates);
    }

    public abstract X509Certificate a(X509Certificate cert);

    static final class TrustManagerIndex extends e {

        private final Method findByIssuerAndSignature;

        private final X509TrustManager trustManager;

        TrustManagerIndex(X509TrustManager manager, Method findByIssuerAndSignature) {
            this.findByIssuerAndSignature = findByIssuerAndSignature;
            this.trustManager = manager;
        }

        @Override
        public X509Certificate a(X509Certificate cert) {
            try {
                TrustAnchor trustAnchor = (TrustAnchor) findByIssuerAndSignature.invoke(trustManager, cert);
                // A null anchor from the platform method means no trusted issuer.
                return trustAnchor != null ? trustAnchor.getTrustedCert() : null;
            } catch (IllegalAccessException e) {
                // Access was granted above, so an access failure is treated as impossible.
                throw new AssertionError();
            } catch (InvocationTargetException e) {
                // An exception thrown inside the invoked method counts as no match.
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TrustManagerIndex)) {
                return false;
            }
            TrustManagerIndex other = (TrustManagerIndex) o;
            return trustManager.equals(other.trustManager)
                    && findByIssuerAndSignature.equals(other.findByIssuerAndSignature);
        }

        @Override
        public int hashCode() {
            return trustManager.hashCode() + 31 * findByIssuerAndSignature.hashCode();
        }
    }

    static final class CertificateIndex extends e {
        /**
         * Several CA certificates can share one subject, so each subject maps to a set; the linked
         * collections keep the order the certificates were given, which is the order lookups try
         * them.
         */
        private final Map<X500Principal, Set<X509Certificate>> subjectToCaCerts = new LinkedHashMap<>();

        CertificateIndex(X509Certificate... rootCerts) {
            for (X509Certificate rootCert : rootCerts) {
                X500Principal subject = rootCert.getSubjectX500Principal();
                Set<X509Certificate> subjectCerts = subjectToCaCerts.get(subject);
                if (subjectCerts == null) {
                    subjectCerts = new LinkedHashSet<X509Certificate>(1);
                    subjectToCaCerts.put(subject, subjectCerts);
                }
                // Equal certificates collapse into one set entry.
                subjectCerts.add(rootCert);
            }
        }

        @Override
        public X509Certificate a(X509Certificate cert) {
            X500Principal issuer = cert.getIssuerX500Principal();
            // The certificate's issuer is the key, matched against CA subjects: a certificate
            // issued by CN=X looks up the set stored under subject CN=X.
            Set<X509Certificate> subjectCerts = subjectToCaCerts.get(issuer);
            if (subjectCerts == null) {
                return null;
            }
            // The first CA whose public key verifies the signature is returned; any exception from
            // verify moves on to the next candidate.
            for (X509Certificate trustedCert : subjectCerts) {
                PublicKey publicKey = trustedCert.getPublicKey();
                try {
                    cert.verify(publicKey);
                    return trustedCert;
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || o instanceof CertificateIndex &&
                    ((CertificateIndex) o).subjectToCaCerts.equals(this.subjectToCaCerts);
        }

        @Override
        public int hashCode() {
            return subjectToCaCerts.hashCode();
        }
    }
}
