package net.sourceforge.welvevik.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * HttpServerによって送信されるHTTPレスポンスメッセージに含める情報を保持する HTTPレスポンスをインターフェースです。
 * ステータスコード・レスポンスヘッダ・レスポンスデータ等を HttpServerに設定するAPIを持ちます。
 * 
 */
public interface HttpResponse {

	/**
	 * HTTPレスポンスヘッダを追加する。
	 * 
	 * @param name ヘッダ名
	 * @param value ヘッダ値
	 */
	public void addHeader(String name,String value);

	/**
	 * 整数型のHTTPレスポンスヘッダを追加する。
	 * 
	 * @param name ヘッダ名
	 * @param value ヘッダ値
	 */
	public void setIntHeader(String name,int value);

	/**
	 * Dateレスポンスヘッダを設定する。
	 * 
	 * @param time ミリ秒
	 */
	public void setDateHeader(long time);

	/**
	 * ステータスコードを設定する。
	 * 
	 * @param _statusCode HTTPレスポンスステータスコード
	 */
	public void setStatusCode(int _statusCode);

	/**
	 * ステータスラインとレスポンスヘッダを送信し、レスポンスボディ用の出力ストリームを返す。
	 * 
	 * @return OutputStream レスポンスボディ用の出力ストリーム
	 */
	public OutputStream getOutputStream() throws IOException,	IllegalStateException;

	/**
	 * ステータスラインとレスポンスヘッダを送信し、レスポンスボディ用のライターを返す。
	 * 
	 * @return PrintWriter レスポンスボディ用のライター
	 */
	public PrintWriter getWriter() throws IOException,IllegalStateException;

	/**
	 * HTTPレスポンスのMIMEタイプを取得する
	 * 
	 * @return MIMEタイプ
	 */
	public String getContentType();

	/**
	 * HTTPレスポンスのMIMEタイプを設定する。
	 * 
	 * @param contentType MIMEタイプ
	 */
	public void setContentType(String contentType);

	/**
	 * HTTPレスポンスの文字エンコーディングを取得する。
	 * 
	 * @return 文字エンコーディング
	 */
	public String getCharacterEncoding();

	/**
	 * HTTPレスポンスの文字エンコーディングを設定する。
	 * 
	 * @param characterEncoding 文字エンコーディング
	 */
	public void setCharacterEncoding(String characterEncoding);
}
