/*
 * Checks how Node judges replies, using a stub HTTP listener on a free loopback port instead of a
 * real node. A daemon thread accepts each connection, takes the path from the request line and
 * skips the headers. It then answers 200 with the body stored in replies under the path's last "/"
 * segment. Each test puts its bodies into replies before calling Node, so the stub returns exactly
 * what the test wants. Closing the listener after the class makes accept throw, which ends the
 * thread.
 */
package net.sourceforge.welvevik.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;

/**
 * Node が相手の応答を確かめる規則。相手はテストが決めた応答を返すだけの受け口。
 */
public class NodeTest {

	/** パスごとの応答本文 */
	private static final Hashtable replies = new Hashtable();

	private static ServerSocket listener;

	private static Node node;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		// Port 0 picks a free port, and the backlog of five queues connections while the single
		// thread serves them one at a time.
		listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread() {
			public void run() {
				while (true) {
					try {
						Socket socket = listener.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
						String path = in.readLine().split(" ")[1];
						while (in.readLine().length() > 0) {
							// ヘッダを読み捨てる
						}
						// The key is the last segment with its slash, so "/server.cgi/ping" looks
						// up "/ping"; with no entry the body becomes the text "null".
						String body = (String) replies.get(path.substring(path.lastIndexOf('/')));
						OutputStream out = socket.getOutputStream();
						out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
						socket.close();
					} catch (Exception e) {
						// Any exception, not only the close in stop(), ends the stub for the rest
						// of the class.
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		node = new Node("127.0.0.1:" + listener.getLocalPort() + "/server.cgi");
	}

	@AfterClass
	public static void stop() throws Exception {
		listener.close();
	}

	@Test
	public void pingWantsExactlyPongAndAnAddress() throws Exception {
		// Only exactly two lines, PONG and then an address, count as a good ping; a missing
		// address, an extra line or another first word all fail.
		replies.put("/ping", "PONG\n127.0.0.1\n");
		assertTrue(node.ping());
		replies.put("/ping", "PONG\n");
		assertFalse(node.ping());
		replies.put("/ping", "PONG\n127.0.0.1\nmore\n");
		assertFalse(node.ping());
		replies.put("/ping", "PING\n127.0.0.1\n");
		assertFalse(node.ping());
	}

	@Test
	public void joinFollowsTheRedirectAndRefusesAnotherAnswer() throws Exception {
		replies.put("/ping", "PONG\n127.0.0.1\n");
		// The join path ends with this node's own address, with "/" written as "+". WELCOME with
		// an address yields a node for that address, and WELCOME alone yields the same node.
		replies.put("/" + "127.0.0.1:" + ServerFixture.PORT + "+server.cgi", "WELCOME\nother.example:8000/server.cgi\n");
		assertEquals("other.example:8000/server.cgi", node.join().toString());
		replies.put("/" + "127.0.0.1:" + ServerFixture.PORT + "+server.cgi", "WELCOME\n");
		assertSame(node, node.join());
		replies.put("/" + "127.0.0.1:" + ServerFixture.PORT + "+server.cgi", "GO AWAY\nother.example:8000/server.cgi\n");
		try {
			node.join();
			fail();
		} catch (ProtocolException e) {
			// 期待どおり
		}
	}
}
