/*
 * Tests a host's TLS chain against one hex-encoded public-key pin by opening a single HTTPS
 * connection through an SSLContext whose trust manager also defers to the platform default. It
 * returns true only if the connection opens, and false after logging any exception. getPinHash
 * lets the package's PinningTrustManager compute the hash during the handshake, the same hash the
 * pin is compared with. The string constants come from a static array filled by decode.
 */
package app.pinning;

import android.util.Log;

import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificatePinner {

	public static boolean verifyPin(String psUrl, String psHexPin) {
		try {
			// Only the host of psUrl is kept; the connection below is rebuilt from strings[1] and
			// that host.
			URL oUrl = new URL(psUrl);
			String sHostname = oUrl.getHost();
			byte[] abHash = hexToBytes(psHexPin);

			TrustManagerFactory oTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			oTrustManagerFactory.init((KeyStore) null);
			// The null KeyStore selects the platform's default CA store, so the chain must pass
			// normal validation before the pin is compared.
			X509TrustManager oTrustManager = (X509TrustManager) oTrustManagerFactory.getTrustManagers()[0];
			PinningTrustManager oPinningTrustManager = new PinningTrustManager(oTrustManager, abHash);

			TrustManager[] aoTrustManagers = new TrustManager[] { oPinningTrustManager };
			SSLContext oSSLContext = SSLContext.getInstance(strings[2]);
			oSSLContext.init(null, aoTrustManagers, new SecureRandom());
			SSLSocketFactory oSSLSocketFactory = oSSLContext.getSocketFactory();

			URL oSSLServerUrl = new URL(strings[1] + sHostname + "");

			URLConnection oServerConnection = oSSLServerUrl.openConnection();
			((HttpsURLConnection) oServerConnection).setSSLSocketFactory(oSSLSocketFactory);
			// Opening the input stream drives the handshake in which the pin is checked; reaching
			// the next line means both checks passed.
			oServerConnection.getInputStream().close();
			return true;
		} catch (Exception e) {
			// A pin mismatch, an untrusted chain, a bad URL and a network error all give false,
			// and only this log line tells them apart.
			Log.e(strings[3], strings[0] + e.getLocalizedMessage());
		}

		return false;
	}

	private static byte[] computePinHash(X509Certificate certificate) {
		byte[] ret = null;
		try {
			MessageDigest md = MessageDigest.getInstance(strings[4]);

			// Hashes the last 270 bytes of the encoded public key
			byte[] publicKey = certificate.getPublicKey().getEncoded();
			// For a 294-byte encoded key this digests bytes 24 to 293. A key shorter than 270
			// bytes gives a negative offset, update throws, and null is returned.
			md.update(publicKey, (publicKey.length -270), 270);
			ret = md.digest();

		} catch (Exception e) {
			// ret stays null on failure, which never equals a non-null pin in the trust manager.
			Log.e(strings[3], e.getLocalizedMessage());
		}

		return ret;
	}

	private static byte[] hexToBytes(String str) {
		int len = str.length();
		byte[] data = new byte[len / 2];
		// Each pair of hex digits forms one byte, high nibble first: "a5" gives (10 << 4) + 5 =
		// 165, stored as byte -91.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Package-private so PinningTrustManager, in the same package, can reach the private hash.
	 */
	static byte[] getPinHash(X509Certificate certificate) {
		return computePinHash(certificate);
	}
	
	private static final String strings[] = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Reverses the XOR obfuscation of the string constants
    private static String decode(String psValue)
    {
        char ac[] = psValue.toCharArray();
        int i = 0;
        while (i < ac.length)
        {
            char c1;
            switch(i % 5)
            {
            // Index 6 uses case 1's key because 6 % 5 == 1.
            case 0:
                c1 = 'M';
                break;

            case 1:
                c1 = '\'';
                break;

            case 2:
                c1 = '`';
                break;

            case 3:
                c1 = 'i';
                break;

            default:
                c1 = '\030';
                break;
            }
            ac[i] = (char)(ac[i] ^ c1);
            i++;
        }
        return (new String(ac)).intern();
    }
}
