/*
 * Serves note pages over HTTP: execute routes each request by its command parameter to viewing,
 * appending, editing, posting or showing history. Each note lives in a cache file of records.
 * appendNote and postNote write each record as stamp<>signature<>body:text, optionally followed by
 * <>base_stamp:..<>base_id:... The signature is the getMD5 hash of that trailing body part. The
 * view, edit and append paths take the last record not flagged by isRemoveRecord as the current
 * text. The pages render it with forms whose hidden fields carry the hex file name and the base
 * stamp and id back into the append and post commands.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.cache.Cache;
import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.server.HttpServer;
import net.sourceforge.welvevik.util.Config;
import net.sourceforge.welvevik.util.RecordComparator;
import net.sourceforge.welvevik.util.Time;

/** 
 * 交換日記を扱います。
 */
public class NoteCGI extends PlugIn {
	// 設定
	private Config config = Config.getInstance();

	// 比較器
	private Comparator comparator = new RecordComparator();

    /** コンストラクタ */
    public NoteCGI(){
    }

    /**
     * パラメータにあわせて機能を振り分けます。
     * @param req HTTPサーバーが受け取ったリクエスト。
     * @param res HTTPサーバーのレスポンス。
     * @throws HttpProtocolException パラメータ "command" の値が異常な場合。
     * @throws IOException 入出力エラーが発生した場合。
     */
    public void execute(HttpRequest req, HttpResponse res)
	    throws HttpProtocolException, IOException {
	String url = req.getPath();
	String command = req.getParameter("command");
	if (command == null) {
	    // A request without a command must name exactly one path segment after /note.cgi/, as in
	    // /note.cgi/top; any other path is answered with 404, while the edit and history branches
	    // call getName without this check.
	    if (!url.matches("^/note.cgi/[^/]+")) {
		String message = "要求されたURL " + req.getPath() + " は見つかりませんでした。";
		throw new HttpProtocolException(message, HttpServer.NOT_FOUND);
	    }
	    String name = getName(url);
	    printNoteRecord(req, res, name);
	} else if (command.equals("append")) {
	    appendNote(req, res);
	} else if (command.equals("post")) {
	    postNote(req, res);
	} else if (command.equals("edit")) {
	    String name = getName(url);
	    printEditNote(req, res, name);
	} else if (command.equals("history")) {
	    String name = getName(url);
	    printNoteHistory(req, res, name);
	} else {
	    String m = "要求されたURL " + req.getPath() + " は見つかりませんでした。";
	    throw new HttpProtocolException(m, HttpServer.NOT_FOUND);
	}
    }

    /**
     * 指定されたファイルにアクセスする Cache を返します。
     * @param cacheFile 取得するキャッシュのファイル。
     */
    private Cache getCache(File cacheFile) throws HttpProtocolException {
	// Each call opens a new Cache for the file, and the constructor's failures are turned into 500
	// responses so callers only see HttpProtocolException.
	try {
	    return new Cache(cacheFile);
	} catch (NullPointerException e) {
	    String m = "引数で指定されたファイル " + cacheFile.getName() + " がnullでした。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	} catch (FileNotFoundException e) {
	    String m = "引数で指定されたファイル " + cacheFile.getName() + " が存在しません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	} catch (IOException e) {
	    String message = "ファイルの入出力中にエラーが発生しました。";
	    throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
	}
    }

