package net.sourceforge.welvevik.server;

import java.util.Enumeration;
import java.util.Map;

/**
 * クライアントから送信されたHTTPリクエストメッセージを解析した結果を格納する HTTPリクエストインターフェースです。<br>
 * クライアントのIPアドレス・ホスト名、クエリ文字列、POSTパラメータ、セグメントヘッダ等を取り扱うためのAPIを持ちます。
 * 
 */

public interface HttpRequest {

	/**
	 * クライアントのホスト名を取得する。
	 * 
	 * @return　クライアントのホスト名
	 */
	public String getRemoteHost();

	/**
	 * クライアントのIPアドレスを取得する。
	 * 
	 * @return クライアントのIPアドレス
	 */
	public String getHostAddress();

	/**
	 * リクエストに含まれているHTTPバージョンを取得する。
	 * 
	 * @return HTTPバージョン
	 */
	public String getProtocolVersion();

	/**
	 * リクエストラインに含まれているメソッド名を取得する。
	 * 
	 * @return メソッド名
	 */
	public String getMethod();

	/**
	 * リクエストラインのURL中にある問い合わせ文字列を取得する。
	 * 
	 * @return 問い合わせ文字列
	 */
	public String getQuery();

	/**
	 * リクエストラインのURL中にあるパス部分を取得する。
	 * 
	 * @return パス
	 */
	public String getPath();

	/**
	 * 指定されたパラメータの値を取得する。<br>
	 * マルチパートリクエストの場合は、パートの値またはヘッダの値を返す。
	 * 
	 * @param key パラメータの名前
	 * @return パラメータの値
	 */
	public String getParameter(String key);

	/**
	 * リクエストメッセージがマルチパートリクエストかどうかを判定する。
	 * 
	 * @return trueならマルチパートリクエスト
	 */
	public boolean isMultipartRequest();

	/**
	 * マルチパートリクエストの場合に、セグメントヘッダに含まれるボディ部を取得する。
	 * 
	 * @param key 取得するセグメントヘッダの名前
	 * @return パートのヘッダ:ボディの連想配列
	 */
	public Map getPart(String key);

	/**
	 * リクエストラインのURL中にあるファイル部分を取得する。
	 * 
	 * @return ファイル部分
	 */
	public String getFile();

	/**
	 * 指定されたヘッダの値を取得する。<br>
	 * マルチパートリクエストの場合は、第一階層のセグメントヘッダの値を返す。
	 * 
	 * @param key ヘッダの名前
	 * @return ヘッダの値
	 */
	public String getHeader(String key);

	/**
	 * サポートなし 指定されたヘッダの値をDate型で取得する。
	 * 
	 * @param key ヘッダの名前
	 * @throws IllegalArgumentException サポートされていない
	 */
	public String getDateHeader(String key) throws IllegalArgumentException;

	/**
	 * サポートなし 指定されたヘッダの値をInt型で取得する。
	 * 
	 * @param key ヘッダの名前
	 * @throws NumberFormatException サポートされていない
	 */
	public String getIntHeader(String key) throws NumberFormatException;

	/**
	 * クライアントから送られたすべてのHTTP requestのヘッダ名を返す。
	 * 
	 * @return 取得されたヘッダ名
	 */
	public Enumeration getHeaderNames();

	/**
	 * クライアントから送られたすべてのHTTP requestのヘッダを返す。<br>
	 * マルチパートリクエストの場合は、第一階層のセグメントヘッダを返す。
	 * 
	 * @return 第一階層で設定されたセグメントヘッダの値
	 */
	public Enumeration getHeaders();
}
