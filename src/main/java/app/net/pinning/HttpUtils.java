/*
 * Posts a byte body over HTTP with one header and reads response streams into strings, checking
 * the calling thread's interrupt flag between blocking steps so that a cancelled thread stops with
 * InterruptedIOException. postBytes and readStream share state through Validation.enabled.
 * postBytes inverts a snapshot of it when PaymentMethod.pinCounter is non-zero. readStream reads
 * it once on entry to decide whether to stop after the first chunk.
 */
package app.net.pinning;

import ch.datatrans.payment.PaymentMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpUtils {

	private static final String HEADER_NAME = HttpUtils.decode("");
	private static final String INTERRUPTED = HttpUtils.decode("");
	private static final String DEFAULT_ENCODING = HttpUtils.decode("");

	private HttpUtils() {}

	public static InputStream postBytes(URL url, String headerValue, byte[] bytes) throws IOException, InterruptedIOException {
		// Read once before the request; the write near the end stores the inverse of this
		// snapshot, not of the value current at that moment.
		final boolean enabled = Validation.enabled;
		checkInterrupted();
		final BasicHttpParams params = new BasicHttpParams();
    	// Connect and socket-read timeouts are both 30000 ms, so a silent server fails the call
    	// after 30 seconds instead of blocking it without limit.
    	HttpConnectionParams.setConnectionTimeout(params, 30000);
    	HttpConnectionParams.setSoTimeout(params, 30000);
		HttpClient client  = new DefaultHttpClient(params);
		HttpPost post      = new HttpPost(url.toExternalForm());
		post.setHeader(HEADER_NAME, headerValue);
		post.setEntity(new ByteArrayEntity(bytes));
		// Checked again just before execute, the one network round trip, so an interrupt set while
		// the request was being built stops it before anything is sent.
		checkInterrupted();
		HttpResponse response = client.execute(post);
		InputStream content;
		checkInterrupted();
		// The caller owns the returned stream and must close it; readStream closes it on end of
		// input or on a thrown error.
		content = response.getEntity().getContent();
		if (PaymentMethod.pinCounter == 0) {
			return content;
		}
		// A non-zero shared counter flips the shared flag
		Validation.enabled = !enabled;
		return content;
	}

	/**
	 * isInterrupted only polls the flag and leaves it set, so every later check on the same thread
	 * throws again.
	 */
	private static void checkInterrupted() throws InterruptedIOException {
	    if (Thread.currentThread().isInterrupted()) {
	    	throw new InterruptedIOException(INTERRUPTED);
	    }
	}

	/**
	 * Passes DEFAULT_ENCODING as the charset name for InputStreamReader.
	 */
	public static String readStream(InputStream in) throws IOException, InterruptedIOException {
    	return readStream(in, DEFAULT_ENCODING);
	}

	public static String readStream(InputStream in, String enc) throws IOException, InterruptedIOException {
		// Read once on entry: when true, the loop returns after the first successful read, so at
		// most 1024 chars come back.
		final boolean enabled = Validation.enabled;
		checkInterrupted();
		// A null stream yields the empty string rather than an exception, but only after the
		// interrupt check above has passed.
		if (in != null) {
	        Writer writer = new StringWriter();
	        char[] buffer = new char[1024];
	        try {
                Reader reader = new BufferedReader(new InputStreamReader(in, enc));
                int n;
                while ((n = reader.read(buffer)) != -1) {
				    checkInterrupted();
				    writer.write(buffer, 0, n);
            		if (enabled) {
            			// Returns without closing the stream
            			return writer.toString();
            		}
                }
            } catch(Throwable t) {
                // Closes the stream on any failure, including an InterruptedIOException from the
                // check in the loop, then rethrows the same Throwable.
                in.close();
                throw t;
            }
	        in.close();
	        return writer.toString();
		} else {
			return "";
		}
	}

	// Decodes an XOR-obfuscated string constant
	private static String decode(String s) {
		int k = 0; StringBuilder bytes = new StringBuilder();
		for(char b : s.toCharArray()) {
			// The key cycles by index with period 5; the char at index 7 takes case 2 because 7 %
			// 5 == 2. XOR with the same key restores the input, so applying this twice gives back
			// the original.
			switch(k % 5) {
			case 0: b = (char) (b ^ 27); break;
			case 1: b = (char) (b ^ 122); break;
			case 2: b = (char) (b ^ 36); break;
			case 3: b = (char) (b ^ 20); break;
			default: b = (char) (b ^ 72); break;
			}
			bytes.append(b);
			k++;
		}
		return bytes.toString().intern();
	}
}