    /**
     * 交換日記を表示します。
     * @param req HTTPサーバーが受け取ったリクエスト。
     * @param res HTTPサーバーのレスポンス。
     * @param name URLから取り出したメッセージの名前。
     * @throws HttpProtocolException エンコードで例外が発生した場合。
     * @throws IOException 入出力エラーが発生した場合。
     */
    private void printNoteRecord(HttpRequest req, HttpResponse res, String name)
	    throws HttpProtocolException, IOException {
	// The record is null when the note has no live record yet; the page then shows an empty body
	// but still offers the append form.
	String recordLine = getNoteRecord(name);
	Hashtable recordTable = null;
	if (recordLine != null) {
	    recordTable = createFieldTable(recordLine);
	}
	String hexName = null;
	String encodedName = null;
	try {
	    // The note_-prefixed hex form identifies the cache file in the form's file field, while
	    // the URL-encoded name is only used for the edit and history links.
	    hexName = "note_" + toHexString(name);
	    encodedName = encode(name);
	} catch (UnsupportedEncodingException e) {
	    String message = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
	}

	String body = "";
	if (recordTable != null) {
	    body = (String) recordTable.get("body");
	    try {
		// Plain links are converted first, then [[...]] bracket links, both working on the stored
		// body text.
		body = createBracketLink(createLink(body));
	    } catch (UnsupportedEncodingException e) {
		String m = "指定されたエンコーディングはサポートされていません。";
		throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	    }
	}

	// 出力
	PrintWriter writer = res.getWriter();
	super.printHeader(res, writer, name);
	super.printMenu(res, writer, name);
	writer.println("<p>" + body + "</p>");
	writer.println("<form method=\"post\" action=\"/note.cgi\">");
	writer.println("<p>");
	// Both checkboxes start ticked: inform triggers the node notification after saving, and error
	// makes the new record use Time.getCurrentFuzzyTime instead of the exact time.
	writer.println("<input type=\"hidden\" name=\"command\" value=\"append\" />");
	writer.println("<input type=\"hidden\" name=\"file\" value=\"" 
		+ hexName + "\" />");
	writer.println("<input type=\"submit\" value=\"追加\" name=\"submit\" "
		+ "tabindex=\"1\" accesskey=\"w\" /> ");
	writer.println("<input type=\"checkbox\" value=\"inform\" "
		+ "name=\"inform\" checked=\"checked\" tabindex=\"2\" "
		+ "accesskey=\"s\" />他のノードにも通知する ");
	writer.println("<input type=\"checkbox\" value=\"error\" "
			+ "name=\"error\" checked=\"checked\" tabindex=\"2\" "
			+ "accesskey=\"e\" />書き込み時刻に誤差<br/>");
	writer.println("<textarea rows=\"5\" cols=\"70\" name=\"message\" "
		+ "tabindex=\"8\" accesskey=\"c\"></textarea><br>");
	writer.println("<a href=\"/note.cgi/" + encodedName 
		+ "?command=edit\">編集</a> | ");
	writer.println("<a href=\"/note.cgi/" + encodedName 
		+ "?command=history\">履歴</a>");
	writer.println("</p>");
	writer.println("</form>");
	super.printDeleteFile(res, writer, hexName);
	super.printFooter(res, writer);
    }

