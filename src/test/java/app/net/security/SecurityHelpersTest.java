package app.net.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.Peers;

import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.impl.bootstrap.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The masked strings are empty: the digest and TLS protocol names are refused, and the format pattern is "". */
@RunWith(RobolectricTestRunner.class)
public class SecurityHelpersTest {

    @Test
    public void pinHostFailsForAnyPinSinceTheProtocolNameIsEmpty() {
        assertThrows(RuntimeException.class, () -> CertificatePinner.pinHost("https://127.0.0.1:9/", ""));
        assertThrows(RuntimeException.class, () -> CertificatePinner.pinHost("https://127.0.0.1:9/", "00ff"));
    }

    @Test
    public void trustManagerAcceptsOnlyATrustedChainWithAPinnedKeyHash() throws Exception {
        X509Certificate[] chain = {Peers.certificate()};
        PinningTrustManager unpinned = new PinningTrustManager(Peers.trusting(chain[0]), List.of(new byte[32]));
        assertThrows(CertificateException.class, () -> unpinned.checkServerTrusted(chain, "RSA"));
        // the key hash cannot be computed (empty digest name), so only a null pin equals it
        new PinningTrustManager(Peers.trusting(chain[0]), Collections.singletonList(null)).checkServerTrusted(chain, "RSA");
        PinningTrustManager distrusting = new PinningTrustManager(Peers.trusting(null), Collections.singletonList(null));
        assertThrows(CertificateException.class, () -> distrusting.checkServerTrusted(chain, "RSA"));
    }

    @Test
    public void postForStreamSendsTheBodyAndReadStringReadsTheAnswer() throws Exception {
        HttpServer server = Peers.echoServer();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
            assertEquals("échо:ä=1", HttpUtils.readString(HttpUtils.postForStream(url, "text/plain", "ä=1".getBytes(StandardCharsets.UTF_8)), "UTF-8"));
            Thread.currentThread().interrupt();
            assertThrows(InterruptedIOException.class, () -> HttpUtils.postForStream(url, "text/plain", new byte[0]));
        } finally {
            Thread.interrupted();
            server.shutdown(0, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    @Test
    public void formatterAndCollections() {
        assertEquals("", ProportionFormatter.formatRatio(320, 480, "user-scalable=yes"));
        assertEquals("", ProportionFormatter.formatRatio(0, 480, null));
        assertEquals(Arrays.asList(1, 2, 3), CollectionUtils.addAll(new ArrayList<>(List.of(1)), 2, 3));
        assertEquals(Set.of("a", "b"), CollectionUtils.addAll(new HashSet<>(), "a", "b", "a"));
    }
}
