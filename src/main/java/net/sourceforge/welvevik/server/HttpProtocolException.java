/*
 * Exception carrying an HTTP status code alongside the message and optional cause, so a failed
 * request parse can report which status to send back. The two constructors that take no status
 * code leave it at 0.
 */
package net.sourceforge.welvevik.server;

import java.net.ProtocolException;

/**
 * HttpRequestProcessor.parseRequest(...)メソッドで送る例外クラスです。<br>
 * HTTPのステータスコードを保持するほかは、ProtocolException と同じです。
 * 
 */
public class HttpProtocolException extends ProtocolException {

	private int statusCode;

	public HttpProtocolException() {
	}

	public HttpProtocolException(int statusCode) {
		this.statusCode = statusCode;
	}

	public HttpProtocolException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public HttpProtocolException(String msg, int statusCode, Throwable cause) {
		super(msg);
		super.initCause(cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
