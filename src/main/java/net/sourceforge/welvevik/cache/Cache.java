package net.sourceforge.welvevik.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.io.MultipleLineReader;
import net.sourceforge.welvevik.io.MultipleLineWriter;

/**
 * キャッシュ・ファイルの1つを表すクラス
 */
public class Cache {
    /**
     * Mode values accepted by searchRecord(long, int). Any other int makes that method throw
     * IllegalArgumentException.
     */
    public static final int MODE_SEARCH_BEFORE = 0;
    public static final int MODE_SEARCH_AFTER = 1;

    private Cache() {
    }

    /**
     * Set once in the public constructor. Every read and write in this class goes through this
     * file; there is no in-memory copy.
     */
    private File file = null;	/* キャッシュ・ファイルの参照 */

    /* Comparator */
    private Comparator searchRecordComparator = null;
    /**
     * Orders records by timestamp, then by the hex hash as a string. Lookups by ts and hash,
     * getRecords, sortRecord and deleteRecord all use this ordering.
     */
    private Comparator containsRecordComparator = null;

    /**
     * Cacheクラスのコンストラクタ
     * 空のファイルを対象とした場合、searchRecord(long)では常にnullが返される
     *
     * @param file キャッシュ・ファイルの参照
     * @throws FileNotFoundException
     */
    public Cache(File file) throws FileNotFoundException, NullPointerException {
        // The existence check runs first, so the file must be present on disk when the Cache is
        // built.
        if (file.exists() == false) {
            throw new FileNotFoundException("オブジェクトの表すファイルが見つかりません。");
        } else if (file == null) {
            throw new NullPointerException("オブジェクトへの参照がnullでした。");
        }
        // Both comparators are created per instance. They are inner classes, so they hold a
        // reference to this Cache.
        this.file = file;
        searchRecordComparator = new SearchRecordComparator();
        containsRecordComparator = new ContainsRecordComparator();
    }

    /**
     * 時刻引数の問い合わせに対応するレコードの配列もしくはnullを返す
     * 以下の5種類の照合が可能
     * (1) ^(\d+)
     * (2) ^-(\d+)
     * (3) ^(\d+)-
     * (4) ^(\d+)-(\d+)
     * (5) ^(\d+)/([0-9a-f]+)
     *
     * @param key 時刻文字列
     * @return 検索後のレコード文字列(マッチしない場合はnull)
     * @throws NumberFormatException
     * @throws IOException
     */
    public String[] searchRecord(String key) throws NumberFormatException, IOException, IllegalArgumentException {
        // String.matches must match the whole key, so "12-" does not match this first branch and
        // falls through to the later ones. The branch order is still significant: "12-34" is
        // tested against the two one-sided patterns before the range pattern.
        if (key.matches("^(\\d+)")) {
            /* タイムスタンプが一致するレコードを返す */
            String record = searchRecord(Long.parseLong(key));
            if (record == null) {
                return null;
            }
            String[] srec = new String[1];
            srec[0] = record;
            return srec;

        } else if (key.matches("^-(\\d+)")) {
            /* 時刻i以前のレコードを返す */
            return searchRecord(Long.parseLong(key.split("-")[1]), MODE_SEARCH_BEFORE);

        } else if (key.matches("^(\\d+)-")) {
            /* 時刻i以降のレコードを返す */
            return searchRecord(Long.parseLong(key.split("-")[0]), MODE_SEARCH_AFTER);

        } else if (key.matches("^(\\d+)-(\\d+)")) {
            /* i以降j以前にあるレコードを返す */
            String[] keys = key.split("-");
            // A reversed range such as "50-10" is accepted here; the two-argument overload swaps
            // the bounds.
            return searchRecord(Long.parseLong(keys[0]), Long.parseLong(keys[1]));

        } else if (key.matches("^(\\d+)/([0-9a-f]+)")) {
            /* タイムスタンプとハッシュの組を指定したレコードを 返す */
            String[] keys = key.split("/");
            // The split leaves the hex hash text unchanged, and it is compared as a string against
            // the stored hash.
            String record = searchRecord(Long.parseLong(keys[0]), keys[1]);
            if (record == null) {
                return null;
            }

            String[] srec = new String[1];
            srec[0] = record;
            return srec;
        }
        /* 時刻引数の指定が不正 */
        throw new IllegalArgumentException("時刻引数の指定が不正です。");
    }

