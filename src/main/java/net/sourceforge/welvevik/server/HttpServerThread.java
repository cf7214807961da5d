/*
 * Serves one HTTP connection per start. run reads the request from the socket and picks a CGI by
 * matching the request path against each request-mapping key as a regular expression. It then adds
 * Server and Date headers, lets the CGI write the response and closes the socket. The handling
 * flag marks the worker busy from the start of run until it finishes; the accepting thread reads
 * it through isHandling, and clearing it also drops the socket. setSocket must be called before
 * start, since run rejects a missing socket. Protocol and I/O failures while reading or executing
 * are answered through executeErrorCGI, which also closes the socket.
 */
package net.sourceforge.welvevik.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import net.sourceforge.welvevik.server.cgi.CGI;
import net.sourceforge.welvevik.server.cgi.ErrorCGI;
import net.sourceforge.welvevik.util.Config;

/**
 * サーバ用スレッド。
 *
 */
public class HttpServerThread extends Thread {

	/** コンフィグ */
	private Config config = Config.getInstance();
	
	/** 接続用ソケット */
	private Socket socket = null;

	/** リクエストの入力ストリーム */
	private InputStream inputStream = null;

	/** レスポンスの出力ストリーム */
	private OutputStream outputStream = null;

	/** Httpヘッダ: Dateを係エンドするための現在日付のミリ秒表記 */
	private long date = 0;

	/** ソケットが接続中であるかを表すフラグ */
	private volatile Boolean handling = null;

	/** サーバー名 */
	private String server = config.getUserAgent();

	/**
	 * コンストラクタ
	 */
	public HttpServerThread(){
		// The thread starts idle, so setSocket accepts a socket and run can proceed.
		this.handling = new Boolean(false);
	}

	/**
	 * コンストラクタ
	 * @param socket 接続用ソケット
	 */
	protected HttpServerThread(Socket socket) {
		this.socket = socket;
	}

	/**
	 * 接続用ソケットをセットします。
	 * ハンドリング中の場合は変更不可。
	 * @param socket 接続用ソケット
	 * @throws NullPointerException ソケットがnullの場合
	 * @throws IllegalStateException ハンドリング中の場合
	 */
	public void setSocket(Socket socket) throws NullPointerException, IllegalStateException {
		// A worker marked busy keeps its current socket; HttpServer catches this exception and
		// moves on to the next connection.
		synchronized (this.handling) {
			if (this.handling) {
				throw new IllegalStateException("このスレッドのソケットは現在ハンドリング中です。");
			}
		}
		assert !this.handling;
		// Null is rejected here, so run never finds a socket that setSocket accepted as null.
		if (socket == null) {
			throw new NullPointerException("指定されたソケットはnullでした。");
		}
		this.socket = socket;
	}

	/**
	 * ハンドリング中判定
	 *
	 * @return ハンドリング中の場合にtrue、すべての処理を終了している場合はfalseを返します。
	 */
	public synchronized boolean isHandling() {
		return this.handling;
	}

	/**
	 * ハンドリング中フラグをセットします。
	 * @param handling ハンドリング中の場合にtrue、すべての処理終了時にfalse。
	 */
	public synchronized void setHandling(boolean handling) {
		// Ending a connection also clears the socket, so setSocket must be called again before run
		// would accept another one.
		this.handling = new Boolean(handling);
		if (!this.handling) {
			this.socket = null;
		}
	}
	
	/**
	 * 指定されたソケットでサーバースレッドを実行します。
	 * サーバースレッドのハンドリングが終了するまでは、再起動不可。
	 * @throws IllegalStateException ソケットがnullの場合。ハンドリング中の場合。
	 */
	public void run() throws IllegalStateException {
		
		// Both checks happen before the flag is set. Thrown on the worker thread, these unchecked
		// exceptions end that thread and do not reach the code that called start.
		if (isHandling()) {
			throw new IllegalStateException("このスレッドは現在ハンドリング中です。");
		}
		
		if (socket == null) {
			throw new IllegalStateException("ソケットがセットされていません。");
		}
		
		HttpRequest request = null;
		HttpResponse response = null;
		
		// The worker is marked busy before any I/O, so getServerThread treats it as taken for the
		// whole exchange.
		setHandling(true);
		assert socket != null;
		// One timestamp per connection feeds both the Date header and the debug line.
		this.date = new Date().getTime();

		try {
			// The response is built before the request is read, so a parse failure still has a
			// response through which an error page can be sent. If the output stream cannot be
			// obtained, response stays null and only the socket is closed.
			response = createResponse(socket);
			request = readRequest(socket);
		} catch (HttpProtocolException e) {
			executeErrorCGI(request, response, e);
			setHandling(false);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O failure with the socket still open becomes a 500 error page carrying the
			// exception message.
			if (!socket.isClosed()) {
				executeErrorCGI(request, response, new HttpProtocolException(e.getMessage(), HttpServer.INTERNAL_SERVER_ERROR));
			}
			setHandling(false);
			return;
		}

		//マッピングテーブルからリクエストに一致するCGIを取得
		String path = request.getPath();
		Hashtable requestMappingTable = config.getRequestMappingTable();
		Enumeration enumeration = requestMappingTable.keys();
		CGI cgi = null;
		// Hashtable key order is undefined, so when several patterns match one path, which CGI is
		// chosen is not fixed. String.matches needs the whole path to match: a key of /cgi/.*
		// matches /cgi/x but not /app/cgi/x.
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			if (path.matches(key)) {
				cgi = (CGI) requestMappingTable.get(key);
				break;
			}
		}
		//一致しない場合はContent配信用CGIを使用
		if (cgi == null) {
			// Unmatched paths fall back to the entry stored under CONTENT_CGI_KEY; the asserts
			// below expect that entry to exist.
			cgi = (CGI) requestMappingTable.get(HttpServer.CONTENT_CGI_KEY);
		}
		
