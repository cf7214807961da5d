/*
 * Lets administrators delete whole cache files or single records within them. execute dispatches
 * on the "command" parameter. The two "comfirm-" commands render a page whose form submits back to
 * /delete.cgi with "file-delete" or "delete" and the same identifiers. Those two commands perform
 * the deletion and answer with a 302 redirect. Every handler first checks the client address and,
 * for a non-admin, prints an error page and returns without touching any file.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import net.sourceforge.welvevik.cache.Cache;
import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.util.Config;

public class DeleteCGI extends PlugIn {
	
	/** Config */
	private Config config = Config.getInstance();

	/** データ種別の日本語名を保持する文字列をキーにもつテーブル */
	Hashtable typeNameTable = null;
	
	/**
	 * データ種別の日本語名を保持するテーブルを初期化する。
	 */
	public DeleteCGI() {
		typeNameTable = new Hashtable();
		typeNameTable.put("list", "リスト");
		typeNameTable.put("note", "ノート");
		typeNameTable.put("thread", "スレッド");
	}

	/**
	 * コマンドに応じて各処理を呼び出す。該当する処理がなければ
	 * ステータスコード404の例外を発生させる。
	 * @param request Request
	 * @param response Response
	 */
	public void execute(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {

		String command;
		
		// コマンド
		command = request.getParameter("command");
		
		// A missing command is answered with the same 404 as an unknown one. The command strings
		// must match the hidden "command" values the forms submit.
		if (command == null) {
			throw new HttpProtocolException(
				"要求されたURL " + request.getPath() + " は見つかりませんでした。",
				HttpURLConnection.HTTP_NOT_FOUND);
		} else if (command.equals("comfirm-file-delete")) {
			// ファイル削除確認画面
			confirmDeleteFile(request, response);
		} else if (command.equals("file-delete")) {
			// ファイル削除
			deleteFile(request, response);
		} else if (command.equals("comfirm-delete")) {
			// レコード削除確認画面
			confirmDeleteRecord(request, response);
		} else if (command.equals("delete")) {
			// レコード削除
			deleteRecord(request, response);
		} else {
			throw new HttpProtocolException(
				"要求されたURL " + request.getPath() + " は見つかりませんでした。",
				HttpURLConnection.HTTP_NOT_FOUND);
		}
	}
	
	/**
	 * ファイル削除確認画面を出力する。
	 * @param request Request
	 * @param response Response
	 */
	private void confirmDeleteFile(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {

		StringBuffer buffer;
		String type;
		String basename;
		String title;
		String file;
		String name;
		String[] records;
		String typeName;
		File master;
		PrintWriter out;

		// システム管理者以外の場合
		if (!isAdminHostAddress(request.getHostAddress())) {
			printAdminError(request, response, "この項目を利用できるのは管理者のみです。");
			return;
		}
		
		// 処理に応じた値を設定する
		title = "ファイル削除";
		
		// ファイル識別子
		file = request.getParameter("file");
		
		// データ種別
		type = detectType(file);
		
		// ベース名
		basename = detectBasename(file);
		
		// データ種別の日本語名
		typeName = (String)typeNameTable.get(type);
		
		// ベース名を日本語名に変換
		master = null;
		// NumberFormatException from converting the identifier into a name or a file is reported
		// as a malformed file name (500).
		try {
			name = toString(basename);
			master = getCacheFile(file);
		} catch (UnsupportedEncodingException e) {
			throw new HttpProtocolException(
				"指定されたエンコーディングはサポートされていません。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (NumberFormatException e) {
			buffer = new StringBuffer();
			buffer.append("ファイル ");
			buffer.append(file);
			buffer.append(" のファイル名の書式が不正です。");
			throw new HttpProtocolException(
				buffer.toString(), HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		
		// レコード一覧
		try {
			// Reads the records only to preview them. A missing file, an I/O error or a null file
			// each become a 500 with its own message.
			records = new Cache(master).getRecords();
		} catch (FileNotFoundException e) {
			buffer = new StringBuffer();
			buffer.append("ファイル ");
			buffer.append(master.getName());
			buffer.append(" が存在しません。");
			throw new HttpProtocolException(
				buffer.toString(), HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (IOException e) {
			throw new HttpProtocolException(
				"ファイルの入出力中にエラーが発生しました。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (NullPointerException e) {
			buffer = new StringBuffer();
			buffer.append("引数で指定されたファイル ");
			buffer.append(master.getName());
			buffer.append(" がnullでした。");
			throw new HttpProtocolException(
				buffer.toString(), HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		
		// HTML出力
		out = response.getWriter();
		printHeader(response, out, title);
		printMenu(response, out, title);
		out.println("<p>本当にこのファイルを削除してもよろしいですか?</p>");
		out.println("<form method=\"get\" action=\"/delete.cgi\">");
		out.println("<p>");
		out.println("<input type=\"submit\" value=\"削除する\" tabindex=\"6\" accesskey=\"d\" />");
		out.println("<input type=\"hidden\" name=\"command\" value=\"file-delete\" />");
		// The identifier is escaped because it comes straight from the request and is echoed into
		// an attribute value.
		out.println("<input type=\"hidden\" name=\"file\" value=\"" + escapeAttribute(file) + "\" />");
		out.println("</p>");
		out.println("</form>");
		out.println("<p>名前:" + escapeAttribute(name) + " タイプ:" + typeName + "</p>");
		// Shows at most the first five records, for example three lines for a three-record file or
		// five for a fifty-record one.
		for (int i = 0, max = 5; i < records.length && i < max; i ++) {
			out.println(records[i] + "<br>");
		}
		printFooter(response, out);
	}
	
	/**
	 * Deletes the cache file named by the "file" parameter. Both a false return from File.delete
	 * and a SecurityException become a 500.
	 */
	private void deleteFile(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {
		
		PrintWriter out;
		String encoded;
		File master;

		// システム管理者以外の場合
		if (!isAdminHostAddress(request.getHostAddress())) {
			printAdminError(request, response, "この項目を利用できるのは管理者のみです。");
			return;
		}
		
		// 引数に応じたファイルを削除する
		master = getCacheFile(request.getParameter("file"));
		try {
			if (!master.delete()) {
				throw new HttpProtocolException(
					"ファイル " + master.getName() + " は削除することができませんでした。",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		} catch (SecurityException e) {
			throw new HttpProtocolException(
				"ファイル " + master.getName() + " は削除することができませんでした。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		
		// レスポンスコード302を送信する
		try {
			encoded = encode("menu");
		} catch (UnsupportedEncodingException e) {
			throw new HttpProtocolException(
				"指定されたエンコーディングはサポートされていません。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		// Redirects to the list page for the encoded name "menu". The body stays empty, so the
		// writer is only flushed and closed.
		response.addHeader("Location", "/list.cgi/"+ encoded);
		response.setStatusCode(HttpURLConnection.HTTP_MOVED_TEMP);
		
		// HTML出力
		out = response.getWriter();
		out.flush();
		out.close();
	}
	
	private void confirmDeleteRecord(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {
		
		long stamp;
		File master;
		Cache cache;
		String file;
		String title;
		String record;
		String recordStamp;
		String recordId;
		String recordText;
		String inputType;
		String[] recordKeys;
		PrintWriter out;

		// システム管理者以外の場合
		if (!isAdminHostAddress(request.getHostAddress())) {
			printAdminError(request, response, "この項目を利用できるのは管理者のみです。");
			return;
		}
		
		// 処理に応じた値を設定する
		title = "レコード削除";
		inputType = "readonly=\"readonly\"";
		
		// ファイル名
		file = request.getParameter("file");

		// 引数から識別子を取得する
		record = request.getParameter("record");
		// The record parameter has the form "stamp/id", so at least one slash is required.
		// "1234/abc" gives stamp 1234 and id "abc", and a third segment, as in "1/a/b", is
		// ignored.
		if (record == null || record.indexOf("/") < 0) {
			throw new HttpProtocolException(
				"削除するレコードが指定されていません。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		recordKeys = record.split("/");
		recordStamp = recordKeys[0];
		recordId = recordKeys[1];
		stamp = 0;
		try {
			// A non-numeric stamp is rejected as a malformed date before the cache file is opened.
			stamp = Long.parseLong(recordStamp);
		} catch (NumberFormatException e) {
			throw new HttpProtocolException(
				"ファイル " + file + " の識別子 " + recordId + " の日付の書式が不正です。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		
		// キャッシュファイルからレコードを取得する
		master = getCacheFile(file);
		cache = getCache(master);
		try {
			// Looks up the text of the record with this stamp and id, so it can be shown below the
			// form.
			recordText = cache.searchRecord(stamp, recordId);
		} catch (FileNotFoundException e) {
			throw new HttpProtocolException(
				"引数で指定されたファイル " + master.getName() + " が存在しません。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (IOException e) {
			throw new HttpProtocolException(
				"ファイルの入出力中にエラーが発生しました。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (NumberFormatException e) {
			throw new HttpProtocolException(
				"ファイル " + master.getName() + " の識別子 " + recordId + " の日付の書式が不正です。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		
		// HTML出力
		out = response.getWriter();
		super.printHeader(response, out, title);
		super.printMenu(response, out, title);
		out.println("<p>本当にこのレコードを削除してもよろしいですか?</p>");
		out.println("<form method=\"get\" action=\"/delete.cgi\">");
		out.println("<p>");
		out.println("<input type=\"hidden\" name=\"command\" value=\"delete\" />");
		out.println("<input type=\"hidden\" name=\"file\" value=\"" + escapeAttribute(file) + "\" />");
		// The record key is echoed back so that the "delete" command receives the same stamp and
		// id that were confirmed.
		out.println("<input type=\"hidden\" name=\"record\" value=\"" + escapeAttribute(record) + "\" />");
		// For a record that needs a signature, the form adds a password field and a
		// "required-signature" marker, which are submitted with the delete request.
		if (isRequiredSignature(recordText)) {
			out.println("<p>このレコードは署名によって保護されています。署名を入力してください。</p>");
			out.println("署名:<input type=\"password\" name=\"signature\" size=\"30\" tabindex=\"4\" accesskey=\"p\""+ inputType + "/>");
			out.println("<input type=\"hidden\" name=\"required-signature\" value=\"required\" />");
		}
		out.println("<input type=\"submit\" value=\"削除する\" tabindex=\"2\" accesskey=\"d\" />");
		out.println("</p>");
		out.println("</form>");
		// The record text is placed in the page as it is, with no escaping.
		out.println("<p>" + recordText + "</p>");
		super.printFooter(response, out);
	}
	
	/**
	 * レコードを削除する。
	 * @param request リクエスト
	 * @param response レスポンス
	 * @throws HttpProtocolException プロトコルエラー
	 * @throws IOException 入出力エラー
	 */
	private void deleteRecord(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {
		
		long stamp;
		File master;
		Cache cache;
		String recordId;
		String file;
		String type;
		String basename;
		String recordStamp;
		String bookmark;
		String record;
		String[] recordKeys;
		PrintWriter out;

		// システム管理者以外の場合
		if (!isAdminHostAddress(request.getHostAddress())) {
			printAdminError(request, response, "この項目を利用できるのは管理者のみです。");
			return;
		}
		
		// ファイルを取得する
		file = request.getParameter("file");

		// ブックマーク値を設定する
		type = detectType(file);
		// The type and base name are computed before deletion because the redirect target is built
		// from them.
		basename = detectBasename(file);
		
		// 引数から削除するレコードの識別子を取得する
		record = request.getParameter("record");
		// Same "stamp/id" rule as on the confirmation page, since the form resubmits the value
		// unchanged.
		if (record == null || record.indexOf("/") < 0) {
			throw new HttpProtocolException(
				"削除するレコードが指定されていません。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		recordKeys = record.split("/");
		recordStamp = recordKeys[0];
		recordId = recordKeys[1];
		
		// レコードを削除する
		master = getCacheFile(file);
		stamp = 0;
		try {
			stamp = Long.parseLong(recordStamp);
		} catch (NumberFormatException e) {
			throw new HttpProtocolException(
				"ファイル " + master.getName() + " の識別子 " + recordId + " の日付の書式が不正です。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		cache = getCache(master);
		try {
			// Removes the record that matches both the stamp and the id from the cache file.
			cache.deleteRecord(stamp, recordId);
		} catch (FileNotFoundException e) {
			throw new HttpProtocolException(
				"引数で指定されたファイル " + master.getName() + " が存在しません。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (IOException e) {
			throw new HttpProtocolException(
				"ファイルの入出力中にエラーが発生しました。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (NumberFormatException e) {
			throw new HttpProtocolException(
				"ファイル " + master.getName() + " の識別子 " + recordId + " の日付の書式が不正です。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		
		// レスポンスコード302を送信する
		try {
			// The base name is turned into its display name and URL-encoded for the redirect path.
			bookmark = encode(toString(basename));
		} catch (UnsupportedEncodingException e) {
			throw new HttpProtocolException(
				"指定されたエンコーディングはサポートされていません。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		// Redirects to the page for the record's type. For example, type "note" gives /note.cgi/
		// followed by the encoded name.
		response.addHeader("Location", "/"+ type +".cgi/"+ bookmark);
		response.setStatusCode(HttpURLConnection.HTTP_MOVED_TEMP);
		
		// HTML出力
		out = response.getWriter();
		out.flush();
		out.close();
	}

	/**
	 * キャッシュファイルからCacheを生成する。
	 * @param master キャッシュファイル
	 * @return キャッシュ
	 * @throws HttpProtocolException プロトコルエラー
	 */
	private Cache getCache(File master) throws HttpProtocolException {
		
		Cache cache = null;
		
		try {
			cache = new Cache(master);
		} catch (NullPointerException e) {
			throw new HttpProtocolException(
				"引数で指定されたファイル " + master.getName() + " がnullでした。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (FileNotFoundException e) {
			throw new HttpProtocolException(
				"引数で指定されたファイル " + master.getName() + " が存在しません。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (IOException e) {
			throw new HttpProtocolException(
				"ファイルの入出力中にエラーが発生しました。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		return cache;
	}

	/**
	 * HTMLの属性値として出力できるように特殊文字をエスケープする。
	 * @param value 値
	 * @return エスケープした値
	 */
	private static String escapeAttribute(String value) {
		return String.valueOf(value)
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}
		
}
