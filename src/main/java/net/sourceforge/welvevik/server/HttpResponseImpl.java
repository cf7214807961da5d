/*
 * Collects a status code, headers, content type and charset, then writes them out the first time a
 * body stream is requested. Either getOutputStream or getWriter may be called once in total; a
 * second call of either throws IllegalStateException. Both go through startSendingResponse, which
 * builds the writer with the chosen charset and prints the status line and headers. Header or
 * status changes made after that point are not sent.
 */
package net.sourceforge.welvevik.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import net.sourceforge.welvevik.util.Config;

/**
 * HTTPレスポンスインターフェースを実装したクラスです。<br>
 * このクラスはHttpResponseProcessor.createResponse(...)メソッドで構築されます。
 * 
 */
public class HttpResponseImpl implements HttpResponse {

	private Config config = Config.getInstance();

	/**
	 * Shared by both stream getters, so obtaining one blocks the other.
	 */
	private boolean calledWriter = false;

	private OutputStream out = null;

	private PrintWriter writer = null;

	private String characterEncoding = config.getGeneralEncoding();

	private String contentType = new StringBuffer().append("text/html; charset=").append(characterEncoding)
			.toString();

	private Hashtable responseHeaderTable = null;

	private int statusCode = HttpServer.OK;

	private HttpResponseImpl() {
	}

	protected HttpResponseImpl(OutputStream out) {
		this.out = out;
		this.responseHeaderTable = new Hashtable();
	}

	public OutputStream getOutputStream() throws IOException, IllegalStateException {
		if (!this.calledWriter) { // 呼ばれていない場合
			startSendingResponse();
			// The writer only auto-flushes on println, printf or format, so without this flush the
			// buffered status line and headers could land after raw body bytes.
			writer.flush(); // ステータスラインとヘッダをボディより先に送る
		} else {
			throw new IllegalStateException("すでにレスポンスのためのストリームが呼ばれています。");
		}

		return this.out;
	}

	public PrintWriter getWriter() throws IOException, IllegalStateException {
		if (!this.calledWriter) { // 呼ばれていない場合
			startSendingResponse();
		} else {
			throw new IllegalStateException("すでにレスポンスのためのストリームが呼ばれています。");
		}
		// The status line and headers stay buffered until the caller uses println or flushes the
		// writer.
		return this.writer;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(String contentType) {
		if (contentType != null) {
			this.contentType = contentType;
		}
	}

	public String getCharacterEncoding() {
		return this.characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		if (characterEncoding != null) {
			this.characterEncoding = characterEncoding;
			// Content-Typeのcharsetも合わせる
			this.contentType = this.contentType.replaceFirst("charset=.*", "charset=" + characterEncoding);
		}
	}

	public void setStatusCode(int code) {
		this.statusCode = code;
	}

	public void setDateHeader(long mseconds) {
		// HTTPの日付の書式(RFC 1123)で送る
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// E.g. 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
		this.responseHeaderTable.put("Date", format.format(new Date(mseconds)));
	}

	public void setIntHeader(String name, int value) {
		if (name != null) {
			this.responseHeaderTable.put(name, Integer.toString(value));
		}
	}

	public void addHeader(String name, String value) {
		if (name != null && value != null) {
			// A repeated name replaces the earlier value instead of adding a second header.
			this.responseHeaderTable.put(name, value);
		}
	}

	private void startSendingResponse() throws IOException {
		// Charset.forName throws for an unknown encoding name, and this happens only when a stream
		// is first requested.
		CharsetEncoder encoder = Charset.forName(this.characterEncoding).newEncoder();
		writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoder)), true);
		// The flag is set before printing, so a failure while printing still blocks a second
		// stream request.
		this.calledWriter = true;

		printStatusLine();
		printResponseHeader();
	}

	private void printStatusLine() throws IOException {
		StringBuffer buf = new StringBuffer();
		// The version is fixed at HTTP/1.0 whatever the request used.
		buf.append("HTTP/1.0");
		buf.append(new StringBuffer().append(" ").append(statusCode).toString());
		buf.append(new StringBuffer().append(" ").append(HttpServer.getReasonPhrase(statusCode)).toString());
		buf.append("\r\n");
		writer.print(buf.toString());
	}

	private void printResponseHeader() throws IOException {
		// Headers come out in Hashtable order, which is unspecified.
		Enumeration enu = this.responseHeaderTable.keys();
		String key = null;
		while (enu.hasMoreElements()) {
			key = (String) enu.nextElement();

			if (this.responseHeaderTable.containsKey(key)) {
				String value = (String) this.responseHeaderTable.get(key);
				writer.print(new StringBuffer().append(key).append(": ").append(value).append("\r\n").toString());
			}
		}
		writer.print("Connection: close\r\n");
		// Every response ends its headers with Connection: close, and Content-Type is omitted only
		// for 302.
		if (this.statusCode != HttpServer.FOUND) { // 302の場合はContent-Typeがない
			// Content-Typeを最後に挿入
			writer.print(new StringBuffer().append("Content-Type: ").append(this.contentType).append("\r\n")
					.toString());
		}
		writer.print("\r\n");
	}
}
