/*
 * Drives deletion through its two steps, a confirmation page and then the command itself, once for
 * a single record and once for a whole data file, then checks the data directory. Each test writes
 * its own data file with the fixture helpers before sending requests. A third test sends the same
 * commands from a second loopback address, expects the admin-only page, and checks that the file
 * is unchanged.
 */
package net.sourceforge.welvevik.server.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.ServerFixture.Response;

/**
 * レコード削除とファイル削除。管理者のアドレスは設定で 127.0.0.1 だけにしてある。
 */
public class DeleteCGITest {

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	@Test
	public void recordDeleteAfterConfirmationDropsTheBody() throws Exception {
		String file = ServerFixture.fileName("thread", "deleting");
		String kept = ServerFixture.record(100, "body:kept");
		String removed = ServerFixture.record(200, "body:removed");
		// A record key is the stamp and the id joined by a slash. split("<>")[1] takes the id,
		// which is the second field of a record line.
		String key = "200/" + removed.split("<>")[1];
		ServerFixture.dataFile(ServerFixture.DATA, file, kept, removed);

		// Encoding the slash as %2F keeps the whole key inside one parameter value.
		String confirm = ServerFixture.get("/delete.cgi?command=comfirm-delete&file=" + file + "&record=" + key.replace("/", "%2F")).text();
		assertTrue(confirm.contains("本当にこのレコードを削除してもよろしいですか?"));
		assertTrue(confirm.contains("<input type=\"hidden\" name=\"record\" value=\"" + key + "\" />"));
		assertTrue(confirm.contains("<p>" + removed + "</p>"));

		Response deleted = ServerFixture.get("/delete.cgi?command=delete&file=" + file + "&record=" + key.replace("/", "%2F"));
		assertEquals(302, deleted.status);
		assertEquals("/thread.cgi/deleting", deleted.header("Location"));
		// The removed record keeps its line but loses its last field, here the body. The expected
		// line is the record cut at its final <> separator, and the other record is left
		// untouched.
		assertArrayEquals(new String[] {kept, removed.substring(0, removed.lastIndexOf("<>"))}, ServerFixture.lines(ServerFixture.DATA, file));
	}

	@Test
	public void fileDeleteAfterConfirmation() throws Exception {
		// The name holds markup so that the confirmation page can be checked for escaping.
		String file = ServerFixture.fileName("note", "<i>doomed</i>");
		ServerFixture.dataFile(ServerFixture.DATA, file, ServerFixture.record(100, "body:x"));

		String confirm = ServerFixture.get("/delete.cgi?command=comfirm-file-delete&file=" + file).text();
		assertTrue(confirm.contains("本当にこのファイルを削除してもよろしいですか?"));
		assertTrue(confirm.contains("<p>名前:&lt;i&gt;doomed&lt;/i&gt; タイプ:ノート</p>"));

		Response deleted = ServerFixture.get("/delete.cgi?command=file-delete&file=" + file);
		assertEquals(302, deleted.status);
		assertEquals("/list.cgi/menu", deleted.header("Location"));
		// Data files are stored as the name plus .dat, and this one must be gone after the delete.
		assertFalse(new File(ServerFixture.DATA, file + ".dat").exists());
	}

	@Test
	public void anotherAddressGetsTheAdminErrorPage() throws Exception {
		String file = ServerFixture.fileName("thread", "guarded");
		String record = ServerFixture.record(100, "body:x");
		ServerFixture.dataFile(ServerFixture.DATA, file, record);

		Response recordDelete = ServerFixture.send("127.0.0.2", ("GET /delete.cgi?command=delete&file=" + file + "&record=100%2F"
			+ record.split("<>")[1] + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(recordDelete.text().contains("<title>この項目を利用できるのは管理者のみです。</title>"));
		Response fileDelete = ServerFixture.send("127.0.0.2", ("GET /delete.cgi?command=file-delete&file=" + file
			+ " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(fileDelete.text().contains("<title>この項目を利用できるのは管理者のみです。</title>"));
		// Neither refused command changed the file: its single record is still there.
		assertArrayEquals(new String[] {record}, ServerFixture.lines(ServerFixture.DATA, file));
	}
}
