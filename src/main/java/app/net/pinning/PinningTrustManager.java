package app.net.pinning;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain that the delegate trusts and in which one certificate's key hash is one of the pins.
 */
public class PinningTrustManager implements X509TrustManager {
	private final X509TrustManager delegate;

	private final List<byte[]> pins;

	protected PinningTrustManager(final X509TrustManager delegate, final List<byte[]> pins) {
		this.delegate = delegate;
		this.pins = pins;
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
		for (final X509Certificate cert : chain) {
			final byte[] hash = hash(cert);
			for (final byte[] pin : pins) {
				if (Arrays.equals(pin, hash)) {
					return;
				}
			}
		}
		throw new CertificateException("No certificate of the chain has a pinned key");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * @param cert a certificate of the chain
	 * @return the hash of its public key that the pins are compared with
	 */
	protected byte[] hash(final X509Certificate cert) {
		return SslPinning.digestCertificate(cert);
	}
}
