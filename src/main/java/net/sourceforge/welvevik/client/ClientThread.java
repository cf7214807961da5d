/*
 * Runs the client's background loop: it first joins the network and then waits a fixed start
 * delay. After that it keeps pinging known nodes, synchronizing every local cache fragment with
 * the network and re-running the join, each task on its own configured cycle, with a sleep between
 * passes. The join fills nodeList, which the ping then uses. Synchronization reads local fragments
 * through cacheManager and fetches remote headers and records through networkCacheAgent. All state
 * lives in instance fields used from this thread's run loop, and the config values are read once,
 * when the fields are initialized.
 */
package net.sourceforge.welvevik.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.cache.Cache;
import net.sourceforge.welvevik.cache.CacheManager;
import net.sourceforge.welvevik.cache.NetworkCacheAgent;
import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.node.NodeList;
import net.sourceforge.welvevik.util.Config;
import net.sourceforge.welvevik.util.Time;

/**
 *
 * すべてのクライアントの動作を司るクラス
 *
 */
public class ClientThread extends Thread {

	/**
	 * 
	 * 設定ファイル管理オブジェクト
	 * 
	 */
    private Config config = Config.getInstance();

    /**
	 * 
	 * pingを送る間隔の秒数
	 * 
	 */
    private long pingCycle = config.getPingCycle() * 60L;

    /**
	 * 
	 * 断片の同期間隔の秒数
	 * 
	 */
    private long syncCycle = config.getSyncCycle() * 60L;

    /**
	 * 
	 * 再接続を試みる間隔の秒数
	 * 
	 */
    private long initCycle = config.getInitCycle() * 60L;

    /**
	 * 
	 * 最後にpingを送った時刻
	 * 
	 */
    private long lastPingTime = 0;

    /**
	 * 
	 * 最終同期時刻
	 * 
	 */
    private long lastSyncTime = 0;

    /**
	 * 
	 * 最後に再接続を試みた時刻
	 * 
	 */
    private long lastInitTime = 0;

    /**
	 * 
	 * 現在時刻
	 * 
	 */
    private long time = 0;

    /**
	 * 
	 * スレッドが休眠する時間
	 * 
	 */
    private long CLIENT_SLEEP_TIME = config.getClientSleepTime() * 60L * 1000L;

    /**
     * スレッド開始時にクライアントノードがスリープする時間。単位はミリ秒
     */
    private long START_SLEEP_TIME = 2 * 60 * 1000;
    
    /**
	 * 
	 * 記憶ノード
	 * 
	 */
    private NodeList nodeList = null;
    
    /**
	 * 
	 * キャッシュ管理オブジェクト
	 * 
	 */
    private CacheManager cacheManager = null;
    
    /**
	 * 
	 * ネットワークキャッシュ通信用オブジェクト
	 * 
	 */
    private NetworkCacheAgent networkCacheAgent = null;
    
    /**
     * ClientThread オブジェクトを生成します。
     */
    public ClientThread() {
        // Minimum priority lets the scheduler favor other threads over this background work.
        setPriority(MIN_PRIORITY);
        
        // Each thread builds its own cache manager, network agent and node list, so nodeList
        // starts empty until initialize fills it.
        cacheManager = new CacheManager();
        networkCacheAgent = new NetworkCacheAgent();
        nodeList = new NodeList();
    }