		assert request != null;
		assert response != null;
		assert cgi != null;

		try {
			// Server and Date headers are added before the CGI runs, so they are already on the
			// response it writes.
			setResponseHeader(response);
			cgi.execute(request, response);
		} catch (HttpProtocolException e) {
			executeErrorCGI(request, response, e);
			setHandling(false);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			if (!socket.isClosed()) {
				executeErrorCGI(request, response, new HttpProtocolException(e.getMessage(), HttpServer.INTERNAL_SERVER_ERROR));
			}
			setHandling(false);
			return;
		}

		// The socket is closed here on the success path; error paths close it in executeErrorCGI.
		if (!socket.isClosed()) {
			try {
				// A close failure is only logged, and the flag is still cleared before returning.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				setHandling(false);
				return;
			}
		}

		// The flag is cleared before the debug output, so getServerThread already sees this worker
		// as idle while the line is printed.
		setHandling(false);
		
		if (config.isDebug()) {
			printDebugMessage(request);
		}
	}

	/**
	 * リクエストを読み込みます。
	 * @param socket リクエストを受け付けるソケット
	 * @return HttpRequestのインスタンス。
	 * @throws HttpProtocolException リクエストの入出力中にエラーが発生した場合。
	 * @throws IOException リクエストの入出力中にエラーが発生した場合。
	 */
	private HttpRequest readRequest(Socket socket) throws HttpProtocolException, IOException {
		// The peer address is taken from the socket and passed to the parser together with the
		// stream.
		InetAddress inetAddress = socket.getInetAddress();

		InputStream inputStream = null;
		try {
			inputStream = socket.getInputStream();
		} catch (IOException e) {
			// A failure to open the stream becomes a 500 protocol error; parseRequest may throw
			// either exception type itself.
			throw new HttpProtocolException("リクエストの入力中にエラーが発生しました。", HttpServer.INTERNAL_SERVER_ERROR, e);
		}
		this.inputStream = inputStream;

		return HttpRequestProcessor.getProcessor().parseRequest(inputStream, inetAddress);
	}

	/**
	 * レスポンスを生成します。
	 * @param socket レスポンスを返すソケット
	 * @return HttpResponseのインスタンス。
	 * @throws HttpProtocolException レスポンスの入出力中にエラーが発生した場合。
	 */
	private HttpResponse createResponse(Socket socket) throws HttpProtocolException {
		OutputStream outputStream = null;
		try {
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			// With this exception, run has no response to send the error through, so
			// executeErrorCGI only closes the socket.
			throw new HttpProtocolException("リクエストの入力中にエラーが発生しました。", HttpServer.INTERNAL_SERVER_ERROR, e);
		}
		this.outputStream = null;
		return HttpResponseProcessor.getProcessor().createResponse(outputStream);
	}

	/**
	 * レスポンスのヘッダをセットします。
	 * @param response レスポンス
	 * @throws HttpProtocolException レスポンスの入出力中にエラーが発出した場合。
	 */
	private void setResponseHeader(HttpResponse response) throws HttpProtocolException {
		// The Server header value comes from the configured user agent string.
		response.addHeader("Server", this.server);
		response.setDateHeader(this.date);
	}

	/**
	 * リクエストに関する情報を出力します。
	 * @param request リクエスト
	 */
	private void printDebugMessage(HttpRequest request) {
		StringBuffer sb = new StringBuffer();
		
		String value = null;
		if ((value = request.getHostAddress()) != null) {
			sb.append(value + "<>");
		}
		if ((value = new Date(date).toString()) != null) {
			sb.append(value + "<>");
		}
		if ((value = request.getMethod()) != null) {
			sb.append(value + " ");
		}
		if ((value = request.getFile()) != null) {
			sb.append(value + " ");
		}
		if ((value = request.getProtocolVersion()) != null) {
			sb.append(value + "<>");
		}
		// A missing Referer still adds the separator, so the User-Agent field keeps its position.
		if ((value = request.getHeader("Referer")) != null) {
			sb.append(value + "<>");
		} else {
			sb.append("<>");
		}
		if ((value = request.getHeader("User-Agent")) != null) {
			sb.append(value);
		}
		System.out.println(sb.toString());
	}

	/**
	 * エラー時のCGIの実行
	 * @param request HTTPリクエスト
	 * @param response HTTPレスポンス
	 * @param p エラー原因となったプロトコル例外
	 */
	private void executeErrorCGI(HttpRequest request, HttpResponse response, HttpProtocolException p) {
		// With no response (the output stream could not be got) nothing can be sent.
		if (response != null && !socket.isClosed()) {
			// The status comes from the exception (500 for wrapped I/O errors) and is set before
			// ErrorCGI runs; request may be null when reading failed.
			response.setStatusCode(p.getStatusCode());
			try {
				new ErrorCGI(p).execute(request, response);
			}catch (HttpProtocolException e){
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}catch (IllegalStateException e) {
				// レスポンスの送信がすでに始まっている場合はエラーページを送れない
				e.printStackTrace();
			}
		}
		// エラーのときもソケットを閉じる
		try {
			// The socket is closed here whether or not an error page could be sent.
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
