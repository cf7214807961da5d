package net.sourceforge.welvevik.server.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.ServerFixture.Response;

/**
 * ドキュメントルートの静的ファイルの配信
 */
public class ContentCGITest {

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	@Test
	public void staticFilesWithTheirMediaTypes() throws Exception {
		Response css = ServerFixture.get("/default.css");
		assertEquals("HTTP/1.0 200 OK", css.statusLine);
		// Static files get a bare media type, with no charset.
		assertEquals("text/css", css.header("Content-Type"));
		// The www path is relative, so these tests must run with the project root as the working
		// directory.
		assertArrayEquals(Files.readAllBytes(new File("www/default.css").toPath()), css.body);

		Response motd = ServerFixture.get("/motd.txt");
		assertEquals("HTTP/1.0 200 OK", motd.statusLine);
		assertEquals("text/plain", motd.header("Content-Type"));
		assertArrayEquals(Files.readAllBytes(new File("www/motd.txt").toPath()), motd.body);
	}
}
