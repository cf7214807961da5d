/*
 * Tests Cache time keys against four records at times 10, 20, 30 and 40, written in the order 30,
 * 10, 40, 20. The @Before method rebuilds the file for each test because deleteRecord rewrites it.
 * The expected arrays fix the rules: results come back in time order, and both range bounds are
 * exclusive, so "-30" and "30-" leave out the record at 30. Reversed bounds are accepted. A single
 * time that misses gives null, but an empty range gives an empty array.
 */
package net.sourceforge.welvevik.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sourceforge.welvevik.ServerFixture;

/**
 * Cache の時刻引数の5つの形とその境界、containsRecord、deleteRecord
 */
public class CacheTest {

	private String r10, r20, r30, r40;
	private Cache cache;

	@BeforeClass
	public static void start() {
		// Loading ServerFixture puts the test configuration in place before Cache runs.
		ServerFixture.start();
	}

	@Before
	public void records() throws Exception {
		r10 = ServerFixture.record(10, "body:a");
		r20 = ServerFixture.record(20, "body:b");
		r30 = ServerFixture.record(30, "body:c");
		r40 = ServerFixture.record(40, "body:d");
		// ファイルの中の順は時刻順でなくてもよい
		File file = ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("thread", "cache"), r30, r10, r40, r20);
		cache = new Cache(file);
	}

	@Test
	public void oneTime() throws Exception {
		// An exact time returns only its record; no record at 25 gives null, not an empty array.
		assertArrayEquals(new String[] {r20}, cache.searchRecord("20"));
		assertNull(cache.searchRecord("25"));
	}

	@Test
	public void beforeATime() throws Exception {
		assertArrayEquals(new String[] {r10, r20}, cache.searchRecord("-25"));
		assertArrayEquals(new String[] {r10, r20}, cache.searchRecord("-30"));
		assertArrayEquals(new String[] {r10, r20, r30, r40}, cache.searchRecord("-99"));
		// A bound below every record gives an empty array instead of null.
		assertArrayEquals(new String[0], cache.searchRecord("-5"));
	}

	@Test
	public void afterATime() throws Exception {
		assertArrayEquals(new String[] {r10, r20, r30, r40}, cache.searchRecord("0-"));
		assertArrayEquals(new String[] {r30, r40}, cache.searchRecord("25-"));
		assertArrayEquals(new String[] {r40}, cache.searchRecord("30-"));
		assertArrayEquals(new String[0], cache.searchRecord("40-"));
		assertArrayEquals(new String[0], cache.searchRecord("99-"));
	}

	@Test
	public void betweenTwoTimes() throws Exception {
		assertArrayEquals(new String[] {r20, r30}, cache.searchRecord("15-35"));
		// With the bounds swapped the result is the same as for "15-35".
		assertArrayEquals(new String[] {r20, r30}, cache.searchRecord("35-15"));
		assertArrayEquals(new String[] {r20, r30, r40}, cache.searchRecord("15-99"));
	}

	@Test
	public void recordsOfTheSameTimeAreAllLeftOutAtTheBorder() throws Exception {
		// Three records share time 20, which is where the border tests cut.
		String a = ServerFixture.record(20, "body:x"), b = ServerFixture.record(20, "body:y"), c = ServerFixture.record(20, "body:z");
		cache = new Cache(ServerFixture.dataFile(ServerFixture.DATA, ServerFixture.fileName("thread", "same"), r10, a, b, c, r30));
		// All three records at time 20 are left out together at an exclusive bound, not just some
		// of them.
		assertArrayEquals(new String[] {r30}, cache.searchRecord("20-"));
		assertArrayEquals(new String[] {r10}, cache.searchRecord("-20"));
		assertArrayEquals(new String[] {r30}, cache.searchRecord("20-40"));
	}

	@Test
	public void timeAndId() throws Exception {
		// The id is the second "<>" field, the body's MD5 in hex.
		String id = r30.split("<>")[1];
		assertArrayEquals(new String[] {r30}, cache.searchRecord("30/" + id));
		// The id matches but the time does not, so the lookup gives null.
		assertNull(cache.searchRecord("20/" + id));
	}

	@Test
	public void aKeyOfNoFormIsRefused() throws Exception {
		try {
			cache.searchRecord("abc");
			fail();
		} catch (IllegalArgumentException e) {
			// 期待どおり
		}
	}

	@Test
	public void containsRecordWantsTimeAndIdTogether() throws Exception {
		String id = r30.split("<>")[1];
		assertTrue(cache.containsRecord(30, id));
		assertFalse(cache.containsRecord(20, id));
		assertFalse(cache.containsRecord(30, r20.split("<>")[1]));
	}

	@Test
	public void deleteRecordKeepsTimeAndIdOnly() throws Exception {
		String id = r20.split("<>")[1];
		cache.deleteRecord(20, id);
		// The deleted record stays in place as "time<>id" with its body dropped, keeping its
		// time-ordered position.
		assertArrayEquals(new String[] {r10, "20<>" + id, r30, r40}, cache.getRecords());
	}
}
