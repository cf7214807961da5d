/*
 * Covers list pages: showing a list's records as links, fetching a list that only a peer node
 * holds, and creating a note from the menu form. Data files are written directly through the
 * fixture. A peer is made known by adding a Node for it to a NodeList, and the test then expects
 * the peer's record to show up in the local data directory.
 */
package net.sourceforge.welvevik.server.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.ServerFixture.Response;
import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.node.NodeList;

/**
 * メニューのリストと、リスト、スレッド、ノートの作成
 */
public class ListCGITest {

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	@Test
	public void listShowsItsRecordsLinked() throws Exception {
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("list", "shown"), ServerFixture.record(100, "type:thread<>link:listed"),
			ServerFixture.record(300, "type:note<>link:<i>marked</i>"));
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("thread", "listed"), ServerFixture.record(200, "body:x"));

		Response response = ServerFixture.get("/list.cgi/shown");
		assertEquals(200, response.status);
		// A linked file that exists locally shows its type, its record count and its size.
		assertTrue(response.text().contains("<a href=\"/thread.cgi/listed\">listed</a>(スレッド/1/0MB)</li>"));
		assertTrue(response.text().contains("<input type=\"hidden\" name=\"file\" value=\"" + ServerFixture.fileName("list", "shown") + "\" />"));
		// The link text is HTML-escaped.
		assertTrue(response.text().contains(">&lt;i&gt;marked&lt;/i&gt;</a>(ノート/"));
	}

	@Test
	public void listNotHeldHereIsFetchedFromAnotherNode() throws Exception {
		// Only PEER_DATA holds the remote list; the local data directory has no file for it until
		// the page is requested.
		Node peer = new Node(ServerFixture.peer());
		String file = ServerFixture.fileName("list", "remote");
		String record = ServerFixture.record(100, "type:note<>link:elsewhere");
		ServerFixture.dataFile(ServerFixture.PEER_DATA, file, record);
		new NodeList().add(peer);

		// The note named in the record has no local file, and its count is shown as ?.
		assertTrue(ServerFixture.get("/list.cgi/remote").text().contains(">elsewhere</a>(ノート/?/0MB)</li>"));
		// Viewing the remote list leaves its record copied into the local data directory.
		assertArrayEquals(new String[] {record}, ServerFixture.lines(ServerFixture.DATA, file));
	}

	@Test
	public void createFromTheMenuFormAddsARecordAndAnEmptyFile() throws Exception {
		String list = ServerFixture.fileName("list", "creating");
		ServerFixture.dataFile(ServerFixture.DATA, list);
		Response response = ServerFixture.post("/list.cgi", "application/x-www-form-urlencoded",
			("command=create&file=" + list + "&submit=x&type=note&name=%E6%97%A5%E8%A8%98").getBytes(StandardCharsets.UTF_8));

		assertEquals(302, response.status);
		assertTrue(response.headerEnded);
		assertEquals("/list.cgi/creating", response.header("Location"));
		String[] records = ServerFixture.lines(ServerFixture.DATA, list);
		assertEquals(1, records.length);
		// The stamp is read from the written line because the server sets it from the current
		// time. The whole line must still equal record() for that stamp, so record() has to derive
		// the same id from the stamp and the body.
		assertEquals(ServerFixture.record(Long.parseLong(records[0].split("<>")[0]), "type:note<>link:日記"), records[0]);
		File made = new File(ServerFixture.DATA, ServerFixture.fileName("note", "日記") + ".dat");
		assertTrue(made.exists());
		// Creating from the menu also makes an empty data file for the new note.
		assertEquals(0, made.length());
	}

	@Test
	public void emptyNameGivesTheErrorPage() throws Exception {
		// The name parameter is empty, and the server answers with an error page and status 500.
		Response response = ServerFixture.post("/list.cgi", "application/x-www-form-urlencoded",
			("command=create&file=list_6D656E75&type=list&name=").getBytes(StandardCharsets.UTF_8));
		assertEquals(500, response.status);
		assertTrue(response.text().contains("名前が指定されていません。"));
	}
}
