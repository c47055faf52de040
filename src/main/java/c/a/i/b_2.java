package c.a.i;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Cleans the chain a server sent: returns the certificates from the leaf up to a trusted root,
 * dropping those that do not belong to it, or throws when no such path exists.
 */
public abstract class b_2 {

    public abstract List<Certificate> a(List<Certificate> chain, String hostname)
            throws SSLPeerUnverifiedException;
}