    /**
     * 時刻tsとタイムスタンプが一致するレコード文字列を返す
     * ただし、この操作で返されるのはあくまでもレコード文字列であり、
     * キャッシュ・ファイルが有する実際の文字列ではないことに注意
     * たとえば、HTTPで送信した場合は改行文字が付加された
     * ものがレスポンスボディとして送信される
     *
     * @param ts 時刻ts
     * @return タイムスタンプがtsと一致するレコードの文字列 (見つからない場合は、nullを返す)
     */
    public String searchRecord(long ts) throws IOException, NumberFormatException {
        String record = null;
        // Long.toString gives no leading zeros, so "007" in a request and "7" in a record compare
        // as the same timestamp.
        String ts_str = Long.toString(ts);

        /* MultipleLineReaderで全レコード文字列の配列を取得 */
        String[] records = MultipleLineReader.read(file);

        /* Arrays#sort(Object[])でソート */
        Arrays.sort(records, searchRecordComparator);

        /* Arrays#binarySearchでtsと一致するレコードを探す */
        int itemp = Arrays.binarySearch(records, ts_str, searchRecordComparator);
        // A negative binarySearch result means no record has this timestamp. An empty file also
        // ends here, because the search of an empty array returns -1.
        if (itemp < 0) {
            return null;
        }
        // With duplicate timestamps, binarySearch may return any one of the equal records, so
        // which of them comes back is not fixed.
        String temp = records[itemp];
        // The SearchRecordComparator already guarantees the timestamp is equal; this text check
        // also requires the record's first field to be written exactly like Long.toString(ts).
        if (ts_str.equals(temp.split("<>")[0])) {
            record = temp;
        }
        return record;
    }

    /**
     * モードに応じて時刻ts以前または以降のレコード文字列を返す
     * @param ts 基準となる時刻
     * @param mode MODE_SEARCH_BEFOREまたはMODE_SEARCH_AFTER
     * @return 該当するレコード文字列の配列 (レコードが1件もない場合はnull)
     * @throws IOException
     * @throws NumberFormatException
     */
    public String[] searchRecord(long ts, int mode) throws IOException, NumberFormatException, IllegalArgumentException {
        // Formatted once so it can be both the binarySearch key and the text compared against each
        // record's first field.
        String from_str = Long.toString(ts);
        String[] records = null;

        if (mode != MODE_SEARCH_AFTER && mode != MODE_SEARCH_BEFORE) {
        	throw new IllegalArgumentException("モードの指定が不正です。");
        }

        /* MultipleLineReaderで全レコード文字列の配列を取得 */
        records = MultipleLineReader.read(file);
        // Without this return, checkBorderCondition and records[j] would index an empty array.
        if (records.length == 0) {
            return null;
        }

        /* Arrays#sort(Object[])でソート */
        Arrays.sort(records, searchRecordComparator);

        /* Arrays#binarySearchで基準となる位置をインデクスとして取得 */
        int itemp = Arrays.binarySearch(records, from_str, searchRecordComparator);
        // binarySearch returns the index when found, or -(insertion point)-1 when not.
        assert (itemp >= 0) || (itemp < 0);
        int i=-1,j=-1;
        // i and j start at the same border index; each mode then moves one end of the range.
        i = j = checkBorderCondition(itemp, records);
        assert (i >= 0) && (i < records.length);
        assert (j >= 0) && (j < records.length);

        // AFTER mode: when the border record has exactly this timestamp, the range starts just
        // past it, so only newer records are returned. If that record is the last one, i is past
        // the end and an empty array is returned.
        if (mode == MODE_SEARCH_AFTER) {
            /* MODE_SEARCH_AFTERの場合は最新のレコードまで拾う */
            if (from_str.equals(records[j].split("<>")[0])) {
                /* タイムスタンプが完全に一致するとき */
                i = j+1;
            } else if (from_str.equals("0")) {
                /* 時刻0のときは最古のレコードから拾う */
                i = 0;
            }
            /* 同じタイムスタンプのレコードと、基準の時刻が最新より新しいときの境界のレコードを飛ばす */
            while (i < records.length && searchRecordComparator.compare(records[i], from_str) <= 0) {
                i++;
            }
            /* j=(レコード数 - 1) */
            j = records.length -1;
        } else {
            /* MODE_SEARCH_BEFOREの場合は最古のレコードまで拾う */
            while (j >= 0 && searchRecordComparator.compare(records[j], from_str) >= 0) {
                // BEFORE mode drops the border records whose timestamp is not older than ts, so
                // every record with that timestamp is left out, the newest record stays when ts is
                // newer than all, and no record is returned when ts is older than all.
                j--;
            }
            /* i=0 */
            i=0;
        }
        /* i~jの範囲で切り出して返す */
        Vector vector = new Vector();
        // The range is inclusive at both ends. If i > j, an empty array is returned rather than
        // null.
        for (int v=i; v<=j; v++) {
            vector.add(records[v]);
        }
        return toArray(vector);
    }

