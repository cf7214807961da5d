/*
 * Manages the record files in the configured data directory. The getCaches and enumeration methods
 * list the files that pass a DataFilenameFilter, which is optionally built from a regex, and wrap
 * each one in a Cache. synchronize merges incoming "timestamp<>hash<>body" lines into one cache.
 * It appends only those lines whose timestamp and hash pair is not already present, and can also
 * require that the hash equal the MD5 of the body. difference returns the incoming lines the cache
 * lacks, in input order.
 */
package net.sourceforge.welvevik.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.io.DataFilenameFilter;
import net.sourceforge.welvevik.util.Config;

/**
 * キャッシュ・ファイルを管理するクラス
 */
public class CacheManager {
    /**
     * Taken from the Config singleton when the manager is created; the directory, the MD5 switch
     * and the encoding are all read from it at each call.
     */
    private Config config = Config.getInstance();

    /**
     * lines[]をcacheファイルにマージする
     * @param cache
     * @param lines
     * @throws FileNotFoundException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public void synchronize(Cache cache, String[] lines) throws FileNotFoundException, NoSuchAlgorithmException, UnsupportedEncodingException {
        /* 行を読み込み、レコードに分解する */
        for (int i=0; i<lines.length; i++) {
            String line = lines[i];
            // A limit of 3 splits only at the first two separators, so a body containing "<>"
            // stays whole: "100<>ab<>x<>y" gives "100", "ab" and "x<>y".
            String[] items = line.split("<>", 3);
            // A line with fewer than three fields is skipped silently.
            if (items.length < 3) {
                continue;
            }
            String itemT = items[0];
            String itemD = items[1];
            String itemB = items[2];
            long ts = 0;
            try {
                // A timestamp that is not numeric or that overflows a long skips the line.
                ts = Long.parseLong(itemT);
            } catch (NumberFormatException nfe) {
                continue;
            }
            try {
                /* ハッシュ値と本文のMD5が一致しなければ追加しない */
                if (!cache.containsRecord(ts, itemD)) {
                    if (config.isCheckMD5()) {
                        // getMD5 yields lowercase hex, so with the check on, a hash written in
                        // uppercase never matches and its line is dropped.
                        if (getMD5(itemB).equals(itemD)) {
                            cache.append(line);
                        }
                    } else {
                        // With the check off, the line is appended exactly as received.
                        cache.append(line);
                    }
                }
            } catch (IOException e) {
                // An I/O failure on one line is printed, and the loop continues with the next
                // line; digest and encoding exceptions propagate instead and leave earlier appends
                // in place.
                System.out.println("入出力中にエラーが発生しました。");
                e.printStackTrace();
            }
        }
    }

    /**
     * すべてのキャッシュ・ファイルの一覧を配列にして返す
     *
     * @return キャッシュ・オブジェクトの配列
     */
    public Cache[] getCaches() {
        Cache[] caches = null;
        String cacheDir = config.getDataDirectory() + File.separator;
        File directory = new File(cacheDir);
        FilenameFilter filter = new DataFilenameFilter();
        // listFiles returns null when the directory is missing or unreadable; createCacheFileList
        // turns that into an empty list.
        File[] files = directory.listFiles(filter);
        Vector vector = createCacheFileList(files);
        // The Vector is copied into an array of exactly its size, which is empty when no file was
        // accepted.
        caches = new Cache[vector.size()];
        Enumeration en = vector.elements();
        int i = 0;
        while (en.hasMoreElements()) {
            caches[i++] = (Cache) en.nextElement();
        }
        return caches;
    }

    /**
     * 引数のパターンに一致するキャッシュ・ファイルの一覧を配列にして返す
     *
     * @return キャッシュ・オブジェクトの配列
     */
    public Cache[] getCaches(String regexp) {
        Cache[] caches = null;
        String cacheDir = config.getDataDirectory() + File.separator;
        File directory = new File(cacheDir);
        // File names are selected by the filter built from regexp instead of the default filter.
        FilenameFilter filter = new DataFilenameFilter(regexp);
        File[] files = directory.listFiles(filter);
        Vector vector = createCacheFileList(files);
        caches = new Cache[vector.size()];
        Enumeration en = vector.elements();
        int i = 0;
        while (en.hasMoreElements()) {
            caches[i++] = (Cache) en.nextElement();
        }
        return caches;
    }

    /**
     * キャッシュ・ファイルのキャッシュ・オブジェクトを列挙する
     *
     * @return キャッシュ・オブジェクトの列挙
     */
    public Enumeration enumeration() {
        String cacheDir = config.getDataDirectory() + File.separator;
        File directory = new File(cacheDir);
        DataFilenameFilter filter = new DataFilenameFilter();
        File[] files = directory.listFiles(filter);
        Vector vector = createCacheFileList(files);
        // The enumeration runs over a Vector built now, so files created or removed later are not
        // reflected in it.
        return vector.elements();
    }

    /**
     * 引数のパターンに一致するキャッシュ・ファイルのキャッシュ・オブジェクトを列挙する
     * (正規表現のマッチングに使用)
     *
     * @return キャッシュ・オブジェクトの列挙
     */
    public Enumeration enumeration(String regexp) {
        String cacheDir = config.getDataDirectory() + File.separator;
        File directory = new File(cacheDir);
        FilenameFilter filter = new DataFilenameFilter(regexp);
        File[] files = directory.listFiles(filter);
        Vector vector = createCacheFileList(files);
        return vector.elements();
    }

    /**
     * 引数で指定したファイルのキャッシュ・オブジェクトを生成して返す
     * @param files
     * @return キャッシュ・オブジェクトのVector (該当するキャッシュ・ファイルが存在しなかった場合は、要素数が0)
     */
    private Vector createCacheFileList(File[] files) {
        Cache cache = null;
        Vector cacheList = new Vector();
        // files is null when the directory does not exist or cannot be read; the list is then empty.
        for (int i=0; files != null && i<files.length; i++) {
            // The existence check is repeated here; a file that vanishes after the listing is
            // skipped, or caught below if it vanishes before the Cache is built.
            if (files[i].exists()) {
                cache = null;
                try {
                    cache = new Cache(files[i]);
                    cacheList.add(cache);
                } catch (FileNotFoundException e) {
                    System.err.println("ファイル " + files[i].getName() + " が存在しません。");
                    e.printStackTrace();
                } catch (NullPointerException npe) {
                    System.err.println("ファイルへの参照がnullでした。");
                    npe.printStackTrace();
                }
            }
        }
        return cacheList;
    }

    /**
     * キャッシュ(File)と出力された行(String[])を比較した結果、
     * 差分の記録(String[])を返す
     *
     * @param cache キャッシュ
     * @param lines 記録
     * @return キャッシュに含まれていない行の配列
     * @throws FileNotFoundException
     */
    public String[] difference(Cache cache, String[] lines) throws FileNotFoundException {
        // Only the leading timestamp and lowercase hex hash are needed; the body is never
        // examined.
        Pattern pattern = Pattern.compile("^(\\d+)<>([0-9a-f]+)");/* 正規表現(タイムスタンプとハッシュ値にマッチ) */
        String line = null;
        Vector vector = new Vector();
        for (int i=0; i<lines.length; i++) {
            line = lines[i];

            Matcher matcher = pattern.matcher(line);
            // A line without that prefix is neither compared nor returned.
            if (!matcher.find()) {
                continue;
            }
            String g1ts_str = matcher.group(1);
            String g2dg_str = matcher.group(2);

            try {
                // A timestamp too long for a long, for example 20 digits, throws
                // NumberFormatException, and that line is skipped.
                if (!cache.containsRecord(Long.parseLong(g1ts_str), g2dg_str)) {
                    vector.add(line);
                }
            } catch (NumberFormatException nfe) {
                continue;
            } catch (IOException ie) {
                // On an I/O failure the line is left out of the result, and the loop goes on.
                System.out.println("入出力中にエラーが発生しました。");
                ie.printStackTrace();
            }
        }
        Enumeration en  = vector.elements();
        String[] temp_str = new String[vector.size()];
        int i = 0;
        while (en.hasMoreElements()) {
            temp_str[i++] = (String) en.nextElement();
        }
        return temp_str;
    }

    /**
     * 本文のMD5を計算し、その値を文字列で返す
     *
     * @param body 計算対象のレコード
     * @return MD5で計算しハッシュ値
     */
    private String getMD5(String body) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String dg_str = null;    /* ハッシュ値の文字列 */

        // A missing MD5 provider raises NoSuchAlgorithmException, which propagates through
        // synchronize.
        MessageDigest mda = MessageDigest.getInstance("MD5");

        /*
         * バイト列に変換する際の文字エンコーディングは
         * 本文バイト列ハッシュ化用の
         * 文字コードを使う
         */
        byte[] data = body.getBytes(config.getGeneralEncoding());
        mda.update(data, 0, data.length);
        byte[] digest = mda.digest();

        /* バイト列をhexの文字列に変換する */
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<digest.length; i++) {
            // Masking turns the signed byte into 0 to 255; a byte of -1 becomes 255, which prints
            // as "ff".
            int j = digest[i] & 0xff;
            // Values below 16 get a leading zero so that each byte gives two digits; 10 becomes
            // "0a", and the 16-byte digest gives 32 characters.
            if (j < 16) {
                buffer.append("0");
            }
            buffer.append(Integer.toHexString(j));
        }
        dg_str = buffer.toString();
        return dg_str;
    }
}
