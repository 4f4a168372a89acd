/*
 * Runs the shared Peers checks against this package's CertificatePinner, PinningTrustManager,
 * HttpHelper, StatsFormatter and CollectionUtils. Here verifyPin reports a failure by returning
 * false instead of throwing.
 */
package app.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.Peers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
        // This constructor already takes a delegate and a single pin, so it fits Peers.Pinning as
        // a method reference.
        Peers.assertPinning(PinningTrustManager::new);
    }

    @Test
    public void postSendsTheBodyAndReadToStringReadsTheAnswer() throws Exception {
        Peers.assertPostAndRead(HttpHelper::post, HttpHelper::readToString);
    }

    @Test
    public void formatterAndCollections() {
        assertEquals("", StatsFormatter.formatRatio(320, 480, "user-scalable=yes"));
        assertEquals(List.of(1, 2), CollectionUtils.addAll(new ArrayList<>(List.of(1)), 2));
        // The duplicate element shows that addAll into a set keeps one copy.
        assertEquals(Set.of("a"), CollectionUtils.addAll(new HashSet<>(), "a", "a"));
    }
}
