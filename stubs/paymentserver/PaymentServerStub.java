/*
 * Stand-in for the payment server, for the tests and the example: a small HTTP server on 127.0.0.1 that
 * answers the library's registration and token requests (taking the request header with an empty name that the library
 * sends). It computes the alias, the transaction id and
 * the wallet token from each request body it receives, and declines a card number that fails the Luhn check.
 */
package paymentserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.impl.io.DefaultHttpRequestParserFactory;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineParser;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

public final class PaymentServerStub implements AutoCloseable {

    private static final Pattern CARD_NUMBER = Pattern.compile("cardno(\\d+)");

    private final HttpServer server;

    private final AtomicInteger transactions = new AtomicInteger();

    /**
     * Starts the server on a free port of 127.0.0.1.
     */
    public PaymentServerStub() throws IOException {
        server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(0)
                .setConnectionFactory(new DefaultBHttpServerConnectionFactory(ConnectionConfig.DEFAULT,
                        new DefaultHttpRequestParserFactory(new NamelessHeaderParser(), null), null))
                .registerHandler("*", this::handle)
                .create();
        server.start();
    }

    /**
     * @return the base URL that the library's server setting takes
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    @Override
    public void close() {
        server.shutdown(0, TimeUnit.SECONDS);
    }

    /** Takes the library's request header that has an empty name, which httpcore's own parser refuses. */
    public static final class NamelessHeaderParser extends BasicLineParser {
        @Override
        public Header parseHeader(CharArrayBuffer buffer) {
            return buffer.indexOf(':') == 0 ? new BasicHeader("", buffer.substringTrimmed(1, buffer.length())) : super.parseHeader(buffer);
        }
    }

    private void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        byte[] body = request instanceof HttpEntityEnclosingRequest
                ? EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity()) : new byte[0];
        Matcher card = CARD_NUMBER.matcher(URLDecoder.decode(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        String answer;
        if (card.find() && !passesLuhn(card.group(1))) {
            answer = "error=declined\n";
        } else {
            String hash = sha256(body);
            answer = "alias=" + hash.substring(0, 16) + "\ntransactionId=" + transactions.incrementAndGet() + hash.substring(16, 22)
                    + "\ntoken=" + hash.substring(22, 32) + "\n";
            if (card.find(0)) {
                String number = card.group(1);
                answer += "maskedCC=" + number.substring(0, 4) + "xxxxxxxx" + number.substring(number.length() - 4) + "\n";
            }
        }
        response.setEntity(new StringEntity(answer, StandardCharsets.UTF_8));
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    private static String sha256(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
