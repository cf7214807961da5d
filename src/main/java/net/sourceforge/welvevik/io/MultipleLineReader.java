/*
 * Reads a whole text file in the configured encoding and returns its lines as an array, in file
 * order.
 */
package net.sourceforge.welvevik.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Enumeration;
import java.util.Vector;

import net.sourceforge.welvevik.util.Config;

/**
 * 複数行のテキストファイルを読み込むクラスです。
 *
 */
public class MultipleLineReader {

    /**
     * 
     * ロックを待つ時間
     * 
     */
    private static final long LOCK_WAIT_TIME = 500;

    /**
     * 設定ファイル管理オブジェクト
     */
    private static final Config config = Config.getInstance();
    
    /**
     * 実ファイルに対する読込時に利用するエンコーディング
     */
    private static final String encoding = config.getGeneralEncoding();
    
    /**
     * ファイルを読み込み、一行ごとの配列にして返します。
     * @param file
     * @return ファイルの内容
     */
    public static synchronized String[] read(File file) throws FileNotFoundException, IOException {
        // newDecoder reports malformed input by default, so bytes that are invalid in the encoding
        // raise an IOException rather than being replaced.
        CharsetDecoder decoder = Charset.forName(encoding).newDecoder();
        Vector vector = new Vector();
        
        // Being static synchronized, every call to read holds the class lock, so reads run one at
        // a time.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), decoder));

        String line = null;
        try {
            // readLine strips line terminators; an empty file gives an empty array.
            while ((line = reader.readLine()) != null) {
                vector.add(line);
            }
        } finally {
            // 読み込みに失敗してもファイルを閉じる
            reader.close();
        }

        String[] lines = new String[vector.size()];
        Enumeration enumeration = vector.elements();
        for (int i = 0; enumeration.hasMoreElements(); i++) {
            lines[i] = (String) enumeration.nextElement();
        }

        return lines;
    }
}
