/*
 * Checks the search by file name. A thread page's title links to a search for its own name. A
 * search by path or by the keyword parameter lists matching files as links. A search with no hits
 * still shows the form above an empty list. Matching is on part of the name: searched finds
 * searched1 but not diary.
 */
package net.sourceforge.welvevik.server.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;
import net.sourceforge.welvevik.ServerFixture.Response;

/**
 * 検索: ページの題名のリンクとフォームのキーワード
 */
public class SearchCGITest {

	@BeforeClass
	public static void start() {
		ServerFixture.start();
	}

	@Test
	public void findsFilesWhoseNamesHoldTheKeyword() throws Exception {
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("thread", "searched1"));
		ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("note", "diary"));

		String title = ServerFixture.get("/thread.cgi/searched1").text();
		assertTrue(title.contains("<a href=\"/gateway.cgi/search/searched1\""));
		// The keyword is the part of the path after /search/, and searched is only a prefix of
		// searched1.
		Response byPath = ServerFixture.get("/gateway.cgi/search/searched");
		assertEquals(200, byPath.status);
		assertTrue(byPath.text().contains("<li><a href=\"/thread.cgi/searched1\">searched1</a></li>"));
		assertFalse(byPath.text().contains("diary"));

		Response byForm = ServerFixture.get("/gateway.cgi/search?keyword=searched1");
		assertTrue(byForm.text().contains("<li><a href=\"/thread.cgi/searched1\">searched1</a></li>"));

		Response missing = ServerFixture.get("/gateway.cgi/search/nothing-like-it");
		assertTrue(missing.text().contains("<form method=\"get\" action=\"/gateway.cgi/search\">"));
		// With no match, the list is an empty ul element.
		assertTrue(missing.text().contains("<ul>\n</ul>"));
	}
}
