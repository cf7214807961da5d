/*
 * Sends each node-protocol request through a Node aimed at this JVM's own server over loopback,
 * then checks the reply, the node list or the data files. All tests share one server, one node
 * list and one data directory, so each test adds or removes the entries it relies on first. The
 * update tests also use the peer process and poll the data files, because the record arrives after
 * update returns. They check the peer's log to see whether this node passed the update on, and how
 * often.
 */
package net.sourceforge.welvevik.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.util.Config;

/**
 * ノード間プロトコル(/server.cgi)を、クライアント側のNodeからループバック上の本物のサーバーへ送るテスト
 */
public class NodeProtocolTest {

	private static Node server;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
		server = new Node(ServerFixture.address(ServerFixture.PORT));
	}

	@Test
	public void ping() throws Exception {
		assertTrue(server.ping());
	}

	@Test
	public void nodeAnswersAKnownNode() throws Exception {
		Node known = server.node();
		// The answer must be a listed node or, failing that, the first initial node, which here is
		// the peer.
		assertTrue(new NodeList().contains(known) || known.equals(Config.getInstance().getInitNodes()[0]));
	}

	@Test
	public void joinListsTheJoiner() throws Exception {
		// Removing the node first means contains after join proves that the join added it.
		new NodeList().remove(server);
		server.join();
		// Node.join は自分のポートを名乗るので、このJVMのノードが自分自身を登録する
		assertTrue(new NodeList().contains(server));
	}

	@Test
	public void byeRemovesTheNode() throws Exception {
		// Adding the node first makes its removal by bye observable.
		new NodeList().add(server);
		server.bye();
		assertFalse(new NodeList().contains(server));
	}

	@Test
	public void have() throws Exception {
		String name = ServerFixture.fileName("thread", "proto-have");
		// An empty data file still counts as held; the second name has no file at all.
		ServerFixture.dataFile(ServerFixture.DATA, name);
		assertTrue(server.have(name));
		assertFalse(server.have(ServerFixture.fileName("thread", "proto-none")));
	}

	@Test
	public void getARangeAndATimeWithId() throws Exception {
		String name = ServerFixture.fileName("thread", "proto-get");
		String[] records = {ServerFixture.record(100, "body:a"), ServerFixture.record(200, "body:b"), ServerFixture.record(300, "body:c")};
		ServerFixture.dataFile(ServerFixture.DATA, name, records);

		// "0-" returns all three records in time order, and "200/id" returns only the matching
		// one.
		assertArrayEquals(records, server.get(name, "0-"));
		String id = records[1].split("<>")[1];
		assertArrayEquals(new String[] {records[1]}, server.get(name, "200/" + id));
	}

	@Test
	public void headSendsTimeAndIdOnly() throws Exception {
		String name = ServerFixture.fileName("thread", "proto-head");
		String record = ServerFixture.record(100, "body:a");
		ServerFixture.dataFile(ServerFixture.DATA, name, record);

		String[] heads = server.head(name, "0-");
		// A head is the record up to its last "<>", so "100<>md5<>body:a" becomes "100<>md5".
		assertArrayEquals(new String[] {record.substring(0, record.lastIndexOf("<>"))}, heads);
	}

	@Test
	public void updateStoresTheRecordOnceAndPassesItOnOnce() throws Exception {
		Node peer = new Node(ServerFixture.peer());
		String name = ServerFixture.fileName("thread", "proto-update");
		String record = ServerFixture.record(1000, "body:notice");
		String id = record.split("<>")[1];
		ServerFixture.dataFile(ServerFixture.PEER_DATA, name, record);
		// The peer is the only node holding the record, so the record can reach this node only by
		// a fetch from the peer.
		ServerFixture.dataFile(ServerFixture.DATA, name);
		new NodeList().add(peer);

		server.update(name, "1000", id, peer);
		// The loop polls up to 100 times, 100 ms apart, which gives about ten seconds.
		for (int i = 0; i < 100 && ServerFixture.lines(ServerFixture.DATA, name).length == 0; i++) {
			ServerFixture.sleep(100);
		}
		assertArrayEquals(new String[] {record}, ServerFixture.lines(ServerFixture.DATA, name));
		// 保存したノードは通知を一度だけ他のノード(peer)へ伝え、peerはすでに持つので止める
		for (int i = 0; i < 100 && updatesAtPeer(name) == 0; i++) {
			ServerFixture.sleep(100);
		}
		// A second identical update must not store the record again or forward it again, so after
		// 1.5 s the count is still one.
		server.update(name, "1000", id, peer);
		ServerFixture.sleep(1500);
		assertArrayEquals(new String[] {record}, ServerFixture.lines(ServerFixture.DATA, name));
		assertEquals(1, updatesAtPeer(name));
	}

	@Test
	public void updateAtANodeThatDoesNotCheckMD5StoresTheRecord() throws Exception {
		Node peer = new Node(ServerFixture.peer());
		String name = ServerFixture.fileName("thread", "proto-unchecked");
		String record = ServerFixture.record(2000, "body:unchecked");
		ServerFixture.dataFile(ServerFixture.DATA, name, record);
		ServerFixture.dataFile(ServerFixture.PEER_DATA, name);

		// The direction is reversed: the peer, which does not check MD5, is told to fetch from
		// this node.
		peer.update(name, "2000", record.split("<>")[1], server);
		for (int i = 0; i < 100 && ServerFixture.lines(ServerFixture.PEER_DATA, name).length == 0; i++) {
			ServerFixture.sleep(100);
		}
		assertArrayEquals(new String[] {record}, ServerFixture.lines(ServerFixture.PEER_DATA, name));
	}

	private static int updatesAtPeer(String name) throws Exception {
		String log = new String(Files.readAllBytes(ServerFixture.PEER_LOG.toPath()), StandardCharsets.UTF_8);
		// Splitting with limit -1 keeps trailing empty pieces, so n pieces mean n-1 occurrences of
		// the update path.
		return log.split("/server.cgi/update/" + name + "/", -1).length - 1;
	}
}