    /**
     * 交換日記を編集します。
     * @param req HTTPサーバーが受け取ったリクエスト。
     * @param res HTTPサーバーのレスポンス。
     * @param name URLから取り出したメッセージの名前。
     * @throws HttpProtocolException エンコードで例外が発生した場合。
     * @throws IOException 入出力エラーが発生した場合。
     */
    private void printEditNote(HttpRequest req, HttpResponse res, String name)
	    throws HttpProtocolException, IOException {
	// createFieldTable turns a null record into a table holding only an empty body, so a note
	// without records still opens an editor, just without time and id.
	String recordLine = getNoteRecord(name);
	Hashtable recordTable = createFieldTable(recordLine);
	String hexName = null;
	try {
	    hexName = "note_" + toHexString(name);
	} catch (UnsupportedEncodingException e) {
		String message = "指定されたエンコーディングはサポートされていません。";
		throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// time and id describe the record being edited; they go back as base_stamp and base_id so the
	// posted record names this one as its base.
	String time = (String) recordTable.get("time");
	String id = (String) recordTable.get("id");
	String body = (String) recordTable.get("body");
	try {
	    body = createBracketLink(createLink(body));
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}
	// textareaで編集するので、リンクを付ける前の本文のエスケープを戻し、
	// textareaの中身としてエスケープし直す
	String bodySrc = escape(unescape((String) recordTable.get("body")))
	    .replaceAll("<br>", "\r\n");

	// 出力
	PrintWriter writer = res.getWriter();
	super.printHeader(res, writer, name);
	super.printMenu(res, writer, name);
	writer.println("<p>" + body + "</p>");
	writer.println("<form method=\"post\" action=\"/note.cgi\">");
	writer.println("<p>");
	// Unlike the view page this form sends command=post, so the submitted text replaces the body
	// instead of being appended to it.
	writer.println("<input type=\"hidden\" name=\"command\" value=\"post\" />");
	writer.println("<input type=\"hidden\" name=\"file\" value=\"" 
		+ hexName + "\" />");
	writer.println("<input type=\"submit\" value=\"投稿\" name=\"submit\" "
		+ "tabindex=\"1\" accesskey=\"w\" /> ");
	writer.println("<input type=\"checkbox\" value=\"inform\" "
		+ "name=\"inform\" checked=\"checked\" tabindex=\"2\" "
		+ "accesskey=\"s\" />他のノードにも通知する ");
	writer.println("<input type=\"checkbox\" value=\"error\" "
			+ "name=\"error\" checked=\"checked\" tabindex=\"2\" "
			+ "accesskey=\"e\" />書き込み時刻に誤差<br/>");
	writer.println("<textarea rows=\"20\" cols=\"75\" name=\"message\" "
		+ "tabindex=\"8\" accesskey=\"c\">");
	// Besides the re-escaping, each <br> in the text is turned into CRLF so stored line breaks
	// show as real line breaks while editing.
	writer.println(bodySrc);
	writer.println("</textarea>");
	// Without a record no base fields are written, and postNote then stores a record without a
	// base.
	if (id != null) {
	    writer.println("<input type=\"hidden\" value=\"" + time 
		    + "\" name=\"base_stamp\" />");
	    writer.println("<input type=\"hidden\" value=\"" + id 
		    + "\" name=\"base_id\" />");
	}
	writer.println("</p>");
	writer.println("</form>");
	super.printDeleteFile(res, writer, hexName);
	super.printFooter(res, writer);
    }

    /**
     * 交換日記に追加します。
     * @param req HTTPサーバーが受け取ったリクエスト。
     * @param res HTTPサーバーのレスポンス。
     * @exception HttpProtocolException 追加に失敗した場合。
     */
    private void appendNote(HttpRequest req, HttpResponse res)
	    throws HttpProtocolException, IOException {
	// file is the note_-prefixed hex name from the form; detectBasename and toString turn it back
	// into the name passed to getNoteRecord and used in the redirect.
	String file = req.getParameter("file"); 
	String message = req.getParameter("message");
	String fuzzy = req.getParameter("error");

	// メッセージが空かどうかチェック
	if (message == null 
		|| message.length() == 0) {
	    // An empty or missing message is rejected before anything is written, with status 500.
	    String m = "メッセージが入力されていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// タイムスタンプ、ベースIDの取得
	long stamp = 0;
	// Only the exact value error selects the fuzzy time; an unticked checkbox sends no parameter,
	// so the exact current time is used.
	if (fuzzy != null && fuzzy.equals("error")) {
		stamp = Time.getCurrentFuzzyTime();
	} else {
		stamp = Time.getCurrentTime();
	}
	// This is the new record's own stamp and its first field; the base stamp inside the body part
	// comes from the latest record instead.
	String base_stamp = Long.toString(stamp);
	String baseId = null;

	try {
	    baseId = toString(detectBasename(file));
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// 最新のレコードの本文に追記する
	Hashtable recordTable = createFieldTable(getNoteRecord(baseId));
	// Appending builds on the latest live record: its time and id become this record's base and
	// its body is kept in full, so each appended record carries the whole text so far. Example:
	// latest body A and message B give A<br><br>B when escaping leaves B unchanged.
	String oldBase_stamp = (String) recordTable.get("time");
	String oldBaseId = (String) recordTable.get("id");
	String oldBody = (String) recordTable.get("body");
	String body = oldBody + "<br><br>" + escape(message);

	// 本文とベースのタイムスタンプ、IDからbodyTmpを作る
	String bodyTmp = "body:" + body 
		+ "<>" + "base_stamp:" + oldBase_stamp 
		+ "<>" + "base_id:" + oldBaseId;
	// 最初のレコードはベースを持たない
	if (oldBaseId == null) {
	    // With no earlier record the table holds no id, so the body is just the new message,
	    // without the leading <br><br> and without base parts.
	    bodyTmp = "body:" + escape(message);
	}

	// 署名をつける
	String signature = null;
	try{
	    // The hash covers bodyTmp only; the stamp written in front of it is not part of it.
	    signature = getMD5(bodyTmp);
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	} catch (NoSuchAlgorithmException e) {
	    String m = "指定されたハッシュ関数のアルゴリズムはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// Resulting line, for example: 1000<>sig<>body:A<br><br>B<>base_stamp:900<>base_id:old.
	String record = base_stamp + "<>" + signature + "<>" + bodyTmp;

	// 新しいレコードを追記
	File cacheFile = getCacheFile(file);
	// The file is resolved from the submitted hex name with the one-argument getCacheFile, whereas
	// the lookup above went through the decoded name.
	Cache cache = getCache(cacheFile);
	try {
	    cache.append(record);
	} catch (FileNotFoundException e) {
	    String m = "引数で指定されたファイル " + cacheFile.getName() 
		    + " が存在しません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	} catch (IOException e) {
	    String message2 = "ファイルの入出力中にエラーが発生しました。";
	    throw new HttpProtocolException(message2, HttpServer.INTERNAL_SERVER_ERROR);
	}

	try {
	    baseId = encode(baseId);
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}
	// The client is redirected with the FOUND status to the note's page under its URL-encoded
	// name; the writer is flushed and closed first, so the response is written out before the
	// notification loop below runs.
	res.addHeader("Location", "/note.cgi/" + baseId);
	res.setStatusCode(HttpServer.FOUND);
	PrintWriter writer = res.getWriter();
	writer.flush();
	writer.close();

	long wait = 3*1000;
	String checked_inform = req.getParameter("inform");
	if(checked_inform != null && checked_inform.equals("inform")){
		// Notification is tried up to config.getRetrySearchMax() times: a null node address waits
		// 3000 ms and retries, while a found node gets one informUpdate with the new stamp, hex
		// file name and signature, which ends the loop. Exceptions are only printed and the next
		// attempt follows without waiting; with a maximum of 0 nothing is tried.
		for(int retry = 1; retry <= config.getRetrySearchMax(); retry++){
			try {
				String node = getGlobalNodeAddress();
				if(node != null){
					informUpdate(node, stamp, file, signature);
					break;
				} else {
					Thread.sleep(wait);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

    }

    /**
     * 交換日記を投稿します。
     * @param req HTTPサーバーが受け取ったリクエスト。
     * @param res HTTPサーバーのレスポンス。
     * @exception HttpProtocolException 追加に失敗した場合。
     */
    private void postNote(HttpRequest req, HttpResponse res)
	    throws HttpProtocolException, IOException {
	// Posting replaces the text instead of appending: the record's body is only the new message,
	// and its base comes from the base_stamp and base_id hidden fields of the edit or history
	// form, not from the stored latest record.
	String file = req.getParameter("file");
	String message = req.getParameter("message");
	String fuzzy = req.getParameter("error");

	// メッセージが空かどうかチェック
	if (message == null 
		|| message.length() == 0) {
	    String m = "メッセージが入力されていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// 元になるレコードは、指定されたベースのタイムスタンプ、ベースID
	String base_stamp = req.getParameter("base_stamp");
	String base_id = req.getParameter("base_id");
	// The submitted base values are escaped before they go into bodyTmp, like the message body.
	if (base_stamp != null) {
	    base_stamp = escape(base_stamp);
	}
	if (base_id != null) {
	    base_id = escape(base_id);
	}

	// タイムスタンプ、ベースIDの取得
	long stamp = 0;
	if (fuzzy != null && fuzzy.equals("error")) {
		stamp = Time.getCurrentFuzzyTime();
	} else {
		stamp = Time.getCurrentTime();
	}
	String thisBaseStamp = Long.toString(stamp);
	String thisBaseId = null;

	try {
	    thisBaseId = toString(detectBasename(file));
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}

	String body = escape(message);

	// 本文とベースのタイムスタンプ、IDからbodyTmpを作る
	String bodyTmp = "body:" + body 
		+ "<>" + "base_stamp:" + base_stamp 
		+ "<>" + "base_id:" + base_id;
	// ベースの指定がなければベースを持たないレコードにする
	if (base_id == null) {
	    // A missing base_id drops both base parts, even when base_stamp was sent.
	    bodyTmp = "body:" + body;
	}
	String signature = null;
	try{
	    signature = getMD5(bodyTmp);
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	} catch (NoSuchAlgorithmException e) {
	    String m = "指定されたハッシュ関数のアルゴリズムはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}
	// Same layout as in appendNote: new stamp, hash of bodyTmp, then bodyTmp.
	String record = thisBaseStamp + "<>" + signature + "<>" + bodyTmp;

	// 新しいレコードを追記
	File cacheFile = getCacheFile(file);
	Cache cache = getCache(cacheFile);
	try {
	    cache.append(record);
	} catch (FileNotFoundException e) {
	    String m = "引数で指定されたファイル " + cacheFile.getName() 
		    + " が存在しません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	} catch (IOException e) {
	    String message2 = "ファイルの入出力中にエラーが発生しました。";
	    throw new HttpProtocolException(message2, HttpServer.INTERNAL_SERVER_ERROR);
	}

	try {
	    thisBaseId = encode(thisBaseId);
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}
	// Redirect and the notification loop that follows work exactly as in appendNote.
	res.addHeader("Location", "/note.cgi/" + thisBaseId);
	res.setStatusCode(HttpServer.FOUND);
	PrintWriter writer = res.getWriter();
	writer.flush();
	writer.close();

	long wait = 3*1000;
	String checked_inform = req.getParameter("inform");
	if(checked_inform != null && checked_inform.equals("inform")){
		for(int retry = 1; retry <= config.getRetrySearchMax(); retry++){
			try {
				String node = getGlobalNodeAddress();
				if(node != null){
					informUpdate(node, stamp, file, signature);
					break;
				} else {
					Thread.sleep(wait);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
    }

    /**
     * 交換日記の履歴を表示します。
     * @param req HTTPサーバーが受け取ったリクエスト。
     * @param res HTTPサーバーのレスポンス。
     * @param name URLから取り出したメッセージの名前。
     * @throws HttpProtocolException エンコードで例外が発生した場合。
     * @throws IOException 入出力エラーが発生した場合。
     */
    private void printNoteHistory(HttpRequest req, HttpResponse res, String name)
	    throws HttpProtocolException, IOException {
	// 履歴ファイルを読み取る
	String[] threadRecords = getThreadRecords(name);
	// 表示
	String hexName = null;
	try {
	    hexName = "note_" + toHexString(name);
	} catch (UnsupportedEncodingException e) {
		String m = "指定されたエンコーディングはサポートされていません。";
		throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// The latest live record fills the posting form at the bottom as on the edit page, so the
	// history page offers both deleting a record and posting a new version based on the latest
	// one.
	Hashtable recordTable = createFieldTable(getNoteRecord(name));
	String time = (String) recordTable.get("time");
	String id = (String) recordTable.get("id");
	String body = (String) recordTable.get("body");
	// textareaで編集するので本文のエスケープを戻し、textareaの中身としてエスケープし直す
	String bodySrc = escape(unescape(body)).replaceAll("<br>", "\r\n");
	// 出力
	PrintWriter writer = res.getWriter();
	super.printHeader(res, writer, name);
	super.printMenu(res, writer, name);
	// This form sends the chosen record to /delete.cgi by GET; the radio buttons named record
	// inside each history entry, valued time/id, belong to it, and the command value is sent
	// exactly as spelled here.
	writer.println("<form method=\"get\" action=\"/delete.cgi\">");
	writer.println("<p>");
	writer.println("<input type=\"hidden\" name=\"command\" value=\"comfirm-delete\"  />");
	writer.println("<input type=\"hidden\" name=\"file\" value=\"" 
		+ hexName + "\" />");
	writer.println("</p>");
	writer.println("<dl>");
	// Each entry is a ready-made dt/dd HTML fragment from getThreadRecords, printed as is.
	if (threadRecords != null) {
	    for (int i = 0; i < threadRecords.length; i++) {
		writer.println(threadRecords[i]);
	    }
	}
	writer.println("</dl>");
	writer.println("<p>");
	writer.println("<input type=\"submit\" value=\"レコード削除\" tabindex=\"2\" accesskey=\"d\" />");
	writer.println("</p>");
	writer.println("</form>");

	writer.println("<form method=\"post\" action=\"/note.cgi\">");
	writer.println("<p>");
	writer.println("<input type=\"hidden\" name=\"command\" value=\"post\" />");
	writer.println("<input type=\"hidden\" name=\"file\" value=\"" 
		+ hexName + "\" />");
	writer.println("<input type=\"submit\" value=\"投稿\" name=\"submit\" "
		+ "tabindex=\"1\" accesskey=\"w\" /> ");
	writer.println("<input type=\"checkbox\" value=\"inform\" "
		+ "name=\"inform\" checked=\"checked\" tabindex=\"2\" "
		+ "accesskey=\"s\" />他のノードにも通知する ");
	writer.println("<input type=\"checkbox\" value=\"error\" "
		+ "name=\"error\" checked=\"checked\" tabindex=\"2\" "
		+ "accesskey=\"e\" />書き込み時刻に誤差<br/>");
	writer.println("<textarea rows=\"20\" cols=\"75\" name=\"message\" "
		+ "tabindex=\"8\" accesskey=\"c\">");
	writer.println(bodySrc);
	writer.println("</textarea>");
	if (id != null) {
	    writer.println("<input type=\"hidden\" value=\"" + time 
		    + "\" name=\"base_stamp\" />");
	    writer.println("<input type=\"hidden\" value=\"" + id 
		    + "\" name=\"base_id\" />");
	}
	writer.println("</p>");
	writer.println("</form>");

	super.printDeleteFile(res, writer, hexName);
	super.printFooter(res, writer);
    }



    /**
     * 交換日記の最後に追記されたレコードを取り出します。
     * @param name メッセージの識別子。
     */
    private String getNoteRecord(String name) throws HttpProtocolException {
	// Cacheを取得する
	File cacheFile = null;
	try {
	    cacheFile = getCacheFile("note", name);
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}
	// The part of the cache file name before the first dot is what initCache receives when the
	// file is missing, so a first visit creates the cache instead of failing.
	String[] temp = cacheFile.getName().split("\\.");
	// キャッシュファイルがない場合は生成
	if (!cacheFile.exists()) {
	    try{
		initCache(temp[0]);
	    } catch (IOException e) {
		String m = "キャッシュファイルの初期化中に入出力エラーが発生しました。";
		throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	    }
	}

	Cache cache = getCache(cacheFile);

	// 履歴ファイルを取得
	String[] records = null;
	try {
	    records = cache.getRecords();
	} catch (FileNotFoundException e) {
	    String m = "ファイル " + cacheFile.getName() + " が存在しません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	} catch (IOException e) {
	    String message2 = "ファイルの入出力中にエラーが発生しました。";
	    throw new HttpProtocolException(message2, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// Records are scanned from the end, so the result is the most recently stored one that
	// isRemoveRecord does not flag; with no records or all flagged, null is returned and callers
	// treat the note as empty.
	String record = null;
	if (records != null) {
	    // 最後のレコードから順にさかのぼる
	    for (int i = records.length - 1; 0 <= i; i--) {
		// 最後の有効なレコードを検索
		boolean removed = isRemoveRecord(records[i]);
		if (!removed) {
		    record = records[i];
		    break;
		}
	    }
	}

	return record;
    }

    /**
     * 交換日記の履歴から、すべての投稿を表示用に並べて返します。
     * @param name メッセージの識別子。
     */
    private String[] getThreadRecords(String name) throws HttpProtocolException {
	// Cacheを取得する
	File cacheFile = null;
	try {
	    cacheFile = getCacheFile("note", name);
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}
	// Same missing-file initialisation as in getNoteRecord, so a history request for a new note
	// creates its cache first.
	String[] temp = cacheFile.getName().split("\\.");
	// キャッシュファイルがない場合は生成
	if (!cacheFile.exists()) {
	    try{
		initCache(temp[0]);
	    } catch (IOException e) {
		String m = "キャッシュファイルの初期化中に入出力エラーが発生しました。";
		throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	    }
	}
	Cache cache = getCache(cacheFile);

	String[] recordArray = null;
	try {
	    recordArray = cache.getRecords();
	} catch (FileNotFoundException e) {
	    String m = "ファイル " + cacheFile.getName() + " が存在しません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	} catch (IOException e) {
	    String m = "ファイルの入出力中にエラーが発生しました。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}
	// Unlike getNoteRecord, this passes every record from the cache to createRecordList, with no
	// isRemoveRecord check here.
	Vector recordList = createRecordList(recordArray);
	String[] records = createThreadRecords(recordList);
	return records;
    }

    /**
     * Converts each record table into its display HTML and returns the HTML strings in comparator
     * order. The loop removes the first element and appends its converted form exactly size times,
     * so the vector ends in its original order with every entry converted; after
     * createMessageRecord the body entry holds the HTML that is collected.
     */
    private String[] createThreadRecords(Vector recordList)
    throws HttpProtocolException {
	// 各レコードを表示用の記事に変換する
	int size = recordList.size();
	for(int i = 0; i < size; i++){
	    Hashtable temp = (Hashtable) recordList.remove(0);
	    temp = createFieldTable(temp);
	    temp = createMessageRecord(temp);
	    recordList.add(temp);
	}
	Object[] records = recordList.toArray();
	// Sorting uses the RecordComparator field on the converted tables, which by then hold only
	// time, id and body.
	Arrays.sort(records, comparator);

	String[] result = new String[records.length];
	for(int i = 0; i < result.length; i++) {
	    result[i] = (String) ((Hashtable) records[i]).get("body");
	}

	return result;
    }

    /**
     * レコードの内容を属性名と値を対応づけたコレクションにします。
     * @param msg 識別情報を含むレコード。
     * @return 属性名をキーとし、その値を値とした Hashtable。
     */
    // 表形式に変換
    private Hashtable createFieldTable(String msg) {
	// レコードのないノートは空の最新レコードから始める
	if (msg == null) {
	    // A null record yields a table with only an empty body; its missing id makes the edit and
	    // history pages skip the base fields and appendNote write a record without a base.
	    Hashtable empty = new Hashtable();
	    empty.put("body", "");
	    return empty;
	}
	// The single line is wrapped in a one-element array to reuse createRecordList, whose first
	// table then has its body split into fields.
	String[] source = new String[1];
	source[0] = msg;
	Vector recordList = createRecordList(source);
	Hashtable recordTable = (Hashtable) recordList.get(0);
	return createFieldTable(recordTable);
    }

    /**
     * Splits the body entry on <> and stores each part of the form body:, base_id: or base_stamp:
     * under that key, changing and returning the same table. Example:
     * body:Hi<>base_stamp:100<>base_id:ab gives body Hi, base_stamp 100 and base_id ab. Parts with
     * other prefixes are ignored, and a part whose value is empty or holds a line terminator (.
     * excludes them) does not match, leaving the former entry.
     */
    private Hashtable createFieldTable(Hashtable recordTable){
	// 本文を "<>" 区切りの項目単位に分ける
	int nameGroup = 1;
	int valueGroup = 2;
	String body = (String) recordTable.get("body");

	Pattern pattern = Pattern.compile("(body|base_id|base_stamp):(.+)");
	Matcher matcher = null;
	String[] bodyElement = body.split("<>");
	for(int i = 0; i < bodyElement.length; i++) {
	    matcher = pattern.matcher(bodyElement[i]);
	    if(matcher.matches()){
		recordTable.put(matcher.group(nameGroup), matcher.group(valueGroup));
	    }
	}
	return recordTable;
    }

    /**
     * レコードから一記事分の表示用HTMLを作成します。
     * @param recordTable 属性名と値を対応づけたレコード。
     * @return "body" に表示用HTMLを入れた Hashtable。
     */
    // Hashtable形式のrecordTableから一記事を作成
    private Hashtable createMessageRecord(Hashtable recordTable) throws HttpProtocolException {
	// Builds the dt/dd HTML for one history entry. id, and base_id when present, must have at
	// least 8 characters, since only their first 8 are shown and used in the anchor names r plus
	// those characters that base links point to.
	String time = (String) recordTable.get("time");
	String base_id = (String) recordTable.get("base_id");
	String id = (String) recordTable.get("id");
	String shortenedId = id.substring(0, 8);
	// ベースを持たないレコードにはベースへのリンクを付けない
	String baseLink = "";
	if (base_id != null) {
	    String shortenedBaseId = base_id.substring(0, 8);
	    // &gt;&gt; renders as >> before the base's short id and links to that entry's anchor on
	    // the same page.
	    baseLink = "<a href=\"#r" + shortenedBaseId +"\">"
		+ "(&gt;&gt;" + shortenedBaseId +"</a>";
	}
	String body = (String) recordTable.get("body");
	SimpleDateFormat sdf  = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	long date = 0; 
	try{
	    // time holds seconds and is multiplied by 1000 for Date, so 86400 becomes 86400000 ms; a
	    // null or non-numeric time raises NumberFormatException and becomes a 500 naming the id.
	    date = Long.parseLong(time) * 1000;
	} catch (NumberFormatException e) {
	    String m = "識別子 " + id + " の日付の書式が不正です。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}
	// The date is formatted as yyyy/MM/dd HH:mm in the JVM's default time zone.
	String dateStr = sdf.format(new Date(date));
	// 本文中のリンクを変換
	body = createLink(body);
	// [[]]をリンクタグに
	try {
	    body = this.createBracketLink(body);
	} catch (UnsupportedEncodingException e) {
	    String m = "指定されたエンコーディングはサポートされていません。";
	    throw new HttpProtocolException(m, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// The radio value time/id identifies the record to the delete form in printNoteHistory.
	String record = "<dt id=\"r" + shortenedId + "\">"
	+ "<input type=\"radio\" name=\"record\" "
	+ "value=\"" + time + "/" + id + "\" tabindex=\"1\" accesskey=\"s\"/>" 
	+ shortenedId + " " + dateStr + " "
	+ baseLink
	+ "</dt>"
	+ "<dd>" + body + "<br><br>"
	+ "</dd>";            

	// The table is cleared and refilled with time, id and the HTML as body, which drops base_id
	// and base_stamp before sorting.
	recordTable.clear();
	recordTable.put("time", time);
	recordTable.put("id", id);
	recordTable.put("body", record);
	return recordTable;
    }
}
