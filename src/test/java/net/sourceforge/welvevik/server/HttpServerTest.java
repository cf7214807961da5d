/*
 * Starts the real server through the shared fixture and queries it over loopback. Checks the top
 * page, the ping reply, the 404 page and the 400 page, reading each response back as a status
 * line, headers and body.
 */
package net.sourceforge.welvevik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.ServerFixture.Response;

/**
 * 本物のHttpServerをループバックの空きポートで起動し、HTTPで問い合わせるテスト
 */
public class HttpServerTest {

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	@Test
	public void servesTopPageAndPing() throws Exception {
		Response top = ServerFixture.get("/");
		assertEquals("HTTP/1.0 200 OK", top.statusLine);
		assertEquals("text/html; charset=UTF-8", top.header("Content-Type"));
		assertTrue(top.text().contains("<title>新月 - P2P匿名掲示板</title>"));
		assertTrue(top.text().contains("href=\"/motd.txt\""));

		Response ping = ServerFixture.get("/server.cgi/ping");
		assertEquals(200, ping.status);
		// The second line of the ping reply echoes the caller's address, here the loopback address
		// the fixture connects from.
		assertEquals("PONG\n127.0.0.1\n", ping.text());
	}

	@Test
	public void errorPagesForAnUnknownPathAndABadRequestLine() throws Exception {
		Response missing = ServerFixture.get("/no-such-page.html");
		assertEquals("HTTP/1.0 404 Not Found", missing.statusLine);
		assertTrue(missing.text().contains("要求されたURL /no-such-page.html は見つかりませんでした。"));
		// The path carries markup, and the 404 page must echo it HTML-escaped.
		Response marked = ServerFixture.get("/<i>missing</i>");
		assertEquals(404, marked.status);
		assertTrue(marked.text().contains("要求されたURL /&lt;i&gt;missing&lt;/i&gt; は見つかりませんでした。"));

		// The request goes out raw through send, so the fixture does not turn it into a GET. BREW
		// is refused with 400.
		Response bad = ServerFixture.send("127.0.0.1", "BREW /pot HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("HTTP/1.0 400 Bad Request", bad.statusLine);
		assertTrue(bad.text().contains("<h1>Bad Request</h1>"));
	}
}