    /**
     * 時刻fromから時刻toまでの範囲にあるレコード文字列を返す
     * @param from 古い方の時刻
     * @param to 新しい方の時刻
     * @return 該当するレコード文字列の配列 (レコードが1件もない場合はnull)
     * @throws IOException
     * @throws NumberFormatException
     */
    public String[] searchRecord(long from, long to) throws IOException, NumberFormatException {
        // The first value of from is kept so the swap below can restore it after from is overwritten.
        long from_tmp = from;
        String from_str = null;
        String to_str = null;
        String[] records = null;

        // Example: (50, 10) becomes (10, 50), so the order of the arguments does not matter.
        if (from > to) {
            /* 時刻到達順が逆転しているときは修正する */
            from = to;
            to = from_tmp;
        }
        from_str = Long.toString(from);
        to_str = Long.toString(to);

        /* MultipleLineReaderで全レコード文字列の配列を取得 */
        records = MultipleLineReader.read(file);
        // Returns null on an empty file, before any border index is used.
        if (records.length == 0) {
            return null;
        }

        /* Arrays#sort(Object[])でソート */
        Arrays.sort(records, searchRecordComparator);

        /* Arrays#binarySearchでi文字目とj文字目の位置をインデクスとして取得 */
        int i=-1,j=-1;

        // The two ends are searched separately. Each result is pulled back into 0..length-1 by
        // checkBorderCondition.
        int itemp = Arrays.binarySearch(records, from_str, searchRecordComparator);
        assert (itemp < 0) || (itemp < records.length);
        i = checkBorderCondition(itemp, records);

        itemp = Arrays.binarySearch(records, to_str, searchRecordComparator);
        assert (itemp < 0) || (itemp < records.length);
        j = checkBorderCondition(itemp, records);

        assert (i >= 0) && (i < records.length);
        assert (j >= 0) && (j < records.length);

        // An exact match on the lower bound moves i one forward, unless it is already the last
        // record.
        if (from_str.equals(records[i].split("<>")[0]) && i+1 != records.length) {
            /* 境界線付近のレコードのタイムスタンプが完全に一致しているとき */
            i++;
        }
        /* 同じタイムスタンプのレコードと、fromが最新より新しいときの境界のレコードを飛ばす */
        while (i < records.length && searchRecordComparator.compare(records[i], from_str) <= 0) {
            i++;
        }
        // The upper end moves back past every record whose timestamp is not older than "to".
        while (j >= 0 && searchRecordComparator.compare(records[j], to_str) >= 0) {
            /* 境界線付近の解決 */
            j--;
        }

        assert (i >= 0) && (i <= records.length);
        assert (j >= -1) && (j < records.length);

        /* i~jの範囲で切り出して返す */
        Vector vector = new Vector();
        // Inclusive copy. An inverted i > j gives an empty array.
        for (int v=i; v<=j; v++) {
            vector.add(records[v]);
        }
        return toArray(vector);
    }

