/*
 * Sends one request to every node in a NodeList created with the agent. informUpdate sends an
 * update notice to each node. getRecordsWithGET and getRecordsWithHEAD query each node and keep
 * the longest answer. getRecord fetches a single record by its "timestamp/signature" argument. A
 * failure from one node is printed to standard error and the loop moves on to the next node, so
 * callers get only a result or null, never these exceptions.
 */
package net.sourceforge.welvevik.cache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Enumeration;

import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.node.NodeList;

/**
 * 複数ノードのキャッシュに対して一括して処理を行うクラス<br>
 * 通信中の例外はここで処理し、呼び出し元には伝えない
 */
public class NetworkCacheAgent {

	/* 接続ノードの一覧 */
    NodeList nodeList = null;

    /**
     * コンストラクタ
     */
    public NetworkCacheAgent() {
        // The list is built once per agent; each method takes a fresh enumeration of it.
        nodeList = new NodeList();
    }

    /**
     * 自分の記録が更新されたときに呼び出す メソッド すべての接続ノードに対して<br>
     * {@link net.sourceforge.welvevik.node.Node#update(String, String, String, Node)}
     * を実行する
     *
     * @param node 情報の送信元となったノードのインスタンス
     * @param key URI
     * @param ts タイムスタンプ
     * @param sig 署名
     */
    public void informUpdate(Node node, String key, long ts, String sig) {
        Enumeration en = nodeList.enumeration();
        Node targetNode = null;
        // The timestamp is sent as a decimal string.
        String timeStamp = Long.toString(ts);
        while (en.hasMoreElements()) {
            targetNode = (Node) en.nextElement();
		   try {
				// Every target gets the same key, timestamp, signature and origin node, and a
				// failure on one target does not stop the others.
				targetNode.update(key, timeStamp, sig, node);
			} catch (MalformedURLException e) {
				/* ノードアドレスが不正な場合 */
				System.err.println("ノードアドレスが不正です。");
				e.printStackTrace();
			} catch (ProtocolException e) {
				/* HTTPエラー */
				System.err.println("レスポンスメッセージが不正でした。");
				e.printStackTrace();
			} catch (IOException e) {
				/* I/O系のエラーが発生したとき */
				System.err.println("入出力中にエラーが発生しました。");
				e.printStackTrace();
			}
        }
    }

    /**
     * 接続しているノードすべてにGETで問い合わせ、
     * 最も多くのレコードを返したノードの結果を返す
     *
     * @param key 問い合わせ対象
     * @param range 時刻引数
     * @return レコード文字列の配列
     * 戻り値がnullのときは、どのノードからも取得できなかったという意味である。
     */
    public String[] getRecordsWithGET(String key, String range) {
        Enumeration en = nodeList.enumeration();
        Node targetNode = null;
        String[] recordsTemp = null;
        String[] records = null;
        while (en.hasMoreElements()) {
            targetNode = (Node) en.nextElement();
            try {
				// The time argument is passed to each node unchanged.
				recordsTemp = targetNode.get(key, range);
				if (recordsTemp != null) {
            		// The first non-null answer is kept even if it is empty; a later one replaces
            		// it only when strictly longer, so for lengths 2, 5 and 5 the second node's
            		// answer wins.
            		if (records == null) {
            			records = recordsTemp;
            		}
            		if (recordsTemp.length > records.length) {
            			records = recordsTemp;
            		}
            	}
			} catch (MalformedURLException e) {
				/* ノードアドレスが不正な場合 */
				System.err.println("ノードアドレスが不正です。");
				e.printStackTrace();
			} catch (ProtocolException e) {
				/* HTTPエラー */
				System.err.println("レスポンスメッセージが不正でした。");
				e.printStackTrace();
			} catch (IOException e) {
				/* I/O系のエラーが発生したとき */
				System.err.println("入出力中にエラーが発生しました。");
				e.printStackTrace();
			}
        }
        // Null only when every node returned null or threw; an empty array is still possible.
        return records;
    }

    /**
     * 接続しているノードすべてにHEADで問い合わせ、
     * 最も多くのレコードを返したノードの結果を返す
     */
    public String[] getRecordsWithHEAD(String key, String range) {
        Enumeration en = nodeList.enumeration();
        Node targetNode = null;
        String[] recordsTemp = null;
        String[] records = null;
        while (en.hasMoreElements()) {
		    targetNode = (Node) en.nextElement();
            try {
				recordsTemp = targetNode.head(key, range);
				if (recordsTemp != null) {
				    // Unlike the GET variant, empty answers are ignored, so the result is null
				    // rather than empty when no node reports any records.
				    if (recordsTemp.length != 0) {
		            	if (records == null) {
		            		records = recordsTemp;
		            	}
		            	if (recordsTemp.length > records.length) {
		            		records = recordsTemp;
		            	}
				    }
            	}
			} catch (MalformedURLException e) {
				/* ノードアドレスが不正な場合 */
				System.err.println("ノードアドレスが不正です。");
				e.printStackTrace();
			} catch (ProtocolException e) {
				/* HTTPエラー */
				System.err.println("レスポンスメッセージが不正でした。");
				e.printStackTrace();
			} catch (IOException e) {
				/* I/O系のエラーが発生したとき */
				System.err.println("入出力中にエラーが発生しました。");
				e.printStackTrace();
			}
        }
        return records;
    }

    /**
     * 時刻tsと署名signatureの組に対応するレコードを接続ノードから取得する
     */
    public String getRecord(String key, long ts, String signature) {
        Enumeration en = nodeList.enumeration();
        Node targetNode = null;
        String[] recordsTemp = null;
        String[] records = null;
        // For timestamp 100 and signature "ab" the time argument becomes "100/ab".
        String sigstr = Long.toString(ts) + "/" + signature;
        while (en.hasMoreElements()) {
		    targetNode = (Node) en.nextElement();
            try {
				recordsTemp = targetNode.get(key, sigstr);
				if (recordsTemp != null) {
				    // Empty answers are skipped, so one node's empty reply cannot hide another
				    // node's record.
				    if (recordsTemp.length != 0) {
		            	if (records == null) {
		            		records = recordsTemp;
		            	}
		            	// Only a strictly longer answer replaces the one already kept.
		            	if (recordsTemp.length > records.length) {
		            		records = recordsTemp;
		            	}
				    }
                }
            } catch (MalformedURLException e) {
				/* ノードアドレスが不正な場合 */
				System.err.println("ノードアドレスが不正です。");
				e.printStackTrace();
			} catch (ProtocolException e) {
				/* HTTPエラー */
				System.err.println("レスポンスメッセージが不正でした。");
				e.printStackTrace();
			} catch (IOException e) {
				/* I/O系のエラーが発生したとき */
				System.err.println("入出力中にエラーが発生しました。");
				e.printStackTrace();
			}
		}
		String recordResult = null;
		if (records != null) {
			// Only the first element of the chosen answer is returned, even if it holds several
			// records; the result is null when no node answered.
			recordResult = records[0];
		}
        return recordResult;
    }


}
