/*
 * Accepts TCP connections on the configured bind address, port and backlog and hands each accepted
 * socket to a HttpServerThread, which reads the request and writes the response on its own thread.
 * The constructor pre-fills serverThreadList with idle workers. start then loops: it asks
 * getServerThread for a worker, gives it the socket with setSocket, starts it and appends it to
 * the list, so later lookups can see whether it is still busy. Only the constructor and the
 * accepting thread touch the list. getReasonPhrase is a separate static lookup from status code to
 * reason phrase.
 */
package net.sourceforge.welvevik.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.Hashtable;
import java.util.LinkedList;

import net.sourceforge.welvevik.util.Config;

/**
 * HTTP型のサーバークラスです。
 *
 */
public class HttpServer {

	/** getメソッド */
	public static final String METHOD_GET = "GET";
	
	/** postメソッド */
	public static final String METHOD_POST = "POST";

	/** HTTPバージョン(0.9) */
	public static final String HTTP_VERSION_0_9 = "HTTP/0.9";
	
	/** HTTPバージョン(1.0) */
	public static final String HTTP_VERSION_1_0 = "HTTP/1.0";
	
	/** HTTPバージョン(1.1) */
	public static final String HTTP_VERSION_1_1 = "HTTP/1.1";
	
	/** CGIバージョン(1.0) */
	public static final String CGI_VERSION = "CGI/1.0";
	
	/** サーバーがレスポンス可能なHTTPバージョン */
	public static final String SUPPORTED_HTTP_VERSION = HTTP_VERSION_1_0;
	
	/** サーバーがレスポンス可能なCGIバージョン */
	public static final String SUPPORTED_CGI_VERSION = CGI_VERSION;
	
	/** CRLF */
	public static final String LINE_FEED_CRLF = "\r\n";
	
	/** LF */
	public static final String LINE_FEED_LF = "\n";

	/** ステータスコード(200：レスポンスが正常) */
	public static final int OK = 200;

	/** ステータスコード(201：リソースの作成に成功) */
	public static final int CREATED = 201;

	/** ステータスコード(204：ブラウザに新しい情報があるわけでない) */
	public static final int NOT_CONTENT = 204;

	/** ステータスコード(301：リクエストしたリソースが恒久的に移動している) */
	public static final int MOVE_PERMANENTLY = 301;

	/** ステータスコード(302：リクエストしたリソースが一時的に別のURIにある) */
	public static final int FOUND = 302;

	/** ステータスコード(400：リクエストが解釈できない) */
	public static final int BAD_REQUEST = 400;

	/** ステータスコード(404：リクエストしたリソースが見つからない) */
	public static final int NOT_FOUND = 404;

	/** ステータスコード(500：Web サーバー自体が、クライアントのリクエストを遂行しくれなかった) */
	public static final int INTERNAL_SERVER_ERROR = 500;
	
	/** リクエストマッピングテーブル内のContent配信用CGIのキー */
	public static final String CONTENT_CGI_KEY = "ContentCGI/";
	
	/** コンフィグ  */
	private Config config = Config.getInstance();

	/** サーバースレッド用リスト */
	private LinkedList serverThreadList = null;
	
	/** 初期スレッドサーバー数 */
	private int startServerThread = config.getStartServerThread();
	
	/** 最大スレッドサーバー数 */
	private int maxServerThread = config.getMaxServerThread();

	/** サーバースレッドの各処理待ち時間(msec) */
	private long HANDLING_WAIT_TIME = 500;
	
	/** レスポンスコードに対応する理由句のテーブル */
	private static Hashtable reasonPhraseTable = null;
		
	/**
	 * コンストラクタ
	 */
	public HttpServer() {
		// Pre-creates startServerThread idle workers; a zero or negative configured value leaves
		// the list empty, and getServerThread then builds workers on demand.
		serverThreadList = new LinkedList();
		for (int i = 0; i < startServerThread; i++) {
			serverThreadList.add(new HttpServerThread());
		}
	}

