package app.net.security;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain that the delegate trusts and in which one certificate's key hash, as
 * {@link CertificatePinner} computes it, is one of the pins.
 */
class PinningTrustManager extends app.net.pinning.PinningTrustManager {

    PinningTrustManager(X509TrustManager delegate, List<byte[]> pins) {
        super(delegate, pins);
    }

    @Override
    protected byte[] hash(X509Certificate cert) {
        return CertificatePinner.pinHash(cert);
    }
}
