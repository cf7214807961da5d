package net.sourceforge.welvevik.server.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		String record = ServerFixture.record(1234, "body:file<>suffix:png<>attach:" + Base64.getEncoder().encodeToString(bytes));
		String id = record.split("<>")[1];
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("thread", "download"), record);

		Response response = ServerFixture.get("/thread.cgi/download/" + id + "/1234.png");
		assertEquals("HTTP/1.0 200 OK", response.statusLine);
		assertEquals("image/png", response.header("Content-Type"));
		assertEquals("attachment; filename=\"1234.png\"", response.header("Content-disposition"));
		assertArrayEquals(bytes, response.body);
	}
}
