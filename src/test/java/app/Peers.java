package app;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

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

    private static X509Certificate certificate;

    /** @return a self-signed certificate for 127.0.0.1, made once */
    public static synchronized X509Certificate certificate() throws Exception {
        if (certificate == null) {
            File store = File.createTempFile("peer", ".p12");
            store.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "peer", "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            certificate = (X509Certificate) keys.getCertificate("peer");
        }
        return certificate;
    }

    /** @return a trust manager that trusts only the certificate, or the system's when it is null */
    public static X509TrustManager trusting(X509Certificate trusted) throws Exception {
        KeyStore keys = null;
        if (trusted != null) {
            keys = KeyStore.getInstance(KeyStore.getDefaultType());
            keys.load(null);
            keys.setCertificateEntry("peer", trusted);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keys);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    /** @return a started server on 127.0.0.1 that answers "echo:" and the request body, in UTF-8 */
    public static HttpServer echoServer() throws Exception {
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
