/*
 * Tests the note pages over HTTP: appending to a note, editing and posting a full replacement, the
 * history view, the plain-text forms, refusal of an empty message, and passing an append on to a
 * peer. Each record after the first names the record it builds on through base_stamp and base_id
 * fields, and the tests read the data file directly to check those links. Tests that post twice
 * call nextSecond between the two posts.
 */
package net.sourceforge.welvevik.server.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.ServerFixture.Response;
import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.node.NodeList;

/**
 * ノートの表示、追加、編集と投稿、履歴
 */
public class NoteCGITest {

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	/**
	 * Sends a URL-encoded POST to the note handler, with the body encoded as UTF-8.
	 */
	private static Response form(String body) throws Exception {
		return ServerFixture.post("/note.cgi", "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	/** 同じ秒のレコードは識別子順に並ぶので、次の秒まで待つ */
	private static void nextSecond() {
		// Sleeps in 20 ms steps until the whole-second count moves past the value read here, so
		// the wait lasts at most about one second.
		long now = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == now) {
			ServerFixture.sleep(20);
		}
	}

	@Test
	public void appendToANewNoteAndView() throws Exception {
		String file = ServerFixture.fileName("note", "append");
		ServerFixture.dataFile(ServerFixture.DATA, file);
		Response empty = ServerFixture.get("/note.cgi/append");
		assertEquals(200, empty.status);
		// An empty note still shows the form with the inform checkbox.
		assertTrue(empty.text().contains("<input type=\"checkbox\" value=\"inform\" name=\"inform\""));

		Response appended = form("command=append&file=" + file + "&message=first");
		assertEquals(302, appended.status);
		assertEquals("/note.cgi/append", appended.header("Location"));
		String[] lines = ServerFixture.lines(ServerFixture.DATA, file);
		assertEquals(1, lines.length);
		// The stamp is taken from the written line because it is the server's time; everything
		// else must match record() for that stamp.
		assertEquals(ServerFixture.record(Long.parseLong(lines[0].split("<>")[0]), "body:first"), lines[0]);
		assertTrue(ServerFixture.get("/note.cgi/append").text().contains("<p>first</p>"));

		nextSecond();
		form("command=append&file=" + file + "&message=second");
		// Appended bodies are joined with <br><br> when the note is shown.
		assertTrue(ServerFixture.get("/note.cgi/append").text().contains("<p>first<br><br>second</p>"));
		String[] first = lines[0].split("<>");
		// The second record points back to the first: its base_stamp and base_id are the first
		// line's first two fields.
		assertTrue(ServerFixture.lines(ServerFixture.DATA, file)[1].endsWith("<>base_stamp:" + first[0] + "<>base_id:" + first[1]));
	}

	@Test
	public void editAndPostOnANewNote() throws Exception {
		String file = ServerFixture.fileName("note", "edit");
		ServerFixture.dataFile(ServerFixture.DATA, file);
		Response edit = ServerFixture.get("/note.cgi/edit?command=edit");
		assertEquals(200, edit.status);
		// On a note with no records, the edit form has no base_id field.
		assertFalse(edit.text().contains("name=\"base_id\""));

		assertEquals(302, form("command=post&file=" + file + "&message=draft").status);
		String first = ServerFixture.lines(ServerFixture.DATA, file)[0];
		String[] fields = first.split("<>");
		assertEquals("body:draft", fields[2]);
		// The first post on an empty note has exactly three fields, stamp, id and body, with no
		// base fields.
		assertEquals(3, fields.length);
		assertTrue(ServerFixture.get("/note.cgi/edit?command=edit").text().contains("value=\"" + fields[1] + "\" name=\"base_id\""));

		nextSecond();
		// Posting with the current record's stamp and id as the base makes the new record follow
		// it, and the page then shows the rewritten body.
		form("command=post&file=" + file + "&message=rewritten&base_stamp=" + fields[0] + "&base_id=" + fields[1]);
		String second = ServerFixture.lines(ServerFixture.DATA, file)[1];
		assertTrue(second.endsWith("<>body:rewritten<>base_stamp:" + fields[0] + "<>base_id:" + fields[1]));
		assertTrue(ServerFixture.get("/note.cgi/edit").text().contains("<p>rewritten</p>"));
	}

	@Test
	public void historyListsTheEntriesAndLinksTheirBases() throws Exception {
		String file = ServerFixture.fileName("note", "history");
		ServerFixture.dataFile(ServerFixture.DATA, file);
		assertEquals(200, ServerFixture.get("/note.cgi/history?command=history").status);

		String first = ServerFixture.record(100, "body:one");
		String id = first.split("<>")[1];
		// The second body already holds the joined text, as an append would store it.
		String second = ServerFixture.record(200, "body:one<br><br>two<>base_stamp:100<>base_id:" + id);
		ServerFixture.dataFile(ServerFixture.DATA, file, first, second);
		String page = ServerFixture.get("/note.cgi/history?command=history").text();
		// Each entry shows the first eight characters of the id and the stamp as a date; stamp 100
		// s is 100000 ms. Every body is followed by <br><br>.
		assertTrue(page.contains(id.substring(0, 8) + " " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(100000)) + " </dt><dd>one<br><br></dd>"));
		// The later entry links to its base entry's anchor, #r plus the eight-character id prefix.
		assertTrue(page.contains("<a href=\"#r" + id.substring(0, 8) + "\">(&gt;&gt;" + id.substring(0, 8) + "</a></dt><dd>one<br><br>two<br><br></dd>"));
	}