	/**
	 * サーバーを起動する。
	 */
	public void start() {
		ServerSocket server = null;
		try {
			// A bind address that cannot be resolved raises UnknownHostException, which is an
			// IOException, so it lands in the first catch; any failure here ends start without
			// serving.
			server = new ServerSocket(config.getPort(), config.getBacklog(), InetAddress.getByName(config.getBindAddress()));
		} catch (IOException e) {
			printErrorMessage(e, "ソケットを開いているときに入出力エラーが発生しました。");
			return;
		} catch (SecurityException e) {
			printErrorMessage(e, "セキュリティマネージャの checkListen メソッドがこの操作を許可しません。");
			return;
		}
		
		Socket socket = null;
		// The loop has no normal exit and leaves only through the returns below, so any accept
		// failure stops accepting connections for good.
		while (true) {
			try {
				socket = server.accept();
			} catch (SocketTimeoutException e) {
				printErrorMessage(e, "ソケットがタイムアウトしました。");
				return;
			} catch (IOException e) {
				printErrorMessage(e, "接続の待機中に入出力エラーが発生しました。");
				return;
			} catch (SecurityException e) {
				printErrorMessage(e, "セキュリティマネージャの checkListen メソッドがこの操作を許可しません。");
				return;
			} catch (IllegalBlockingModeException e) {
				printErrorMessage(e, "非ブロッキングモードで、ソケットに関連するチャネルが存在します。");
				return;
			}

			// Blocks until getServerThread allows a worker; its only return is a freshly built
			// thread, whose handling flag starts false.
			HttpServerThread thread = getServerThread();
			assert !thread.isHandling();
			// A socket that is already closed locally is skipped, and the loop goes back to
			// accept.
			if (!socket.isClosed()) {
				try {
					thread.setSocket(socket);
				} catch (IllegalStateException e) {
					printErrorMessage(e, "ソケットのハンドリング中です。");
					// When the socket is rejected, the worker is not started and the loop waits
					// for the next connection.
					continue;
				} catch (NullPointerException e) {
					printErrorMessage(e, "ソケットがnullでした。");
					continue;
				}
				try {
					thread.start();
					// A worker is appended only after a successful start, so the list holds the
					// constructor's workers plus started ones.
					serverThreadList.addLast(thread);
				} catch (IllegalThreadStateException e) {
					printErrorMessage(e, "スレッドがすでに起動しています。");
					// Resetting the flag also clears the worker's socket, because
					// setHandling(false) sets it to null.
					thread.setHandling(false);
				} catch (IllegalStateException e) {
					printErrorMessage(e, "ソケットのハンドリング中です。");
					thread.setHandling(false);
				}
			}
		}
	}

	/**
	 * スレッドサーバーを返します。
	 * 最大スレッドサーバー数を超えない範囲で新規インスタンスを生成して返します。
	 * 最大数に達している場合は、空きができるまで待機します。
	 * @return サーバースレッド
	 */
	private HttpServerThread getServerThread() {
		 HttpServerThread thread = null;
		while (true) {
			// Scans at most as many entries as the list holds. Busy workers move from head to
			// tail, so the order rotates. The first idle worker found is taken off and not put
			// back, which shrinks the list by one.
			for (int i = 0; i < serverThreadList.size(); i++) {
				thread = (HttpServerThread) serverThreadList.removeFirst();
				if (!thread.isHandling()) {
					break;
				}
				serverThreadList.addLast(thread);
			}
			// Example: with maxServerThread 10 and ten busy workers listed, nothing is removed, so
			// the method sleeps and scans again. Once one worker finishes, it is dropped, and a
			// size of 9 lets a new thread be returned.
			if (serverThreadList.size() < maxServerThread) {
				return new HttpServerThread();
			}
			try {
				// Polls every HANDLING_WAIT_TIME (500 ms); an interrupt is only logged, and the
				// wait goes on.
				Thread.sleep(HANDLING_WAIT_TIME);
			} catch (InterruptedException e) {
				printErrorMessage(e, "割り込みが発生しました。");
			}
		}
	}
	
	/**
	 * エラー文の書き出しを行う。
	 * @param e
	 * @param message
	 */
	private void printErrorMessage(Exception e, String message) {
		// The message goes to standard output and the stack trace to standard error.
		System.out.println(message);
		e.printStackTrace();
	}

	/**
	 * 指定されたHTTPステータスを表す文字列を返します。
	 * テーブルに存在しない場合はnullを返します。
	 * @param status ステータスコード
	 * @return ステータスを表す文字列。テーブルに無い場合はnull。
	 */
	public static synchronized String getReasonPhrase(int status) {
		// The table is built lazily on first call. The method is synchronized, so no caller sees
		// a table that is still being filled.
		if (reasonPhraseTable == null) {
			// Only these five codes are listed; CREATED, MOVE_PERMANENTLY and FOUND have no entry,
			// so they yield null.
			reasonPhraseTable = new Hashtable();
			reasonPhraseTable.put(new Integer(OK), "OK");
			reasonPhraseTable.put(new Integer(NOT_CONTENT), "Not Content");
			reasonPhraseTable.put(new Integer(BAD_REQUEST), "Bad Request");
			reasonPhraseTable.put(new Integer(NOT_FOUND), "Not Found");
			reasonPhraseTable.put(new Integer(INTERNAL_SERVER_ERROR), "Internal Server Error");
		}

		// An unknown code such as 201 finds no key, so null is returned and callers must handle
		// it.
		Integer key = new Integer(status);
		String reasonPhrase = null;
		if (reasonPhraseTable.containsKey(key)) {
			reasonPhrase = (String) reasonPhraseTable.get(key);
		}
		return reasonPhrase;
	}
}
