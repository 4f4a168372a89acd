/*
 * Connects once to a host over HTTPS through an SSLContext whose only trust manager needs both the
 * platform default's approval and a match between one chain certificate's public-key hash and one
 * of the given hex pins. The connection succeeding is the check, and a failure surfaces as an
 * exception. pinHash exposes the hash to the package's PinningTrustManager, which calls back into
 * it during the handshake. The static guard is also incremented by HttpUtils.postForStream and is
 * read here both to bump PaymentMethod.pinCounter and to change which bytes are hashed.
 */
package app.net.security;

import android.util.Log;

import ch.datatrans.payment.PaymentMethod;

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

public class CertificatePinner {
	/**
	 * Filled once at class init. Index 0 is the log tag, 1 the digest algorithm, 2 the
	 * RuntimeException message, 3 the log prefix, 4 the SSLContext protocol and 5 the URL prefix.
	 */
	private static final String[] strings;
	/**
	 * HttpUtils.postForStream increments this when PaymentMethod.pinCounter is non-zero; a
	 * non-zero value makes pinHost increment that counter and computePinHash digest extra bytes.
	 */
	public static int guard;

    static {
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Strings are stored XOR-masked with a five-character rolling key.
    private static String decode(final String item) {
        final char[] array = item.toCharArray();
        int j = 0;
        while (j < array.length) {
            final int key;
            switch (j % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 41;
                    break;
            }
            array[j] ^= key;
            ++j;
        }
        return new String(array).intern();
    }
    
    public static void pinHost(String host, String fingerprints) throws SSLException, RuntimeException {
        // Captured once so that the whole call sees a single value.
        final int guard = CertificatePinner.guard;
        try {
            // Accepts a full URL and keeps only its host, dropping scheme, port and path; a
            // malformed URL ends in the RuntimeException below.
            host = new URL(host).getHost();
            final String[] array = fingerprints.split("");
            final List<byte[]> list = new ArrayList<byte[]>();
            if (guard != 0) {
                PaymentMethod.pinCounter++;
            }
            for (final String fingerprint : array) {
                list.add(hexToBytes(fingerprint));
            }
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs; its first
            // manager becomes the delegate that must approve the chain before any pin is compared.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = { new PinningTrustManager((X509TrustManager) trustManagerFactory.getTrustManagers()[0], list) };
            final SSLContext sslContext = SSLContext.getInstance(CertificatePinner.strings[4]);
            // A null key-manager array means no client certificate is offered.
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            // Built from strings[5] and the host alone, so only the host from the caller's
            // argument reaches the connection.
            final URLConnection connection = new URL(CertificatePinner.strings[5] + host + "").openConnection();
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            // Opening the input stream forces the TLS handshake, where checkServerTrusted runs;
            // the stream is closed at once because only the handshake outcome matters.
            connection.getInputStream().close();
        }
        catch (SSLException loggedException) {
            // A pin or chain rejection arrives as an SSLException and is logged and rethrown
            // unchanged; any other exception, such as a malformed URL or a missing algorithm, is
            // wrapped in RuntimeException.
            Log.e(CertificatePinner.strings[0], CertificatePinner.strings[3] + loggedException.getLocalizedMessage());
            throw loggedException;
        }
        catch (Exception ex) {
            throw new RuntimeException(CertificatePinner.strings[2], ex);
        }
    }
    
    private static byte[] computePinHash(final X509Certificate certificate) {
        byte[] array;
        try {
            final MessageDigest digest = MessageDigest.getInstance(CertificatePinner.strings[1]);
            final byte[] encoded = certificate.getPublicKey().getEncoded();
            // Keys of at least 270 bytes are hashed over their last 270 bytes only.
            if (encoded.length >= 270) {
                digest.update(encoded, encoded.length - 270, 270);
                // With guard non-zero the whole key is fed after its tail. For a 294-byte key that
                // digests bytes 24 to 293 and then all 294 bytes, 564 in all, so the result
                // differs from the tail-only hash.
                if (guard != 0) {
                    digest.update(encoded);
                }
            }
            else {
                // Keys shorter than 270 bytes are hashed whole; a 91-byte encoding gives the
                // digest of all 91 bytes.
                digest.update(encoded);
            }
            array = digest.digest();
        }
        catch (Exception ex) {
            Log.e(CertificatePinner.strings[0], ex.getLocalizedMessage());
            // On failure the result is null, and Arrays.equals against any non-null pin is then
            // false.
            array = null;
        }
        return array;
    }
    
    private static byte[] hexToBytes(final String s)  {
        final int length = s.length();
        final byte[] array = new byte[length / 2];
        // Two hex digits make one byte, high nibble first: "1f" gives (1 << 4) + 15 = 31. An odd
        // length makes charAt(i + 1) throw StringIndexOutOfBoundsException, which pinHost wraps in
        // RuntimeException.
        for (int i = 0; i < length; i += 2) {
            array[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return array;
    }
    
    /**
     * Package-private so the package's PinningTrustManager can reach the private hash.
     */
    static byte[] pinHash(final X509Certificate certificate) {
        return computePinHash(certificate);
    }
}