    /**
     * binarySearchの結果itempが負の場合は挿入位置に変換し、配列の範囲に収める
     */
    private int checkBorderCondition(int itemp, String[] records) {
        // Example: binarySearch gives -3 when the insertion point is 2, which becomes 2, the first
        // record newer than the key. Only a result equal to length is capped to length-1.
        // Non-negative results pass through unchanged.
        int i = itemp;
        if (i < 0) {
            i = -(i + 1);
            // Guards against an index one past the end when the key is greater than every record.
            if (i == records.length) {
                if (i-1 >= 0) {
                    i = records.length-1;
                }
            }
        }
        return i;
    }

    /**
     * 時刻tsとハッシュ値hashの組にマッチするレコード文字列を返す
     * すべて一致する場合のみレコード文字列を返す
     * @param ts
     * @param hash
     * @return 対応するレコードがあった場合はそのレコード文字列を返す。なければnullを返す。
     */
    public String searchRecord(long ts, String hash) throws IOException, NumberFormatException {
        /* タイムスタンプとハッシュ値の組のレコードの検索 */
        String record = null;
        // The key "ts<>hash" matches the prefix pattern that ContainsRecordComparator parses, so
        // it can be compared against full records.
        String ts_str = Long.toString(ts);

        /* MultipleLineReaderで全レコード文字列の配列を取得 */
        String[] records = MultipleLineReader.read(file);

        /* Arrays#sort(Object[])でソート */
        Arrays.sort(records, containsRecordComparator);

        /* Arrays#binarySearchで ts<>hash の位置を取得 */
        int itemp = Arrays.binarySearch(records, ts_str+"<>"+hash, containsRecordComparator);
        // A negative result also covers an empty file.
        if (itemp < 0) {
            return null;
        }
        String temp = records[itemp];
        String[] sp_records = temp.split("<>");
        // Both fields are re-checked as text, because the comparator compares the timestamp as a
        // number.
        if (ts_str.equals(sp_records[0]) && hash.equals(sp_records[1])) {
            /* タイムスタンプとハッシュ値が両方一致したときのみ */
            record = temp;
        }
        return record;
    }

    /**
     * 時刻tsと署名sigの組を含むレコードが存在すればtrueを、
     * しなければfalseを返す。
     * @param ts タイムスタンプ
     * @param sig 署名
     * @return 既存のレコードに時刻tsと署名sigの組が見つかればtrue、見つからなければfalse
     */
    public boolean containsRecord(long ts, String sig) throws IOException, NumberFormatException {
        boolean contains = false;
        /* キャッシュから時刻tsと署名sigの組を探す */
        String[] records = MultipleLineReader.read(file);
        // An empty file is reported as absent without sorting.
        if (records.length == 0) {
            return false;
        }

        /* Arrays#sort(Object[])でソート */
        Arrays.sort(records, containsRecordComparator);
        String ts_str = Long.toString(ts);
        // The body after the hash is ignored by the comparator, so a match depends only on ts and
        // sig.
        int index = Arrays.binarySearch(records, ts_str+"<>"+sig, containsRecordComparator);
        if (index >= 0) {
            String[] items = records[index].split("<>");
            if (ts_str.equals(items[0]) && sig.equals(items[1])) {
                contains = true;
            }
        }

        return contains;
    }

