/*
 * Factory that wraps a response output stream in a new HttpResponseImpl, one per call.
 */
package net.sourceforge.welvevik.server;

import java.io.OutputStream;

/**
 * OutputStream を引数にとるレスポンスオブジェクト（HttpResponse）を作成するファクトリークラスです。
 * 
 */

public class HttpResponseProcessor {

	private HttpResponseProcessor() {
	}

	public static HttpResponseProcessor getProcessor() {
		return new HttpResponseProcessor();
	}

	public HttpResponse createResponse(OutputStream response) {
		return new HttpResponseImpl(response);
	}
}
