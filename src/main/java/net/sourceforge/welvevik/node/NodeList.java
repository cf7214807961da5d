/*
 * Manages the stored list of active nodes through NodeReader and NodeWriter. Each public call
 * reads the whole list afresh into a Vector. Calls that change it edit the Vector and write the
 * whole list back, so no list is kept in memory between calls. Read and write failures are printed
 * to standard error, not thrown, so callers see an empty list after a failed read. Nodes are
 * matched by their address string through Node.equals.
 */
package net.sourceforge.welvevik.node;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import net.sourceforge.welvevik.io.NodeReader;
import net.sourceforge.welvevik.io.NodeWriter;
import net.sourceforge.welvevik.util.Config;

/**
 * アクティブノードリストを操作する
 */
public class NodeList {
    private Config config = Config.getInstance();

    /**
     * Returns an empty Vector, never null, when the file is missing or cannot be read.
     */
    private Vector read(){
        Vector nodeList = null;
        Node[] nodeArray = null;

        try{
            nodeArray = NodeReader.read();
        } catch (FileNotFoundException e){
            System.err.println("ノードのファイルが存在しません。");
            e.printStackTrace();
        } catch (IOException e){
            System.err.println("入出力中にエラーが発生しました。");
            e.printStackTrace();
        }

        nodeList = new Vector();
        if(nodeArray != null){
            for(int i = 0; i < nodeArray.length; i++){
                nodeList.add(nodeArray[i]);
            }
        }
        
        return nodeList;
    }

    /**
     * Writes the nodes in the Vector's order; errors are only printed.
     */
    private void write(Vector nodeList){
        Node[] nodeArray = new Node[nodeList.size()];
        int i = 0;

        for(Enumeration e = nodeList.elements(); e.hasMoreElements();){
            nodeArray[i] = (Node)e.nextElement();
            i++;
        }

        try{
            NodeWriter.write(nodeArray);
        } catch (FileNotFoundException e){
            System.err.println("ノードのファイルが存在しません。");
            e.printStackTrace();
        } catch (IOException e){
            System.err.println("入出力中にエラーが発生しました。");
            e.printStackTrace();
        }
    }

    /**
     * ノードリストの全ノードに対してping通信を行う
     */
    public void pingAll(){
        // Nodes that fail ping or throw during it are removed by address. The list is always
        // written back, even when nothing changed.
        Vector nodeList = read();
        Node node = null;

        //削除しても列挙が飛ばないよう複製を列挙する
        for(Enumeration e = new Vector(nodeList).elements(); e.hasMoreElements();){
            node = (Node)e.nextElement();
            try{
                //pingが応答しなければリストから削除する
                if(!node.ping()) nodeList.remove(node);
            } catch (MalformedURLException e1){
                // Any failure is handled the same as no answer: the node is dropped.
                nodeList.remove(node);
                System.err.println("ノードアドレスが不正です。");
                e1.printStackTrace();
            } catch (ProtocolException e2){
                nodeList.remove(node);
                System.err.println("レスポンスメッセージが不正でした。");
                e2.printStackTrace();
            } catch (IOException e3){
                nodeList.remove(node);
                System.err.println("入出力中にエラーが発生しました。");
                e3.printStackTrace();
            }
        }

        //リストに合う形で書き出す
        write(nodeList);
    }

    /**
     * ノードリストからランダムに1ノードを返す
     * @return ノード
     */
    public Node getRandom(){
        Node node = null;

        Vector nodeList = read();
        // Picks a uniform index from 0 to size minus 1. An empty list falls back to the first
        // configured initial node.
        if(nodeList.size() != 0){
            node = (Node)nodeList.get( (new Random()).nextInt(nodeList.size()) );
        } else {
            //リストが0の場合には初期ノードを返す
            node = config.getInitNodes()[0];
        }

        return node;
    }

    /**
     * ノードリストからすべてのノードを返す
     * @return ノード
     */

    public Node [] getAll(){
        // Returns a snapshot array; changing it does not change the stored list.
        Node[] list = null;
        Vector nodeList = read();
        list = new Node[nodeList.size()];
        int i = 0;
        for(Enumeration e = nodeList.elements(); e.hasMoreElements();){
            list[i] = (Node)e.nextElement();
            i++;
        }
        return list;
    }

    /**
     * 応答のある有効なノードを返す
     * @return ノード
     */
    public Node getAvailableNode(){
        // Tries nodes in stored order and returns the first that answers ping.
        Vector nodeList = read();
        Node node = null;
        //削除しても列挙が飛ばないよう複製を列挙する
        for(Enumeration e = new Vector(nodeList).elements(); e.hasMoreElements();){
            // If no node answers, null is returned, as for an empty list.
            node = (Node)e.nextElement();
            try{
                //pingが応答すればそのノードを返す
                if(node.ping()) return node;
            } catch (MalformedURLException e1){
                nodeList.remove(node);
                System.err.println("ノードアドレスが不正です。");
                e1.printStackTrace();
            } catch (ProtocolException e2){
                nodeList.remove(node);
                System.err.println("レスポンスメッセージが不正でした。");
                e2.printStackTrace();
            } catch (java.io.IOException e3){
                nodeList.remove(node);
                System.err.println("入出力中にエラーが発生しました。");
                e3.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * ノードリストにノードを追加する
     * @param node 追加するノード
     */
    public void add(Node node){
        // A null node, or one whose address is already listed, is ignored. When the list already
        // holds the configured maximum, a random existing node is removed first; e.g. with a
        // maximum of 10 and 10 stored, 10 > 9, so one is dropped and the size stays 10.
        Vector nodeList = read();
        //追加しようしているノードが無効でないか、重複していないかを確認 
        if(node != null && !nodeList.contains(node)){
            //リストがオーバーしていないかを確認
            if(nodeList.size() > config.getNodeSize() - 1) nodeList.remove((new Random()).nextInt(nodeList.size()));
            //ノードを追加してリストに合う形で書き出す
            nodeList.add(node);
        }
        write(nodeList);
    }

    /**
     * ノードリストからノードを削除する
     * @param node 削除するノード
     */
    public void remove(Node node){
        // Removes by address match; the list is written back even if nothing was removed.
        Vector nodeList = read();
        //削除しようとしているノードが無効でないか、リスト内にあることを確認する
        if(node != null && nodeList.contains(node)){
            //ノードを削除してリストに合う形で書き出す
            nodeList.remove(node);
        }
        write(nodeList);
    }

    /**
     * ノードリストに該当ノードが含まれているかを確認する
     * @param node 確認するノード
     */
    public boolean contains(Node node){
        // Each stored node is compared with the argument through Node.equals, so the match is by
        // address string.
        boolean result = false;
        for(Enumeration e = enumeration(); e.hasMoreElements();){
            if(((Node)e.nextElement()).equals(node)){
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * ノードリストのサイズを返す
     */
    public int size(){
        // Reads the stored list on every call.
        return read().size();
    }

    /**
     * ノードリストをVectorのEnumerationで返す
     * @return ノードリスト
     */
    public Enumeration enumeration(){
        // Enumerates a freshly read copy, so later changes to the stored list are not seen.
        return read().elements();
    }
}
