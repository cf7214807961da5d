package net.sourceforge.welvevik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertEquals("PONG\n127.0.0.1\n", ping.text());
	}
}
