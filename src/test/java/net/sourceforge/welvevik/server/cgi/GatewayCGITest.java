/*
 * Exercises the gateway pages that create a file, list the held files and show recent changes. It
 * checks their HTML and, for create, the data that gets written. The menu file name is held in
 * MENU, and each other test builds distinct data files through the fixture, because all tests
 * share one data directory.
 */
package net.sourceforge.welvevik.server.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.ServerFixture.Response;

/**
 * 新規作成ページ、一覧、更新履歴
 */
public class GatewayCGITest {

	/**
	 * Data file name that the create page's form posts to, as the first test asserts. A create on
	 * it redirects to /list.cgi/menu.
	 */
	private static final String MENU = "list_6D656E75";

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	@Test
	public void createPageFormWorksOnAFreshNode() throws Exception {
		// Deleting the menu file first makes the page render on a node that holds no menu yet.
		new File(ServerFixture.DATA, MENU + ".dat").delete();
		String page = ServerFixture.get("/gateway.cgi/create").text();
		assertTrue(page.contains("<form method=\"get\" action=\"/list.cgi\">"));
		assertTrue(page.contains("<input type=\"hidden\" name=\"file\" value=\"" + MENU + "\" />"));

		// The create form submits by GET, so the command is sent as a query string carrying the
		// form's hidden file value.
		Response created = ServerFixture.get("/list.cgi?command=create&file=" + MENU + "&submit=x&type=thread&name=fromcreate");
		assertEquals(302, created.status);
		assertEquals("/list.cgi/menu", created.header("Location"));
		String[] menu = ServerFixture.lines(ServerFixture.DATA, MENU);
		// The new record is appended as the menu's last line, with the type field before the link
		// field, and the created thread's data file must exist.
		assertTrue(menu[menu.length - 1].endsWith("<>type:thread<>link:fromcreate"));
		assertTrue(new File(ServerFixture.DATA, ServerFixture.fileName("thread", "fromcreate") + ".dat").exists());
	}

	@Test
	public void indexListsFilesWithRecordsAndLeadsToFileDelete() throws Exception {
		String held = ServerFixture.fileName("thread", "indexed");
		ServerFixture.dataFile(ServerFixture.DATA, held, ServerFixture.record(100, "body:a"), ServerFixture.record(200, "body:b"));
		// A file with no records and a file with a .bak suffix must both be left out of the index.
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("note", "blank"));
		Files.write(new File(ServerFixture.DATA, ServerFixture.fileName("thread", "copy") + ".bak").toPath(), (ServerFixture.record(100, "body:a") + "\n").getBytes());

		String page = ServerFixture.get("/gateway.cgi/index").text();
		assertTrue(page.contains("<input type=\"hidden\" name=\"command\" value=\"comfirm-file-delete\" />"));
		assertTrue(page.contains("<li><input type=\"radio\" name=\"file\" value=\"" + held
			+ "\" tabindex=\"1\" accesskey=\"s\" /><a href=\"/thread.cgi/indexed\">indexed</a>(2/0MB) </li>"));
		assertFalse(page.contains(">blank</a>"));
		assertFalse(page.contains(">copy</a>"));
	}

	@Test
	public void historyShowsTheNewestFileFirstWithItsDate() throws Exception {
		// Stamps are in seconds. The second file is 600 seconds newer, so it must be listed first.
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("list", "older"), ServerFixture.record(1000000000, "type:thread<>link:x"));
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("list", "newer"), ServerFixture.record(1000000600, "type:thread<>link:y"));

		String page = ServerFixture.get("/gateway.cgi/history").text();
		// The expected date is built from the stamp in milliseconds, using the default time zone
		// of the test's JVM.
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1000000600000L));
		assertTrue(page.contains(date + " <a href=\"/list.cgi/newer\">newer</a>(1/0MB) </li>"));
		assertTrue(page.indexOf(">newer</a>") < page.indexOf(">older</a>"));
	}
}
