/*
 * Saves nodes as text lines, one per node, using each node's toString. They go to the same
 * data-directory path that NodeReader reads from. The write methods replace the file's contents,
 * and the append methods add to its end. The single-node forms wrap the node in a one-element
 * array and delegate.
 */
package net.sourceforge.welvevik.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.util.Config;

/**
 * ノードデータファイルに書き込むクラスです。
 */
public class NodeWriter {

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
     * ノードをNodeファイルに記録します。
     * @param node
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public static void write(Node node) throws FileNotFoundException, IOException
    {
        Node[] nodes = new Node[1];
        nodes[0] = node;
        write(nodes);
    }

    /**
     * ノードの一覧をNodeファイルに記録します。
     * @param nodes
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public static void write(Node[] nodes) throws FileNotFoundException, IOException
    {
        String[] lines = new String[nodes.length];
        for (int i = 0; i < lines.length; i++) {
            // A null element throws NullPointerException here, before anything is written to the
            // file.
            lines[i] = nodes[i].toString();
        }
        // The file is truncated and rewritten, so any node not in the array is dropped from it.
        MultipleLineWriter.write(lines, nodeFile);
    }
    
    /**
     * ノードをNodeファイルに追記します。
     * @param node
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public static void append(Node node) throws FileNotFoundException, IOException
    {
        Node[] nodes = new Node[1];
        nodes[0] = node;
        append(nodes);
    }

    /**
     * ノードの一覧をNodeファイルに追記します。
     * @param nodes
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    public static void append(Node[] nodes) throws FileNotFoundException, IOException
    {
        String[] lines = new String[nodes.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = nodes[i].toString();
        }
        // Existing lines are kept and the new nodes follow them.
        MultipleLineWriter.append(lines, nodeFile);
    }
}
