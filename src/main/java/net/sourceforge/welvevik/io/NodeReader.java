/*
 * Loads the node list file and turns each line into a Node; the file path is built once, at class
 * load, from the configured data directory and node file name.
 */
package net.sourceforge.welvevik.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.util.Config;

/**
 * ノードデータファイルを読み込むクラスです。
 * ノードデータは文字列形式で次のような設定ファイルに記録されています。
 * <p>
 * 設定ファイルの書式の例:
 * <pre>
 * ・各行にラインフィード文字("\n")で区切った複数の値が書き込まれます。
 * http://node.example:8001
 * </pre>
 * </p>
 * 
 */
public class NodeReader {

    /**
	 * 
	 * 設定ファイル管理オブジェクト
	 * 
	 */
    private static final Config config = Config.getInstance();
    
    /**
	 * 
	 * Nodeファイルのパス
	 * 
	 */
    private static final File nodeFile
        = new File(config.getDataDirectory(), config.getNodeFilename());

    /**
     * Nodeデータを記録した一覧ファイルを読み込み、Nodeの配列を返します。
     * @return Node配列
     * @exception FileNotFoundException Nodeファイルが存在しない場合
     * @exception IOException ファイルの入出力中にエラーが発生した場合
     */
    public static Node[] read() throws FileNotFoundException, IOException
    {
        // A missing node file raises FileNotFoundException to the caller, and read errors
        // propagate as IOException.
        String[] lines = MultipleLineReader.read(nodeFile);
        Vector vector = new Vector();
        for (int i = 0; i < lines.length; i++) {
            try {
                // A line that throws MalformedURLException is logged and skipped, so the returned
                // array can be shorter than the number of lines.
                Node node = new Node(lines[i]);
                vector.add(node);
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        
        Node[] nodes = new Node[vector.size()];
        Enumeration enumeration = vector.elements();
        for (int i = 0; enumeration.hasMoreElements(); i++) {
            nodes[i] = (Node) enumeration.nextElement();
        }

        return nodes;
    }
}
