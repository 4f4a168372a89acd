/*
 * Sends a POST with a byte body and one header through Apache HttpClient, and reads response
 * streams fully into strings, checking the thread's interrupt flag around each blocking step.
 * postForStream returns the raw response stream, which a caller can pass to readString. readString
 * closes any non-null stream it is given, whether it finishes or fails. postForStream also writes
 * CertificatePinner.guard when PaymentMethod.pinCounter is non-zero, which carries state from the
 * request path into the pinning code.
 */
package app.net.security;

import ch.datatrans.payment.PaymentMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpUtils
{
    /**
     * Index 0 is the interrupt message, 1 the default charset name and 2 the header name.
     */
    private static final String[] strings;
    
    private HttpUtils() {
    }
    
    static {
        strings = new String[] {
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
                // The key repeats every five chars, so index 5 falls back to case 0; XOR makes a
                // second pass restore the input.
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 35;
                    break;
            }
            array[j] ^= key;
            ++j;
        }
        return new String(array).intern();
    }
    
    public static String readString(final InputStream inputStream) throws InterruptedIOException, IOException {
        // Delegates with strings[1] as the charset name.
        return readString(inputStream, HttpUtils.strings[1]);
    }
    
    public static String readString(final InputStream inputStream, final String charset) throws InterruptedIOException, IOException {
        // Checked even when the stream is null, so an interrupted thread gets
        // InterruptedIOException rather than the empty string.
        checkInterrupted();
        if (inputStream != null) {
            final StringWriter stringWriter = new StringWriter();
            final char[] buffer = new char[1024];
            try {
                final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, charset));
                while (true) {
                    final int read = in.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Checked after each read and before the chunk is kept, so an interrupt drops
                    // the chunk just read while the finally block still closes the stream.
                    checkInterrupted();
                    stringWriter.write(buffer, 0, read);
                }
            }
            finally {
                // In finally, so the stream is closed on normal end and on any exception alike;
                // callers must not read it afterwards.
                inputStream.close();
            }
            return stringWriter.toString();
        }
        return "";
    }
    
    public static InputStream postForStream(final URL url, final String headerValue, final byte[] bytes) throws InterruptedIOException, IOException {
        // Read before the request and written back plus one below; a snapshot of 2 is stored as 3
        // when the counter is non-zero.
        int guard = CertificatePinner.guard;
        checkInterrupted();
        final BasicHttpParams basicHttpParams = new BasicHttpParams();
        // Connect and read timeouts of 30000 ms each bound how long execute can wait.
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, 30000);
        HttpConnectionParams.setSoTimeout(basicHttpParams, 30000);
        final HttpClient httpClient = new DefaultHttpClient(basicHttpParams);
        final HttpPost httpPost = new HttpPost(url.toExternalForm());
        // setHeader replaces any earlier header of the same name, so exactly one value is sent.
        httpPost.setHeader(HttpUtils.strings[2], headerValue);
        httpPost.setEntity(new ByteArrayEntity(bytes));
        checkInterrupted();
        final HttpResponse response = httpClient.execute(httpPost);
        checkInterrupted();
        // Returned open; closing it is the caller's job, which readString does.
        final InputStream content = response.getEntity().getContent();
        if (PaymentMethod.pinCounter != 0) {
            guard = guard + 1;
            CertificatePinner.guard = guard;
        }
        return content;
    }
    
    private static void checkInterrupted() throws InterruptedIOException {
        // isInterrupted leaves the flag set, so each later check on this thread also throws.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException(strings[0]);
        }
    }
}
