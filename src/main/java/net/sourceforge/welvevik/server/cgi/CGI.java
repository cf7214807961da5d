package net.sourceforge.welvevik.server.cgi;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.util.Config;

/**
 * HTTPサーバーがリクエストを渡すCGIの基底クラスです。
 */
public abstract class CGI {

	/**
	 * リクエストを処理し、レスポンスを出力する。
	 * @param request HTTPリクエスト
	 * @param response HTTPレスポンス
	 * @throws HttpProtocolException HTTPレスポンスの生成に失敗したとき
	 * @throws IOException 入出力エラーの場合
	 */
	public abstract void execute(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException;

	/**
	 * ページのヘッダーを出力する。
	 * @param response HTTPレスポンス
	 * @param out PrintWriterオブジェクト
	 * @param title タイトル
	 */
	protected abstract void printHeader(HttpResponse response, PrintWriter out, String title)
	throws HttpProtocolException, IOException;

	/**
	 * ページのフッターを出力する。
	 * @param response HTTPレスポンス
	 * @param out PrintWriterオブジェクト
	 */
	protected abstract void printFooter(HttpResponse response, PrintWriter out)
	throws HttpProtocolException, IOException;

	/**
	 * HTMLの特殊文字(&amp; &lt; &gt; &quot;)をエスケープする。
	 * @param str 対象文字列
	 * @return エスケープされた文字列
	 */
	public String escape(String str) {
		// & is replaced first, so the ampersands of the entities added after it are not escaped
		// again; "<" becomes "&lt;", not "&amp;lt;".
		return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
			.replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}

	/**
	 * escapeで変換した文字を元に戻す。
	 * @param str 対象文字列
	 * @return アンエスケープされた文字列
	 */
	public String unescape(String str) {
		// &amp; is restored last, so "&amp;lt;" comes back as "&lt;" and not "<", which undoes
		// escape exactly.
		return str.replaceAll("&quot;", "\"").replaceAll("&gt;", ">")
			.replaceAll("&lt;", "<").replaceAll("&amp;", "&");
	}

	/**
	 * 汎用エンコーディングでURLエンコードする。
	 * @param str 対象文字列
	 * @return エンコードされた文字列
	 * @throws UnsupportedEncodingException
	 */
	public String encode(String str) throws UnsupportedEncodingException {
		// The encoding is read from the configuration on every call; an unknown name there throws
		// UnsupportedEncodingException.
		return URLEncoder.encode(str, Config.getInstance().getGeneralEncoding());
	}

	/**
	 * 汎用エンコーディングでURLデコードする。
	 * @param str 対象文字列
	 * @return デコードされた文字列
	 * @throws UnsupportedEncodingException
	 */
	public String decode(String str) throws UnsupportedEncodingException {
		// Must use the same encoding as encode, or non-ASCII text does not round-trip.
		return URLDecoder.decode(str, Config.getInstance().getGeneralEncoding());
	}
}
