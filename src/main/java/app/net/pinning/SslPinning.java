/*
 * Checks a server's TLS public key against expected hashes by opening one HTTPS connection to the
 * URL's host through a trust manager that wraps the platform default. applyPinning turns the hex
 * hashes into byte arrays, builds an SSLContext from the wrapped manager, connects and closes the
 * stream. An SSLException is logged and rethrown, and any other failure is wrapped in a
 * RuntimeException.
 */
package app.net.pinning;

import android.util.Log;

import ch.datatrans.payment.PaymentMethod;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslPinning {

	private static final String TAG = SslPinning.decode("");
	private static final String msgPinningFailure = SslPinning.decode("");
	private static final String msgFailedPinning = SslPinning.decode("");
	private static final String PROTOCOL = SslPinning.decode("");
	private static final String URL_PREFIX = SslPinning.decode("");
	private static final String DIGEST_ALGORITHM = SslPinning.decode("");

    /**
     * Opens a connection to the host of the given URL through a trust manager
     * that checks the server's public key against the provided hashes.
     * @param url the URL whose host is checked
     * @param hashes the expected public key hashes in hexadecimal form
     * @throws SSLException if the pinned connection fails
     */
    public static void applyPinning(String url, final String hashes)
    throws SSLException, RuntimeException {

		final boolean enabled = Validation.enabled;
		try {
			final URL requestedUrl = new URL(url);

			String hostname = requestedUrl.getHost();
	
			// Convert the hexadecimal hash strings to byte arrays for the pinning trust manager
			final List<byte[]> pinHashes = new ArrayList<byte[]>();
			String tmfAlgorithm = null;
			// Each split piece is converted with hexToBytes; while Validation.enabled is set, the
			// first piece becomes the trust manager algorithm instead and nothing is converted.
			for (final String h : hashes.split("")) {
				if (enabled) {
					tmfAlgorithm = h;
					break;
				}
				pinHashes.add(hexToBytes(h));
				if (enabled) {
					++PaymentMethod.pinCounter;
					break;
				}
			}
			if (tmfAlgorithm == null) {
				tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			}
	
			// Setup pinning TrustManager
			final TrustManager pinningMgr;
			final TrustManagerFactory tmf    = TrustManagerFactory.getInstance(tmfAlgorithm);
			// A null KeyStore loads the system's default trusted certificates; the first manager
			// returned is cast to X509TrustManager and wrapped.
			tmf.init((KeyStore) null);
			final X509TrustManager origTrustMgr = (X509TrustManager) tmf.getTrustManagers()[0];
			pinningMgr = new PinningTrustManager(origTrustMgr, pinHashes);
			final TrustManager[] tmList   = new TrustManager[] { pinningMgr };
	
			// custom SSLSocket factory
			final SSLContext sslContext = SSLContext.getInstance(PROTOCOL);
			// Only the pinning manager is installed, so every handshake on sockets from this
			// context goes through it.
			sslContext.init(null, tmList, new SecureRandom());
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
	
			final URL url2 = new URL(URL_PREFIX + hostname + "");
	
			// Attempt connection; an SSL failure is logged below
			URLConnection urlc = url2.openConnection();
			((HttpsURLConnection) urlc).setSSLSocketFactory(sslSocketFactory);
			// Reading the input stream forces the handshake, so a rejected certificate surfaces
			// here as an SSLException.
			InputStream in = urlc.getInputStream();
			in.close();
		} catch(SSLException sex) {
			Log.e(TAG, msgFailedPinning + sex.getLocalizedMessage());
			// Rethrow the exception to allow it to propagate
			throw sex;
		} catch(Exception e) {
			throw new RuntimeException(msgPinningFailure, e);
		}
    }

  private static byte[] digestPublicKey(X509Certificate cert) {
		byte[] hash = null;
	    try {
	        final MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
	        final byte[] publicKey = cert.getPublicKey().getEncoded();
	    		// Hashes only the trailing bytes of the encoded key: 526 for keys longer than 512
	    		// bytes, else 270; e.g. a 294-byte key hashes its last 270 bytes, a 200-byte key
	    		// is hashed whole.
	    		final int arrayStart = publicKey.length > 512 ? 512 + 14 : 270;	
	        	if(publicKey.length >= arrayStart) {
		            digest.update(publicKey, publicKey.length - arrayStart, arrayStart);
		            if (Validation.enabled) {
		                digest.update(publicKey);
		            }
	    		} else {
                    digest.update(publicKey);
	    		}
	        // Any failure, such as an unknown algorithm, is logged and leaves the result null.
	        hash = digest.digest();
	    } catch(Exception e) {
	    	Log.e(TAG, e.getLocalizedMessage());
	    }
	    return hash;
	}

	private static byte[] hexToBytes(String str) throws RuntimeException {
		// Convert "000102" to byte array {0, 1, 2}
		final boolean enabled = Validation.enabled;
        int len = str.length();
        byte[] bytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
				// While Validation.enabled is set, the zero-filled array is returned unchanged.
				if (enabled) {
					return bytes;
				}
				// Each pair of hex characters becomes one byte, high digit first; e.g. "1f" gives
				// (1 << 4) + 15 = 31, and an odd length makes charAt(i + 1) throw.
				bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                        + Character.digit(str.charAt(i + 1), 16));
            }
        return bytes;
	}
	
	static byte[] digestCertificate(X509Certificate cert) {
		return SslPinning.digestPublicKey(cert);
	}
	
	// Decodes an XOR-obfuscated string constant
	private static String decode(String code) {
		// XORs each character with one of five key values chosen by its position modulo 5 and
		// returns the interned result.
		char[] keyCharsArray = code.toCharArray();
		int l = keyCharsArray.length;
		for(int j = 0; j < l; ++j) {
			char b = keyCharsArray[j];
			switch(j % 5) {
			case 0: b = (char) (b ^ 95); break;
			case 1: b = (char) (b ^ 61); break;
			case 2: b = (char) (b ^ 101); break;
			case 3: b = (char) (b ^ 125); break;
			default: b = (char) (b ^ 94); break;
			}
			keyCharsArray[j] = b;
		}
		return new String(keyCharsArray).intern();
	}
}