	@Test
	public void editAndHistoryFormsHoldTheBodyAsPlainText() throws Exception {
		String file = ServerFixture.fileName("note", "textarea");
		// The stored body is already HTML-escaped and uses <br> for line breaks.
		ServerFixture.dataFile(ServerFixture.DATA, file, ServerFixture.record(100, "body:see http://a.example/ &lt;/textarea&gt;&lt;i&gt;x&lt;/i&gt;<br>two"));
		// Inside the textarea each <br> becomes CR LF, the escaped entities stay escaped, and the
		// URL is not turned into a link.
		String text = "see http://a.example/ &lt;/textarea&gt;&lt;i&gt;x&lt;/i&gt;\r\ntwo\n</textarea>";
		assertTrue(ServerFixture.get("/note.cgi/textarea?command=edit").text().contains("accesskey=\"c\">\n" + text));
		assertTrue(ServerFixture.get("/note.cgi/textarea?command=history").text().contains("accesskey=\"c\">\n" + text));
	}

	@Test
	public void emptyMessageGivesTheErrorPage() throws Exception {
		String file = ServerFixture.fileName("note", "nothing");
		ServerFixture.dataFile(ServerFixture.DATA, file);
		Response response = form("command=append&file=" + file + "&message=");
		assertEquals(500, response.status);
		assertTrue(response.text().contains("メッセージが入力されていません。"));
		// The refused message writes no record.
		assertEquals(0, ServerFixture.lines(ServerFixture.DATA, file).length);
	}

	@Test
	public void appendWithInformReachesAnotherNode() throws Exception {
		Node peer = new Node(ServerFixture.peer());
		String file = ServerFixture.fileName("note", "inform");
		ServerFixture.dataFile(ServerFixture.DATA, file);
		ServerFixture.dataFile(ServerFixture.PEER_DATA, file);
		new NodeList().add(peer);

		// The inform flag makes the server pass the new record on to the peer. The peer does not
		// have it as soon as the response returns, so the test polls below.
		form("command=append&file=" + file + "&message=shared&inform=inform");
		String[] here = ServerFixture.lines(ServerFixture.DATA, file);
		// Waits up to 100 rounds of 100 ms, about ten seconds, for the peer's file to get its
		// first line.
		for (int i = 0; i < 100 && ServerFixture.lines(ServerFixture.PEER_DATA, file).length == 0; i++) {
			ServerFixture.sleep(100);
		}
		// The peer must end up with exactly the same lines as this node.
		assertArrayEquals(here, ServerFixture.lines(ServerFixture.PEER_DATA, file));
	}
}
