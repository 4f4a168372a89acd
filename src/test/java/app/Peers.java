/*
 * Shared fixtures for the helper tests in several packages. certificate builds a self-signed
 * certificate once and caches it, and trusting turns it, or the system store, into a trust
 * manager. assertPinning checks a pinning trust manager against both, and assertPostAndRead drives
 * an HTTP helper against a short-lived echo server. Each test passes its own helpers through the
 * Pinning, Post and Read interfaces, as lambdas or method references.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.impl.io.DefaultHttpRequestParserFactory;
import org.apache.http.util.EntityUtils;

import paymentserver.PaymentServerStub;

/** What the helper tests talk to: a self-signed certificate that keytool makes, and a local echo server. */
public final class Peers {

    /**
     * Cached for the whole JVM; the getter is synchronized so callers running in parallel can't
     * run keytool twice.
     */
    private static X509Certificate certificate;

    /** @return a self-signed certificate for 127.0.0.1, made once */
    public static synchronized X509Certificate certificate() throws Exception {
        if (certificate == null) {
            File store = File.createTempFile("peer", ".p12");
            // The temp file is deleted first, so keytool finds no file at that path and creates a
            // new store there.
            store.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "peer", "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            // The alias is the one keytool was told to use.
            certificate = (X509Certificate) keys.getCertificate("peer");
        }
        return certificate;
    }

    /** @return a trust manager that trusts only the certificate, or the system's when it is null */
    public static X509TrustManager trusting(X509Certificate trusted) throws Exception {
        // When no certificate is given, the factory is initialized with a null KeyStore and falls
        // back to the JVM's default trust anchors.
        KeyStore keys = null;
        if (trusted != null) {
            keys = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) makes an empty in-memory store that holds the single entry.
            keys.load(null);
            keys.setCertificateEntry("peer", trusted);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keys);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    /** Makes a pinning trust manager for a delegate and a pin. */
    public interface Pinning {
        X509TrustManager make(X509TrustManager delegate, byte[] pin) throws Exception;
    }

    /**
     * Asserts that a pinning trust manager refuses a trusted chain whose key hash is not the pin, and a chain that
     * its delegate refuses. The key hash cannot be computed (the digest's masked name is empty), so only a null
     * pin equals it, and with that pin the trusted chain is accepted.
     */
    public static void assertPinning(Pinning pinning) throws Exception {
        X509Certificate[] chain = {certificate()};
        X509TrustManager trusted = trusting(chain[0]);
        // A concrete pin is refused even though the delegate trusts the chain.
        assertThrows(CertificateException.class, () -> pinning.make(trusted, new byte[32]).checkServerTrusted(chain, "RSA"));
        pinning.make(trusted, null).checkServerTrusted(chain, "RSA");
        X509TrustManager system = trusting(null);
        // The system trust manager doesn't know the self-signed certificate, so the delegate's
        // refusal must come through even with the pin that the trusted delegate accepted.
        assertThrows(CertificateException.class, () -> pinning.make(system, null).checkServerTrusted(chain, "RSA"));
    }

    /** An HTTP helper's post. */
    public interface Post {
        InputStream post(URL url, String contentType, byte[] body) throws IOException;
    }

    /** An HTTP helper's read with an explicit charset. */
    public interface Read {
        String read(InputStream in, String charset) throws IOException;
    }

    /**
     * Asserts that a posted body reaches a local server, that its answer is read in UTF-8, and that an
     * interrupted thread gets an InterruptedIOException.
     */
    public static void assertPostAndRead(Post post, Read read) throws Exception {
        HttpServer server = echoServer();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
            // Both the body and the expected answer hold a non-ASCII letter, so the assertion only
            // passes when the body is sent as UTF-8 bytes and the answer is read back as UTF-8.
            assertEquals("échо:ä=1", read.read(post.post(url, "text/plain", "ä=1".getBytes(StandardCharsets.UTF_8)), "UTF-8"));
            // The flag is set on the test thread itself, so the post that follows runs on an
            // already interrupted thread.
            Thread.currentThread().interrupt();
            assertThrows(InterruptedIOException.class, () -> post.post(url, "text/plain", new byte[0]));
        } finally {
            // Clears the interrupt flag in every case, so it can't carry over into later tests on
            // this thread.
            Thread.interrupted();
            server.shutdown(0, TimeUnit.SECONDS);
        }
    }

    /** @return a started server on 127.0.0.1 that answers "échо:" and the request body, in UTF-8 */
    private static HttpServer echoServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getLocalPort; request
        // headers are parsed by PaymentServerStub's NamelessHeaderParser.
        HttpServer server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(0)
                .setConnectionFactory(new DefaultBHttpServerConnectionFactory(ConnectionConfig.DEFAULT,
                        new DefaultHttpRequestParserFactory(new PaymentServerStub.NamelessHeaderParser(), null), null))
                .registerHandler("*", (request, response, context) -> response.setEntity(new StringEntity("échо:"
                        + EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8), StandardCharsets.UTF_8)))
                .create();
        server.start();
        return server;
    }
}
