/*
 * Holds the parsed pieces of one request, filled in through the protected setters by the request
 * processor: method, protocol version, client address, a header table, a query table, and a URL
 * whose path, query and file back the matching getters. The header table maps names to String
 * header values. For multipart requests it also maps field names to Map parts, so getHeader,
 * getPart and getParameter all read the same table. getParameter prefers the query table and falls
 * back to parts and then headers only when that table is null.
 */
package net.sourceforge.welvevik.server;

import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import net.sourceforge.welvevik.util.Config;

/**
 * クライアントから送信されたHTTPリクエストメッセージを解析した結果を格納する HTTPリクエストインターフェースを 実装します。<br>
 * このクラスはHttpRequestProcessor.parseRequest(...)メソッドで構築されます。<br>
 * リクエストメッセージ中の特定のURL・ヘッダ・クエリ文字列等を取り扱うメソッドの定義は HttpRequest インターフェースで行われてい ます。
 * 
 */
public class HttpRequestImpl implements HttpRequest {
	private InetAddress inetAddress = null;

	private Config config = Config.getInstance();

	private String method = null;

	private String originalRequestURI = null;

	private String httpVersion = null;

	private URL url = null;

	/**
	 * Values are either a header String or, for a multipart field, the Map built for that part.
	 */
	private Hashtable messageHeaderTable = null;

	/**
	 * Stays null when neither a query string nor a non-multipart POST body was present.
	 */
	private Hashtable queryParameterTable = null;

	private boolean multipart = false;

	protected HttpRequestImpl() {
	}

	protected void setURL(URL url) {
		this.url = url;
	}

	protected void setQueryParameterTable(Hashtable queryParameterTable) {
		this.queryParameterTable = queryParameterTable;
	}

	protected void setMultipartRequest(boolean b) {
		this.multipart = b;
	}

	public boolean isMultipartRequest() {
		return multipart;
	}

	protected void setMessageHeaderTable(Hashtable messageHeaderTable) {
		this.messageHeaderTable = messageHeaderTable;
	}

	protected void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public String getProtocolVersion() {
		return this.httpVersion;
	}

	protected void setProtocolVersion(String _httpVersion) {
		httpVersion = _httpVersion;
	}

	public String getMethod() {
		return method;
	}

	protected void setMethod(String _method) {
		method = _method;
	}

	public String getPath() {
		// The URL always carries a host, because relative request URIs are given the local address
		// before parsing, so this is just the path, e.g. "/a/b".
		return this.url.getPath();
	}

	public String getQuery() {
		return this.url.getQuery();
	}

	public String getParameter(String name) {
		// クエリ文字列またはメッセージボディがある場合のみqueryParameterTableは初期化される
		String parameter = null;
		// A null table is the signal that no query or body parameters exist, which routes lookup
		// to parts and headers.
		if (queryParameterTable != null) {
			// クエリパラメーターがある場合
			if (name != null && queryParameterTable.containsKey(name)) {
				parameter = (String) queryParameterTable.get(name);
			}
		} else if (name != null) {
			// マルチパートの場合
			Map tmpTable = getPart(name);
			// A part map stores its body text under its own field name, e.g. part "title" maps
			// "title" to "hello", so this returns the form value rather than a part header.
			if (tmpTable != null && tmpTable.containsKey(name)) {
				// パート内にフィールド名に対応する値があればそれを返す
				parameter = (String) tmpTable.get(name);
			} else if (messageHeaderTable.containsKey(name)) {
				parameter = (String) messageHeaderTable.get(name);
			} // else nullが返る
		}
		return parameter;
	}

	public String getHeader(String name) {
		String header = null;
		if (messageHeaderTable != null && name != null) {
			if (messageHeaderTable.containsKey(name)) {
				header = (String) messageHeaderTable.get(name);
			}
		}
		return header;
	}

	/**
	 * 仕様なし 現在はnullを返す
	 */
	public String getDateHeader(String name) {
		return null;
	}

	/**
	 * 仕様なし 現在はnullを返す
	 */
	public String getIntHeader(String name) {
		return null;
	}

	public Enumeration getHeaderNames() {
		return this.messageHeaderTable.keys();
	}

	public Enumeration getHeaders() {
		return this.messageHeaderTable.elements();
	}

	public String getHostAddress() {
		return this.inetAddress.getHostAddress();
	}

	public String getRemoteHost() {
		return this.inetAddress.getHostName();
	}

	public String getFile() {
		return this.url.getFile();
	}

	public Map getPart(String name) {
		Map parts = null;
		// Only Map values count as parts; a name that holds an ordinary header String yields null.
		if (name != null && messageHeaderTable.containsKey(name)) {
			Object o = messageHeaderTable.get(name);
			if (o instanceof Map) {
				parts = (Map) o;
			}
		}
		return parts;
	}
}
