/*
 * Writes lines of text to a file in the configured encoding, either replacing the file or
 * appending to it. Each public append and write overload ends in the private write, and they
 * differ only in the append flag passed to it. That method holds the class lock, so calls to it
 * run one at a time.
 */
package net.sourceforge.welvevik.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import net.sourceforge.welvevik.util.Config;

/**
 * 複数行のテキストファイルに書き込むクラスです。
 */
public class MultipleLineWriter {

	/**
	 * 
	 * 設定ファイル管理オブジェクト
	 * 
	 */
    private static final Config config = Config.getInstance();

    /**
	 * 
	 * 実ファイルに対する書込時に利用するエンコーディング
	 * 
	 */
    private static final String encoding = config.getGeneralEncoding();
 
	/**
     * 一行追記します。
     * @param line 追記する文字列
     * @param file 対象のファイルオブジェクト
	 * @throws FileNotFoundException 
     */
    public static void append(String line, File file) throws FileNotFoundException, IOException {
        String[] lines = new String[1];
        lines[0] = line;
        append(lines, file);
    }

    /**
     * 複数行のテキストを追記します。
     * @param lines 追記する文字列
     * @param file 対象のファイルオブジェクト
     */
    public static void append(String[] lines, File file) throws FileNotFoundException, IOException {
        // append=true opens the file at its end and keeps the existing content; the file is
        // created if it is absent.
        write(lines, file, true);
    }
    
    /**
     * ファイルに複数行書き込みを行います。
     * @param lines 書き込む文字列配列
     * @param file 対象のファイルオブジェクト
	 * @throws FileNotFoundException 
     */
    public static void write(String[] lines, File file) throws FileNotFoundException, IOException {
        // append=false truncates the file first; an empty array leaves an empty file.
        write(lines, file, false);
    }

    /**
     * ファイルに複数行書き込みを行います。
     * @param lines 書き込む文字列配列
     * @param file 対象のファイルオブジェクト
     * @param append 追記する場合はtrueを指定
     */
    private static synchronized void write(String[] lines, File file, boolean append)
    throws FileNotFoundException, IOException
    {
        // newEncoder reports unmappable characters by default, so text the encoding cannot
        // represent raises an IOException instead of being replaced.
        CharsetEncoder encoder = Charset.forName(encoding).newEncoder();

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), encoder));

        try {
            for (int i = 0; i < lines.length; i++) {
                writer.write(lines[i]);
                // newLine writes the platform line separator after every line, the last one
                // included.
                writer.newLine();
            }

            writer.flush();
        } finally {
            // 書き込みに失敗してもストリームを閉じる
            writer.close();
        }
        writer = null;
    }
}