    /**
     * キャッシュ内のすべてのレコード文字列を、昇順に並べたときの各レコード文字列の配列を返す
     * (キャッシュ・ファイルの各行をレコードとみなしてこれを昇順に並べたときの各レコードの配列を返す)
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public String[] getRecords() throws FileNotFoundException, IOException {
        // Sorted by timestamp, then by hash. This is the order sortRecord writes back to the file.
        String[] records = MultipleLineReader.read(file);
        /* 2つのタイムスタンプが等しい場合はハッシュ値で比較する */
        Arrays.sort(records, containsRecordComparator);
        return records;
    }

    /**
     * キャッシュ内のすべてのレコード文字列の件数を返す
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public int getRecordCount() throws FileNotFoundException, IOException {
        String[] records = MultipleLineReader.read(file);
        int count = 0;
        // The guard is for a null array from MultipleLineReader; an empty file yields 0.
        if (records != null) {
            count = records.length;
        }
        return count;
    }

    /**
     * 最新のレコードを返す
     * @return レコードが存在すればその最新のレコード文字列を、存在しなければnullを返す
     */
    public String getLastRecord() throws FileNotFoundException, IOException {
        // records is already sorted by ts and hash. Re-sorting by timestamp alone keeps that
        // order, because Arrays.sort on objects is stable.
        String[] records = getRecords();
        String record = null;
        // The index is taken before sorting; sorting does not change the length. An empty file
        // gives -1, which leads to a null return.
        int i = records.length-1;
        Arrays.sort(records, searchRecordComparator);
        if (i >= 0) {
            record = records[i];
        }
        return record;
    }

    /**
     * 引数で指定したレコード文字列をキャッシュに追加する
     * 呼び出し元にてレコード文字列のフォーマットに関しては関知しないものとする
     *
     * @param record レコード文字列
     */
    public void append(String record) throws FileNotFoundException, IOException {
        // The record is appended as given, with no format check and no duplicate check. Callers
        // must check containsRecord first.
        MultipleLineWriter.append(record, file);
    }

    /**
     * 時刻tsと署名sigに対応するレコードの本文を削除する
     * @param ts 削除対象となるレコードのタイムスタンプ
     * @param sig 削除対象となるレコードの署名
     */
    public void deleteRecord(long ts, String sig) throws FileNotFoundException, IOException, NumberFormatException {
        // getRecords already sorted with the same comparator, so this second sort leaves the order
        // unchanged.
        String[] records = getRecords();
        Arrays.sort(records, containsRecordComparator);
       	// The long ts is formatted by string concatenation, which gives the same text as
       	// Long.toString.
       	int index = Arrays.binarySearch(records, ts+"<>"+sig, containsRecordComparator);
        if (index >= 0) {
        	// group(1) keeps "ts<>hash" and drops everything after the hash, so the record remains
        	// but loses its body.
        	Matcher matcher = Pattern.compile("^(\\d+<>[0-9a-f]+)(.*)").matcher(records[index]);
        	boolean matched = matcher.matches();
        	assert matched;
        	records[index] = matcher.group(1);
        }
        /* 対象レコードの本文を取り除いたレコードで上書きする */
        MultipleLineWriter.write(records, file);
    }

    /**
     * 引数の表すキャッシュ・ファイルと本オブジェクトが対応づけているキャッシュ・ファイルが
     * 同一のものであるかどうかを判定する
     * @param obj
     * @return 同じキャッシュ・ファイルを表す場合はtrue、そうでなければfalse
     */
    public boolean equals(Object obj) {
        boolean equals = false;
        Cache ref = null;
        try {
            // A null obj casts successfully to null, and the ref != null check below then yields
            // false.
            ref = (Cache)obj;
        } catch (ClassCastException cce) {
            equals = false;
        }
        if (ref != null) {
            File reffile = ref.getFile();
            // File.equals compares abstract path names, not file contents.
            equals = file.equals(reffile);	/* java.io.Fileの一致条件を使う */
        }
        return equals;
    }

    /**
     * 現在参照しているキャッシュ・ファイルのFileオブジェクトを返す
     *
     * @return キャッシュ・ファイルを参照するFileオブジェクト
     */
    public File getFile() {
        return file;
    }

    /**
     * キャッシュ・ファイルのレコードをソートして同じファイルに書き出す
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void sortRecord() throws FileNotFoundException, IOException {
        String[] records = getRecords();
        Arrays.sort(records, containsRecordComparator);
        // The file is rewritten in ts-then-hash order. Appended records are not kept in order
        // until this runs.
        MultipleLineWriter.write(records, file);
    }

    /**
     * VectorのインスタンスをString[]に変換して返す
     * @param vector
     * @return
     */
    private String[] toArray(Vector vector) {
        Enumeration en = vector.elements();
        String[] records = new String[vector.size()];
        int i = 0;
        while (en.hasMoreElements()) {
            records[i++] = (String) en.nextElement();
        }
        return records;
    }

    /**
     * タイムスタンプのみで比較するComparatorインターフェイス<br>
     * 問い合わせ引数<br>
     * 1. ^(\d+)
     * 2. ^-(\d+)
     * 3. ^(\d+)-
     * 4. ^(\d+)-(\d+)<br>
     */
    private class SearchRecordComparator implements Comparator {
        /**
         * Every argument must start with digits. Otherwise group(1) throws IllegalStateException,
         * since the result of find() is not checked.
         */
        public int compare(Object a1, Object a2) throws NumberFormatException {
            int result = 0;
            String record1 = (String)a1;
            String record2 = (String)a2;
            
            /* 正規表現 */
            Pattern pattern = Pattern.compile("^(\\d+)");
            Matcher matcher1 = pattern.matcher(record1);
            Matcher matcher2 = pattern.matcher(record2);
            // Both the search key (digits only) and full records pass through this comparator, so
            // only the leading timestamp is read.
            matcher1.find();
            matcher2.find();
            String g1str = matcher1.group(1);
            String g2str = matcher2.group(1);
            
            /* 型変換 */
            long ts1 = Long.parseLong(g1str);
            long ts2 = Long.parseLong(g2str);

            if (ts1 < ts2) {
                result = -1;
            } else if (ts1 == ts2) {
                result = 0;
            } else {
                result = 1;
            }
            return result;
        }
    }

    /**
     * 時刻tsと署名sigの両方が一致することを条件とする場合のComparatorインターフェイス<br>
     * 問い合わせ引数<br>
     * 1. ^(\d+)\/([0-9a-f]+)<br>
     */
    private class ContainsRecordComparator implements Comparator {
        /**
         * Both strings must begin with "digits<>hex". A digits-only key does not match this
         * pattern.
         */
        public int compare(Object a1, Object a2) throws NumberFormatException {
            int result = 0;
            String record1 = (String)a1;
            String record2 = (String)a2;

            /* 正規表現 */
            Pattern p = Pattern.compile("^(\\d+)\\<\\>([0-9a-f]+)");
            Matcher matcher1 = p.matcher(record1);
            Matcher matcher2 = p.matcher(record2);
            matcher1.find();
            matcher2.find();
            String g1ts_str = matcher1.group(1);
            String g2ts_str = matcher2.group(1);
            String g1dg_str = matcher1.group(2);
            String g2dg_str = matcher2.group(2);

            /* 型変換 */
            long ts1 = Long.parseLong(g1ts_str);
            long ts2 = Long.parseLong(g2ts_str);

            if (ts1 < ts2) {
                result = -1;
            } else if (ts1 == ts2) {
                /* タイムスタンプが一致したらハッシュ値の比較を行う */
                result = g1dg_str.compareTo(g2dg_str);
            } else {
                result = 1;
            }
            return result;
        }
    }
}
