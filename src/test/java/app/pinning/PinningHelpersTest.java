package app.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.Peers;

import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.impl.bootstrap.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The masked strings are empty: the digest and TLS protocol names are refused, and the format pattern is "". */
@RunWith(RobolectricTestRunner.class)
public class PinningHelpersTest {

    @Test
    public void verifyPinIsFalseForAnyPinSinceTheProtocolNameIsEmpty() {
        assertFalse(CertificatePinner.verifyPin("https://127.0.0.1:9/", ""));
        assertFalse(CertificatePinner.verifyPin("https://127.0.0.1:9/", "00ff"));
    }

    @Test
    public void trustManagerAcceptsOnlyATrustedChainWithThePinnedKeyHash() throws Exception {
        X509Certificate[] chain = {Peers.certificate()};
        PinningTrustManager unpinned = new PinningTrustManager(Peers.trusting(chain[0]), new byte[32]);
        assertThrows(CertificateException.class, () -> unpinned.checkServerTrusted(chain, "RSA"));
        // the key hash cannot be computed (empty digest name), so only a null pin equals it
        new PinningTrustManager(Peers.trusting(chain[0]), null).checkServerTrusted(chain, "RSA");
        PinningTrustManager distrusting = new PinningTrustManager(Peers.trusting(null), null);
        assertThrows(CertificateException.class, () -> distrusting.checkServerTrusted(chain, "RSA"));
    }

    @Test
    public void postSendsTheBodyAndReadToStringReadsTheAnswer() throws Exception {
        HttpServer server = Peers.echoServer();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
            assertEquals("échо:ä=1", HttpHelper.readToString(HttpHelper.post(url, "text/plain", "ä=1".getBytes(StandardCharsets.UTF_8)), "UTF-8"));
            Thread.currentThread().interrupt();
            assertThrows(InterruptedIOException.class, () -> HttpHelper.post(url, "text/plain", new byte[0]));
        } finally {
            Thread.interrupted();
            server.shutdown(0, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    @Test
    public void formatterAndCollections() {
        assertEquals("", StatsFormatter.formatRatio(320, 480, "user-scalable=yes"));
        assertEquals(List.of(1, 2), CollectionUtils.addAll(new ArrayList<>(List.of(1)), 2));
        assertEquals(Set.of("a"), CollectionUtils.addAll(new HashSet<>(), "a", "a"));
    }
}
