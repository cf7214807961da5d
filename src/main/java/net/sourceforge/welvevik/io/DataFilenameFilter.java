/*
 * Accepts a file name when it ends with "." plus the configured data extension, and, if a type was
 * given, also starts with that type; the directory argument is not used.
 */
package net.sourceforge.welvevik.io;

import java.io.File;
import java.io.FilenameFilter;

import net.sourceforge.welvevik.util.Config;

/**
 * Shingetsuのデータファイルとして有効なファイルのみ受け付けるFilenameFilter。
 * 
 */
public class DataFilenameFilter implements FilenameFilter {

	/**
	 * 
	 * 設定ファイル管理オブジェクト
	 * 
	 */
    private static final Config config = Config.getInstance();

    private String type = null;


    public DataFilenameFilter() {}

    public DataFilenameFilter(String type) {
        this.type = type;
    }

	public boolean accept(File dir, String name) {
        // E.g. with extension "dat", "thread_a.dat" passes, but "thread_a.txt" does not; with type
        // "thread", a name must also begin with "thread".
        boolean accepted = name.endsWith("." + config.getDataFileExtension());
        
        // 種別が指定されている場合は接頭辞でも判定する
        if (type != null) {
            accepted = accepted && name.startsWith(type);
        }
        
        return accepted;
    }
}
