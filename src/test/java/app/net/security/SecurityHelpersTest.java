/*
 * Runs the same shared checks as the other helper tests against this package's CertificatePinner,
 * PinningTrustManager, HttpUtils, ProportionFormatter and CollectionUtils.
 */
package app.net.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.Peers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
        // This PinningTrustManager takes a list of pins, so the single pin is wrapped in one.
        Peers.assertPinning((delegate, pin) -> new PinningTrustManager(delegate, Collections.singletonList(pin)));
    }

    @Test
    public void postForStreamSendsTheBodyAndReadStringReadsTheAnswer() throws Exception {
        Peers.assertPostAndRead(HttpUtils::postForStream, HttpUtils::readString);
    }

    @Test
    public void formatterAndCollections() {
        assertEquals("", ProportionFormatter.formatRatio(320, 480, "user-scalable=yes"));
        // The second call covers a zero first argument and a null third argument, and expects the
        // same result as the first.
        assertEquals("", ProportionFormatter.formatRatio(0, 480, null));
        assertEquals(List.of(1, 2, 3), CollectionUtils.addAll(new ArrayList<>(List.of(1)), 2, 3));
        // Varargs of two and three values are both added, and the repeated "a" shows the set keeps
        // one copy.
        assertEquals(Set.of("a", "b"), CollectionUtils.addAll(new HashSet<>(), "a", "b", "a"));
    }
}
