/*
 * Writes an HTML error page built from an HttpProtocolException. The status code and its reason
 * phrase go into the title and heading, the exception message is escaped into the body, and a
 * footer shows the configured user agent and port. execute reads the exception set by the
 * constructor, so it needs an instance made with an exception. With the no-argument constructor
 * the field is null and the first call on it fails.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.IOException;
import java.io.PrintWriter;

import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.server.HttpServer;
import net.sourceforge.welvevik.util.Config;

public class ErrorCGI {
	
	/** 共通設定情報 */
	private Config config = Config.getInstance();
	
	/**
	 * ステータスコードに対応する例外
	 * <br><br>
	 */
	private HttpProtocolException exception = null;
	
	/**
	 * デフォルトのコンストラクタ
	 * <br><br>
	 */
	public ErrorCGI() {
		exception = null;
	}
	
	/**
	 * ステータスコードを設定してインスタンスを生成する
	 * <br><br>
	 */
	public ErrorCGI(HttpProtocolException e) {
		this.exception = e;
	}

	/**
	 * 例外に応じたエラーページを出力する。
	 */
	public void execute(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {
		
		int statusCode;
		String message;
		String reasonPhrase;
		PrintWriter out;

		// The status code chooses the reason phrase, for example 404 with its phrase from
		// HttpServer.getReasonPhrase.
		statusCode = exception.getStatusCode();
		message = exception.getMessage();
		reasonPhrase = HttpServer.getReasonPhrase(statusCode);
		
		out = response.getWriter();
		out.println("<html>");
		out.println("<title>"+ statusCode + " " + reasonPhrase +"</title>");
		out.println("<body>");
		out.println("<h1>" + reasonPhrase + "</h1>");
		// メッセージにはリクエストのパスなどが含まれるので、HTMLの特殊文字をエスケープする
		out.println(String.valueOf(message).replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"", "&quot;"));
		out.println("<hr>");
		out.println(config.getUserAgent()
				+ " Port " + config.getPort());
		out.println("</body>");
		out.println("</html>");

		// The page is complete, so the writer is flushed and closed here.
		out.flush();
		out.close();
	}

}
