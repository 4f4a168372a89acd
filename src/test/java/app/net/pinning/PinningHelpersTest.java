/*
 * Runs the shared Peers checks plus some direct assertions against this package's helpers:
 * SslPinning, PinningTrustManager, HttpUtils, RatioFormatter, CollectionUtils and Validation. Each
 * helper goes into Peers as a lambda or a method reference, and Robolectric supplies the Android
 * runtime.
 */
package app.net.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.Peers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The masked strings are empty: the digest and TLS protocol names are refused, and the format pattern is "". */
@RunWith(RobolectricTestRunner.class)
public class PinningHelpersTest {

    @Test
    public void applyPinningFailsForAnyPinSinceTheProtocolNameIsEmpty() {
        // Both pins must throw, so the failure doesn't depend on which pin is given.
        assertThrows(RuntimeException.class, () -> SslPinning.applyPinning("https://127.0.0.1:9/", ""));
        assertThrows(RuntimeException.class, () -> SslPinning.applyPinning("https://127.0.0.1:9/", "00ff"));
    }

    @Test
    public void trustManagerAcceptsOnlyATrustedChainWithAPinnedKeyHash() throws Exception {
        // This PinningTrustManager takes a list of pins, so the lambda wraps the single pin in a
        // list.
        Peers.assertPinning((delegate, pin) -> new PinningTrustManager(delegate, Collections.singletonList(pin)));
    }

    @Test
    public void postBytesSendsTheBodyAndReadStreamReadsTheAnswer() throws Exception {
        Peers.assertPostAndRead(HttpUtils::postBytes, HttpUtils::readStream);
    }

    @Test
    public void formatterCollectionsAndValidation() {
        assertEquals("", RatioFormatter.formatRatio(320, 480, "user-scalable=yes"));
        assertEquals(List.of(1, 2), CollectionUtils.addAll(new ArrayList<>(List.of(1)), 2));
        // Adding the same element twice to a HashSet leaves one copy, and the assertion expects
        // exactly that.
        assertEquals(Set.of("a"), CollectionUtils.addAll(new HashSet<>(), "a", "a"));
        // Validation.enabled is static, so the finally block turns it off again whatever the
        // assertion does, and other tests don't see it set.
        Validation.enabled = true;
        try {
            assertEquals(List.of(), CollectionUtils.addAll(new ArrayList<>(), 1, 2));
        } finally {
            Validation.enabled = false;
        }
        // For null, requireNonNull throws IllegalArgumentException with the given name as its
        // message; for a non-null value it returns normally.
        assertEquals("payment", assertThrows(IllegalArgumentException.class, () -> Validation.requireNonNull(null, "payment")).getMessage());
        Validation.requireNonNull("", "payment");
        Map<String, String> params = new HashMap<>();
        // putIfNotNull skips the null value, so only the b entry lands in the map.
        Validation.putIfNotNull("a", null, params);
        Validation.putIfNotNull("b", "2", params);
        assertEquals(Map.of("b", "2"), params);
    }
}
