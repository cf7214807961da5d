/*
 * Feeds raw HTTP request bytes straight to the request processor, with no socket, and checks what
 * the parsed request exposes: method, path, headers and form parameters. One case sends a
 * URL-encoded POST body. The other sends a multipart body with a text field and a binary
 * attachment. The shared server fixture is started once before the tests, and parse then hands
 * each byte array to the processor obtained from its static getter, with loopback as the client
 * address.
 */
package net.sourceforge.welvevik.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;

/**
 * リクエストの解析: URLエンコードとマルチパートの本文
 */
public class HttpRequestProcessorTest {

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	/**
	 * The client address is fixed to 127.0.0.1. The whole request must already be in the array,
	 * because the stream ends where the array ends.
	 */
	private static HttpRequest parse(byte[] request) throws Exception {
		return HttpRequestProcessor.getProcessor().parseRequest(new ByteArrayInputStream(request), InetAddress.getByName("127.0.0.1"));
	}

	@Test
	public void urlencodedBodyIsDecodedInTheGeneralEncoding() throws Exception {
		// The assertion below expects these percent escapes to read back as 日記 followed by a space
		// and 1. So the escapes are decoded as UTF-8 bytes, and '+' becomes a space.
		String body = "name=%E6%97%A5%E8%A8%98+1&empty=&type=list";
		// Content-Length uses body.length(), which equals the byte count only because the body is
		// ASCII. The query string on the request line is there to show that a POST ignores it.
		HttpRequest request = parse(("POST /list.cgi?ignored=1 HTTP/1.0\r\nHost: x\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
			+ body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("POST", request.getMethod());
		assertEquals("/list.cgi", request.getPath());
		assertEquals("x", request.getHeader("Host"));
		assertEquals("日記 1", request.getParameter("name"));
		assertEquals("list", request.getParameter("type"));
		// A parameter with an empty value reads back as null, not as an empty string.
		assertNull(request.getParameter("empty"));
		assertNull(request.getParameter("ignored"));
	}

	@Test
	public void multipartKeepsTextDecodedAndTheAttachmentAsBytes() throws Exception {
		// The attachment holds CR LF pairs and a 0xff byte, so splitting on line endings or
		// decoding it as text would change it.
		byte[] attachment = {'a', '\r', '\n', (byte) 0xff, '\r', '\n'};
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Unlike the URL-encoded case, no Content-Length is sent; the body ends at the closing
		// boundary and at the end of the array.
		request.write(("POST /thread.cgi HTTP/1.0\r\nHost: x\r\nContent-Type: multipart/form-data; boundary=b0\r\n\r\n"
			+ "--b0\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n一行目\r\n二行目\r\n"
			+ "--b0\r\nContent-Disposition: form-data; name=\"attach\"; filename=\"x.bin\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		request.write(attachment);
		request.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));

		HttpRequest parsed = parse(request.toByteArray());
		assertTrue(parsed.isMultipartRequest());
		// The CR LF inside the text part survives, while the CR LF that comes before the next
		// boundary is dropped.
		assertEquals("一行目\r\n二行目", parsed.getParameter("message"));
		Map part = parsed.getPart("attach");
		assertEquals("application/zip", part.get("Content-Type"));
		// The part map holds the attachment as a String with one char per byte. Encoding it back
		// as ISO-8859-1 must therefore give the original six bytes.
		assertArrayEquals(attachment, ((String) part.get("attach")).getBytes(StandardCharsets.ISO_8859_1));
	}
}
