/*
 * Static HTTP helpers: post sends bytes with a content-type header and returns the response body
 * stream, and readToString drains a stream into a String and closes it. Each stage checks the
 * current thread's interrupt flag and throws InterruptedIOException when it is set, so a cancelled
 * worker stops between steps.
 */
package app.pinning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpHelper {
	
	private HttpHelper() {
	}

	public static String readToString(InputStream paoInputStream)
			throws IOException, InterruptedIOException {
		// Delegates using the third entry of the strings table as the charset name.
		return readToString(paoInputStream, strings[2]);
	}

	public static String readToString(InputStream paoInputStream, final String psEncoding)
			throws IOException, InterruptedIOException {
		checkInterrupted();
		// A null stream yields an empty result rather than an exception.
		if (paoInputStream == null) {
			return "";
		}
		final StringWriter oOutputWriter = new StringWriter();
		final char[] acBuffer = new char[1024];
		final Reader oInReader;
		try {
			oInReader = new BufferedReader(new InputStreamReader(paoInputStream, psEncoding));
			// Copies in 1024-char chunks, checking for interruption after each read so a long body
			// can be abandoned midway.
			for (int iCount; (iCount = oInReader.read(acBuffer)) != -1;) {
				checkInterrupted();
				oOutputWriter.write(acBuffer, 0, iCount);
			}
		}
		finally {
			// The finally closes the caller's stream even when decoding fails; the wrapping reader
			// is not closed separately.
			paoInputStream.close();
		}
		return oOutputWriter.toString();
	}

	public static InputStream post(URL poUrl, String pContentType, byte[] pabRequest) throws IOException,
			InterruptedIOException {
		checkInterrupted();
		BasicHttpParams params = new BasicHttpParams();
		// Connect and read timeouts are both 30000 ms, so a stalled server fails with an
		// IOException after about 30 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpClient oHttpClient = new DefaultHttpClient(params);
		HttpPost oHttpPost = new HttpPost(poUrl.toExternalForm());
		oHttpPost.setHeader(strings[1], pContentType);
		oHttpPost.setEntity(new ByteArrayEntity(pabRequest));
		checkInterrupted();
		HttpResponse oHttpResponse = oHttpClient.execute(oHttpPost);
		checkInterrupted();
		// The caller owns the returned stream and must close it, for example by passing it to
		// readToString.
		InputStream oResponseStream = oHttpResponse.getEntity().getContent();
		return oResponseStream;
	}

	private static void checkInterrupted() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException(strings[0]);
		}
	}

	private static final String[] strings = {
			decode(""),
			decode(""),
			decode("")
	};

	// Reverses the XOR obfuscation of the string constants
	private static String decode(String psValue) {
		char[] acValue = psValue.toCharArray();
		int i = 0;
		while (i < acValue.length) {
			char cKey;
			// The key cycles every five characters, so index 7 takes the case 2 key.
			switch (i % 5) {
			case 0:
				cKey = ')';
				break;
			case 1:
				cKey = ' ';
				break;
			case 2:
				cKey = 'R';
				break;
			case 3:
				cKey = ')';
				break;
			default:
				cKey = '.';
				break;
			}
			acValue[i] = (char) (acValue[i] ^ cKey);
			i++;
		}
		return new String(acValue).intern();
	}
}
