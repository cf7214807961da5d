/*
 * Tests thread pages: downloading an attachment stored as Base64 inside a record, viewing a thread
 * that has a removed record and bracket links, and posting through the multipart form with and
 * without an attachment. Records are written and read through the fixture. The multipart helper
 * builds the form body by hand with the boundary XyZ and posts it to the thread handler.
 */
package net.sourceforge.welvevik.server.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.ServerFixture.Response;

/**
 * スレッドの表示、書き込み、添付ファイル
 */
public class ThreadCGITest {

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	@Test
	public void attachmentDownloadsByteIdenticalWithItsType() throws Exception {
		// Every byte value from 0 to 255 appears once, so any text conversion on the download path
		// would show up as a mismatch.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		String record = ServerFixture.record(1234, "body:file<>suffix:png<>attach:" + Base64.getEncoder().encodeToString(bytes));
		String id = record.split("<>")[1];
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("thread", "download"), record);

		// The download path is the file name, then the record id, then the stamp with the stored
		// suffix as a file name. Suffix png gives image/png.
		Response response = ServerFixture.get("/thread.cgi/download/" + id + "/1234.png");
		assertEquals("HTTP/1.0 200 OK", response.statusLine);
		assertEquals("image/png", response.header("Content-Type"));
		assertEquals("attachment; filename=\"1234.png\"", response.header("Content-disposition"));
		assertArrayEquals(bytes, response.body);
	}

	@Test
	public void viewShowsTheRecordsAndThePostForm() throws Exception {
		String removed = ServerFixture.record(50, "body:gone");
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("thread", "viewed"), removed,
			ServerFixture.record(100, "name:taro<>body:hello<br>world [[one]] and [[two$]]"),
			"150<>" + removed.split("<>")[1] + "<>remove_stamp:50<>remove_id:" + removed.split("<>")[1]);

		Response response = ServerFixture.get("/thread.cgi/viewed");
		assertEquals(200, response.status);
		assertTrue(response.text().contains("<span class=\"name\">taro</span>"));
		// [[text]] becomes a link to the bracketed text. In the href $ is percent-encoded as %24,
		// while the link text keeps it.
		assertTrue(response.text().contains("<dd>hello<br>world <a href=\"one\">[[one]]</a> and <a href=\"two%24\">[[two$]]</a><br><br></dd>"));
		assertFalse(response.text().contains("gone"));
		assertTrue(response.text().contains("<form method=\"post\" action=\"/thread.cgi\" enctype=\"multipart/form-data\">"));
	}

	/**
	 * Each field becomes its own part. The attachment part is always sent, with an empty filename
	 * when attachment is null, as a browser sends an empty file input.
	 */
	private static Response multipart(String[][] fields, byte[] attachment) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i++) {
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i][0] + "\"\r\n\r\n" + fields[i][1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"attach\"; filename=\"" + (attachment == null ? "" : "photo.bin")
			+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		if (attachment != null) {
			body.write(attachment);
		}
		// The closing boundary ends the body; the CR LF before it belongs to the delimiter, not to
		// the last part.
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return ServerFixture.post("/thread.cgi", "multipart/form-data; boundary=XyZ", body.toByteArray());
	}

	@Test
	public void postWithAttachmentAndAutoSuffix() throws Exception {
		String file = ServerFixture.fileName("thread", "posted");
		ServerFixture.dataFile(ServerFixture.DATA, file);
		// With suffix AUTO the stored suffix comes out as png, as the expected record below shows.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1};

		Response response = multipart(new String[][] {{"command", "post"}, {"file", file}, {"name", "hanako"},
			{"mail", ""}, {"suffix", "AUTO"}, {"message", "line1\r\n<b>line2</b>"}}, png);
		// CR LF in the message becomes <br> and markup is escaped. The empty mail field adds no
		// field to the record, and the attachment is stored as Base64.
		String body = "name:hanako<>body:line1<br>&lt;b&gt;line2&lt;/b&gt;<>suffix:png<>attach:" + Base64.getEncoder().encodeToString(png);
		String[] records = ServerFixture.lines(ServerFixture.DATA, file);
		assertEquals(1, records.length);
		String record = ServerFixture.record(Long.parseLong(records[0].split("<>")[0]), body);
		assertEquals(record, records[0]);
		assertEquals(302, response.status);
		// The redirect anchors on the new record: #r plus the first eight characters of its id.
		assertEquals("/thread.cgi/posted#r" + record.split("<>")[1].substring(0, 8), response.header("Location"));
	}

	@Test
	public void emptyMessageGivesTheErrorPage() throws Exception {
		String file = ServerFixture.fileName("thread", "silent");
		ServerFixture.dataFile(ServerFixture.DATA, file);
		Response response = multipart(new String[][] {{"command", "post"}, {"file", file}, {"name", ""},
			{"mail", ""}, {"suffix", "AUTO"}, {"message", ""}}, null);
		assertEquals(500, response.status);
		assertTrue(response.text().contains("メッセージが入力されていません。"));
		// The refused post writes no record.
		assertEquals(0, ServerFixture.lines(ServerFixture.DATA, file).length);
	}
}
