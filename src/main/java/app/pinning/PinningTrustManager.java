/*
 * An X509TrustManager for server chains. It first applies the delegate's full validation, then
 * requires at least one certificate in the chain whose public-key hash from
 * CertificatePinner.getPinHash equals the single stored pin. Client checks accept everything and
 * getAcceptedIssuers returns null, so only server chains are gated.
 */
package app.pinning;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

class PinningTrustManager implements X509TrustManager {
	private final X509TrustManager delegate;

    private final byte[] pin;
	
	PinningTrustManager(X509TrustManager poDelegate, byte[] pabPin) {
        super();
        delegate = poDelegate;
        pin = pabPin;
    }
	

	@Override
	public void checkClientTrusted(X509Certificate[] paoCertChain, String psAuthType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] paoCertChain, String psAuthType) throws CertificateException {
		// Runs first, so a chain the delegate rejects throws its CertificateException before any
		// hashing.
		delegate.checkServerTrusted(paoCertChain, psAuthType);

		// Accept the chain only if one certificate's public key hash matches the pin
		boolean bValidPin = false;
		// Any position counts, whether leaf, intermediate or root, so pinning a CA key accepts any
		// delegate-approved chain that contains that CA.
		for (X509Certificate oCert : paoCertChain) {
			byte[] oPubKeyHash = CertificatePinner.getPinHash(oCert);
			if (Arrays.equals(pin, oPubKeyHash)) {
				bValidPin = true;
				break;
			}
		}

		if (!bValidPin) {
			// Thrown during the handshake, this reaches the connecting code as an SSL exception.
			throw new CertificateException(message);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
	
	private static final String message = decode("");

    // Reverses the XOR obfuscation of the string constant
    private static String decode(String psValue)
    {
        char ac[] = psValue.toCharArray();
        int j = 0;
        while (j < ac.length)
        {
            char c1;
            switch(j % 5)
            {
            case 0:
                c1 = '\177';
                break;

            case 1:
                c1 = 'z';
                break;

            case 2:
                c1 = '\021';
                break;

            case 3:
                c1 = 'Z';
                break;

            default:
                c1 = '7';
                break;
            }
            ac[j] = (char)(ac[j] ^ c1);
            j++;
        }
        return (new String(ac)).intern();
    }
}