    /**
     * スレッドを起動します。
     */
    public void run() {
        // Joins once before the start delay; the first loop pass usually joins again, because
        // lastInitTime is still 0 then.
        initialize();

        try {
            // An interrupt here is only logged, and the loop starts anyway.
            sleep(START_SLEEP_TIME); // 2 minutes
        }
        catch (InterruptedException e) {
            System.err.println("スレッドのスリープの割り込みに失敗しました。");
            e.printStackTrace();
        }

        // This loop has no exit. The clock is read again before each check, so time spent by an
        // earlier task counts toward the later ones.
        while (true) {
            time = Time.getCurrentTime();
            // Because the last*Time fields start at 0, the first pass runs a task whenever the
            // clock value already exceeds that task's cycle; e.g. a ping cycle of 5 in the config
            // gives 5 * 60 = 300.
            if (time - lastPingTime  >= pingCycle) {
                ping();
                // The timestamp is taken after the task finishes, so each cycle is measured from
                // the end of the last run. Since checks happen only between sleeps, a task runs at
                // most once per pass.
                lastPingTime = Time.getCurrentTime();
            }
            
            time = Time.getCurrentTime();
            if (time - lastSyncTime >= syncCycle) {
                synchronize();
                lastSyncTime = Time.getCurrentTime();
            }
            
            time = Time.getCurrentTime();
            if (time - lastInitTime >= initCycle) {
                initialize();
                lastInitTime = Time.getCurrentTime();
            }

            try {
                // CLIENT_SLEEP_TIME is the config value × 60 × 1000, e.g. 1 gives 60000 ms. An
                // interrupt only ends this sleep early, and the loop continues.
                sleep(CLIENT_SLEEP_TIME);
            }
            catch (InterruptedException e) {
                System.err.println("スレッドのスリープの割り込みに失敗しました。");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 初期化処理
     */
    private void initialize() {
        // 各ノードと通信を開始し、希望するサイズになるまでネットワークを探索します。
        // ノードオブジェクトの取得
        Node[] initNodes = config.getInitNodes();
        // First phase: each configured initial node that answers a ping is asked to join. The
        // returned node is kept only when it differs from the node asked and is not yet in
        // nodeList, and an exception is caught per node so the rest are still tried.
        for (int i = 0; i < initNodes.length; i++) {
            Node initNode = initNodes[i];
            try {
                // 接続確認
                if (initNode.ping()) {
                    Node node = initNode.join();
                    if (!node.equals(initNode)) { // ただし、送信先の結果と異なる場合に追加
                        if (!nodeList.contains(node)) { // なおかつ未登録のもの
                            nodeList.add(node);         // は、そのノードとのやり取りをする
                        }
                    }
                }
            }
            catch (MalformedURLException e) {
                System.err.println("ノード " + initNode.toString() + " のURL書式が不正です。");
                e.printStackTrace();
            }
            catch (IOException e) {
                String message = "ノード " + initNode.toString() + " との通信中に入出力エラーが発生しました。";
                System.err.println(message);
                e.printStackTrace();
            }
        }
        
        // 各既知のノードへ接続する
        Enumeration enumeration = nodeList.enumeration();
        // Second phase: the same ping-and-join runs on every node in nodeList, including those the
        // first phase just added.
        while (enumeration.hasMoreElements()) {
            Node initNode = (Node) enumeration.nextElement();
            try {
                if (initNode.ping()) {
                    Node node = initNode.join();
                    if (!node.equals(initNode)) {
                        if (!nodeList.contains(node)) {
                            nodeList.add(node);
                        }
                    }
                }
            }
            catch (MalformedURLException e) {
                System.err.println("ノード " + initNode.toString() + " のURL書式が不正です。");
                e.printStackTrace();
            }
            catch (IOException e) {
                String message = "ノード " + initNode.toString() + " との通信中に入出力エラーが発生しました。";
                System.err.println(message);
                e.printStackTrace();
            }
        }
        
        //既知のノードに接続する。
        for (int i = 0; i < config.getRetrySearchMax(); i++) {
            // Third phase, up to getRetrySearchMax rounds: each answering node in the array from
            // getAll is asked for another node through node(), and any node not yet listed is
            // added. The array's length is fixed, so nodes added during a round are only asked in
            // later rounds.
            Node[] nodes = nodeList.getAll();
            for (int j = 0; j < nodes.length; j++) {
                Node initNode = nodes[j];
                try {
                    // Stops once nodeList holds at least getNodeSize nodes (size > nodeSize - 1),
                    // e.g. nodeSize 8 stops at 8. This break leaves only the inner loop; the same
                    // check after it ends the rounds.
                    if (nodeList.size() > config.getNodeSize() - 1) {
                        break;
                    }
                    if (initNode.ping()) {
                        Node node = initNode.node();
                        if (!nodeList.contains(node)) {
                            nodeList.add(node);
                        }
                    }
                }
                catch (MalformedURLException e) {
                    System.err.println("ノード " + initNode.toString() + " のURL書式が不正です。");
                    e.printStackTrace();
                }
                catch (IOException e) {
                    String message = "ノード " + initNode.toString() + " との通信中に入出力エラーが発生しました。";
                    System.err.println(message);
                    e.printStackTrace();
                }
            } 
            if (nodeList.size() > config.getNodeSize() - 1) {
                break;
            }
        }
    }
    
    /**
     * 自分の持つ断片に対する、未取得断片の同期をとります。
     * ネットワークから断片のヘッダを取得し、未取得レコードが含まれるかを確認し、
     * それらを追加します。
     */
    private void synchronize() {
        Enumeration enumeration = cacheManager.enumeration();
        while (enumeration.hasMoreElements()) {
            Cache cache = (Cache) enumeration.nextElement();
            
            File file = cache.getFile();
            
            // キャッシュファイルが読めない断片は飛ばす
            try {
                // Called only to check that the fragment's cache file can be read; the result is
                // discarded, and any failure skips this fragment.
                getLastRecord(cache);
            }
            catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            String checkSum = "0";
            
            // Fragmentヘッダを取得
            String fileName = file.getName().split("\\.")[0];
            // fileName is the file name up to its first dot, e.g. "thread_a.dat" gives "thread_a".
            // With checkSum fixed at "0", the range sent is the open-ended "0-".
            String range = checkSum + "-";
            String[] checkSums = null;
            // Retries the HEAD request up to getRetrySearchMax times and stops at the first
            // non-null answer. If every try gives null, or the answer is empty, the fragment is
            // skipped.
            for (int i = 0; i < config.getRetrySearchMax(); i++) {
                checkSums = networkCacheAgent.getRecordsWithHEAD(fileName, range);
                if (checkSums != null) {
                    break;
                }
            }
            if (checkSums != null) {
                if (checkSums.length == 0) {
                    continue;
                }
            }
            else {
                continue;
            }

            String[] newCheckSums = null;
            try {
                // cacheManager.difference compares the remote entries with this cache, and its
                // result is the list the next loop fetches.
                newCheckSums = cacheManager.difference(cache, checkSums);
            }
            catch (FileNotFoundException e) {
                System.out.println("キャッシュファイル " + file.getName() + " が存在しません。");
                e.printStackTrace();
                continue;
            }

            // 差分のレコードを取得する
            for (int i = 0; i < newCheckSums.length; i++) {
                try {
                    // Each entry is replaced in place by the fetched record. If getRecord throws,
                    // the entry keeps its checksum form, so the array given to
                    // cacheManager.synchronize can mix records and checksums.
                    newCheckSums[i] = getRecord(fileName, newCheckSums[i]);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // A failure here is only logged, and the loop goes on with the next cache.
                cacheManager.synchronize(cache, newCheckSums);
            }
            catch (FileNotFoundException e) {
                System.out.println("キャッシュファイル " + file.getName() + " が存在しません。");
            }
            catch (NoSuchAlgorithmException e) {
                System.out.println("指定されたアルゴリズムは存在しません。");
            }
            catch (UnsupportedEncodingException e) {
                System.out.println("指定されているエンコーディングは無効です。");
            }
        }
    }

    /**
     * レコードからタイムスタンプを取得します。
     * @param record 取得対象のレコード
     * @return タイムスタンプ
     */
    private String getTimeStamp(String record)
    {
        Pattern pattern = Pattern.compile("^(\\d+)<>");
        Matcher matcher = pattern.matcher(record);
        assert matcher.find();
        // group() returns the whole match, trailing "<>" included, so "1234<>body" gives "1234<>"
        // rather than "1234".
        return matcher.group();
    }

    /**
     * チェックサムに対応するレコードをネットワークから取得します。
     * @param fileName レコードの所属する断片名
     * @param checkSum レコードのチェックサム
     * @throws Exception 
     * @return 取得したレコード
     */
    private String getRecord(String fileName, String checkSum) throws Exception {
        // Uses the first two "<>"-separated parts, e.g. "1234<>k1" gives timestamp 1234 and key
        // "k1". An entry without "<>" makes data[1] throw ArrayIndexOutOfBoundsException, which
        // synchronize catches.
        String[] data = checkSum.split("<>");
        String timeStampString = data[0];
        String key = data[1];
        long timeStamp = 0;
        try {
            // A non-numeric timestamp is logged with the fragment name and key, then rethrown to
            // the caller.
            timeStamp = Long.parseLong(timeStampString);
        }
        catch (NumberFormatException e) {
            System.out.println("ファイル " + fileName + " の識別子 " + key + " タイムスタンプが不正です。");
            throw e;
        }
        
        String record = checkSum;
        // Tries up to getRetryGetMax times; with a maximum of 0 no request is made and record
        // stays equal to checkSum.
        for (int i = 0; i < config.getRetryGetMax(); i++) {
            // After failed retries this ends as null, and the checksum is returned below.
            record = networkCacheAgent.getRecord(fileName, timeStamp, key);
            if (record != null) {
                break;
            }
        }
        // 取得できなかったときはチェックサムのまま返す (同期では読み飛ばされる)
        if (record == null) {
            record = checkSum;
        }

        return record;
    }
    
    /**
     * 断片の最終レコードの座標を取得します。
     * @param cache Cacheオブジェクト
     * @return 断片の最終レコードの座標
     * @exception FileNotFoundException Cacheが指定する実ファイルが無い場合
     * @exception IOException ファイルの入出力中にエラーが発生した場合
     */
    private String getLastRecord(Cache cache) throws Exception
    {
        String line = null;
        File file = cache.getFile();
        try {
            // Logs which cache file failed and rethrows the same exception, so the caller decides
            // to skip the fragment.
            line = cache.getLastRecord();
        }
        catch (FileNotFoundException e) {
            System.out.println("キャッシュファイル " + file.getName() + " が存在しません。");
            throw e;
        }
        catch (IOException e) {
            System.out.println("キャッシュファイルの入出力中にエラーが発生しました。");
            System.out.println("キャッシュファイル: " + file.getName());
            throw e;
        }

        return line;
    }
    
    /**
     * 記憶ノードに対してpingを投げます。
     */
    private void ping()
    {
        // Pings every node in the list as it stands after the latest initialize.
        nodeList.pingAll();
    }    
}
