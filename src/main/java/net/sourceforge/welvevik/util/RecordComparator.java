/*
 * Orders records held as Hashtables by their "time" value parsed as a long, and then by their "id"
 * string. A missing or non-numeric time throws.
 */
package net.sourceforge.welvevik.util;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * Hashtableで表したレコードを、"time"の数値、次に"id"の文字列の昇順に並べるComparatorです。
 */
public class RecordComparator implements Comparator {

	/**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) throws NumberFormatException {
		Hashtable h1 = (Hashtable) o1;
		Hashtable h2 = (Hashtable) o2;
		long time1 = Long.parseLong((String) h1.get("time"));
		long time2 = Long.parseLong((String) h2.get("time"));
		if (time1 != time2) {
			// Returning -1 or 1 instead of subtracting avoids an int overflow when times are far
			// apart.
			return time1 < time2 ? -1 : 1;
		}
		return ((String) h1.get("id")).compareTo((String) h2.get("id"));
	}
}
