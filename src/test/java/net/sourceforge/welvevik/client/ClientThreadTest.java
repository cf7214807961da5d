/*
 * Calls ClientThread's private cycle methods by reflection on a new instance instead of running
 * the thread, with the peer process as this node's seed. One test checks that initialize gets this
 * node listed in the peer's node file. The other checks that synchronize copies only missing
 * records whose body matches their MD5 id.
 */
package net.sourceforge.welvevik.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.node.NodeList;

/**
 * クライアント・スレッドの参加と同期。スレッドは起動せず、周期ごとに呼ぶ処理を直接呼ぶ。
 * このJVMのノードの初期ノードは別プロセスのノード(peer)。
 */
public class ClientThreadTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		ServerFixture.peer();
	}

	private static void run(String cycle) throws Exception {
		// The method must take no parameters; setAccessible opens private methods, and any
		// exception arrives wrapped in InvocationTargetException.
		Method method = ClientThread.class.getDeclaredMethod(cycle);
		method.setAccessible(true);
		method.invoke(new ClientThread());
	}

	@Test
	public void initializeJoinsTheSeed() throws Exception {
		File peerNodes = new File(ServerFixture.PEER_DATA, "nodes.txt");
		// Deleting the peer's list first means its later contents prove a fresh join.
		peerNodes.delete();
		run("initialize");
		String listed = new String(Files.readAllBytes(peerNodes.toPath()), StandardCharsets.UTF_8);
		assertTrue(listed.contains(ServerFixture.address(ServerFixture.PORT)));
	}

	@Test
	public void synchronizeFetchesTheMissingRecordsWithAGoodMD5() throws Exception {
		String file = ServerFixture.fileName("thread", "synced");
		String held = ServerFixture.record(100, "body:held");
		String missing = ServerFixture.record(200, "body:missing");
		// The forged record reuses the missing record's id with another time and body, so its MD5
		// does not match and it must be skipped.
		String forged = "300<>" + missing.split("<>")[1] + "<>body:forged";
		ServerFixture.dataFile(ServerFixture.DATA, file, held);
		ServerFixture.dataFile(ServerFixture.PEER_DATA, file, held, missing, forged);
		// Listing the peer gives synchronize a node to fetch from.
		new NodeList().add(new Node(ServerFixture.peer()));

		run("synchronize");
		assertArrayEquals(new String[] {held, missing}, ServerFixture.lines(ServerFixture.DATA, file));
	}
}
