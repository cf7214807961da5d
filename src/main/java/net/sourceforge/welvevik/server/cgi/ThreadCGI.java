/*
 * Serves a threaded message board over HTTP, choosing a flow from the "command" parameter and the
 * request path. Listing reads the thread's cache file, splits each record's "<>"-separated fields,
 * renders each record as an HTML dt/dd entry, sorts them with the shared comparator, and writes
 * them with a delete form and a multipart post form. Posting builds a field string from the form,
 * prefixes it with a time key and an MD5 digest, appends it to the cache, redirects to the new
 * entry's anchor, and can then notify another node with retries. Attachment download parses the
 * path, finds the record by time and id, decodes its Base64 field and streams it with a MIME type
 * from the config mapping table.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.cache.Cache;
import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.util.Config;
import net.sourceforge.welvevik.util.RecordComparator;
import net.sourceforge.welvevik.util.Time;

/**
 * Relies on the PlugIn base class for page chrome (header, menu, delete-file block, footer), cache
 * file lookup, name encoding and hashing.
 */
public class ThreadCGI extends PlugIn {

    private Config config = Config.getInstance();
    /**
     * Sorts the slimmed record tables from createMessageRecord, which hold only the time, id and
     * body keys.
     */
    private Comparator comparator = new RecordComparator();

    /**
     * A present "command" must be "post", and anything else is a 404. Without it, the path
     * decides: "/thread.cgi/abc" lists thread abc, and "/thread.cgi/abc/0a1b/42.txt" serves an
     * attachment.
     */
    @Override
    public void execute(HttpRequest req, HttpResponse res)
	throws HttpProtocolException, IOException {
	String path = req.getPath();
	String str = req.getParameter("command");
	if (str != null) {
	    if (str.equals("post")) {
		postThreadRecord(req, res);
	    } else {
		String message = "要求されたURL " + req.getPath()
		    + " は見つかりませんでした。";
		throw new HttpProtocolException(message, HttpURLConnection.HTTP_NOT_FOUND);
	    }
	} else {
	    // The first pattern allows a single segment after the script name, so attachment paths,
	    // which have three segments, fall through to the second pattern.
	    if (path.matches("^/thread.cgi/[^/]+")) {
		printThreadList(req, res, getName(path));
	    } else if (path.matches("^/thread.cgi/([^/]+)/([0-9a-f]+)/(\\d+)\\.(.+)")) {
                responseAttachmentFile(req, res);
	    } else {
		String message = "要求されたURL " + req.getPath()
		    + " は見つかりませんでした。";
		throw new HttpProtocolException(message, HttpURLConnection.HTTP_NOT_FOUND);
	    }
	}
    }

    /**
     * 指定したスレッド名のレコードを抽出して、レコード一覧と投稿フォーム
     * を表示するHTMLドキュメントを出力する。
     * @param req 情報要求リクエスト
     * @param res データ送信レスポンス
     * @param recordName スレッド名
     * @exception HttpProtocolException 例外
     * @exception IOException 例外
     */
    private void printThreadList(HttpRequest req, HttpResponse res,
				String recordName)
	throws HttpProtocolException, IOException {

	// Records are built before anything is written, so a failure here becomes an
	// HttpProtocolException before any page output.
	String[] elements = getThreadRecords(recordName);
	String[] suffixs = getExtensionArray();
	// This "thread_" plus hex form of the name goes into the file parameter of both forms, and
	// postThreadRecord reads it back as "file".
	String name = "thread_" + toHexString(recordName);
	File cache = null;
	try {
	    cache = getCacheFile("list", recordName);

	} catch (UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	String description = "";
	// Inserted into the signature input, which makes that field read-only.
	String disabled = "readonly=\"readonly\"";
	PrintWriter pw = res.getWriter();
	super.printHeader(res, pw, recordName);
	super.printMenu(res, pw, recordName);

	pw.println("<form method=\"get\" action=\"/delete.cgi\">");
	pw.println("<p>");
	pw.println("<input type=\"hidden\" name=\"command\" value=\"comfirm-delete\"  />");
	pw.println("<input type=\"hidden\" name=\"file\" value=\"" + name + "\" />");
	pw.println("</p>");
	pw.println("<dl>");
	// Null means the cache file still did not exist after initialisation, so the list is left
	// empty.
	if (elements != null) {
	    for (int i = 0; i < elements.length; i++) {
		pw.println(elements[i]);
	    }
	}
	pw.println("</dl>");
	pw.println("<p>");
	String button = "<input type=\"submit\" value=\"レコード削除\" tabindex=\"2\" accesskey=\"d\" />";
	pw.println(button);
	pw.println("</p>");
	pw.println("</form>");

	// 編集フォーム部分
	pw.println("<form method=\"post\" action=\"/thread.cgi\" "
		+ "enctype=\"multipart/form-data\">");
	pw.println("<p>");
	pw.println("<input type=\"hidden\" value=\"post\" name=\"command\" />");
	pw.println("<input type=\"hidden\"  value=\"" + name + "\" name=\"file\" />");
	button = "<input type=\"submit\" value=\"投稿\" name=\"submit\" tabindex=\"1\" accesskey=\"w\" /> ";
	pw.println(button);
	description = "他のノードにも通知する ";
	// Browsers send an unchecked checkbox not at all, so postThreadRecord sees null and skips
	// notifying other nodes.
	button = "<input type=\"checkbox\" value=\"inform\" name=\"inform\" checked=\"checked\" tabindex=\"2\" accesskey=\"s\" />" + description;
	pw.println(button);
	description = "書き込み時刻に誤差";
	// When the value "error" is sent, postThreadRecord takes the fuzzy current time instead of the
	// exact one.
	button = "<input type=\"checkbox\" value=\"error\" name=\"error\" checked=\"checked\" tabindex=\"2\" accesskey=\"e\" />" + description + "<br>";
	pw.println(button);
	button = "名前:<input name=\"name\" size=\"15\" value=\"\" tabindex=\"3\" accesskey=\"n\" />";
	pw.println(button);
	button = " E-mail:<input name=\"mail\" size=\"15\" value=\"\" tabindex=\"4\" accesskey=\"m\" />";
	pw.println(button);
	button = " 署名:<input type=\"password\" name=\"signature\""
	    + " size=\"15\"" + disabled + "value=\"\" tabindex=\"5\" accesskey=\"p\" /><br>";
	pw.println(button);
	button = " 添付ファイル:<input type=\"file\" name=\"attach\" size=\"19\""
	    + " value=\"\" tabindex=\"6\" accesskey=\"a\" />";
	pw.println(button);
	button = " 拡張子:<select name=\"suffix\" size=\"1\" tabindex=\"7\">";
	pw.println(button);
	// The "AUTO" entry makes createBody detect the suffix from the part's Content-Type instead of
	// using the chosen one.
	if (suffixs != null) {
	    // 自動検出のオプションの挿入
	    pw.println("<option>" + "AUTO" + "</option>");
	    for (int i = 0; i < suffixs.length; i++) {
		button = "<option>" + suffixs[i] + "</option>";
		pw.println(button);
	    }
	}
	pw.println("</select>");
	pw.println("(最大: 10MB)<br>");
	pw.println("<textarea rows=\"5\" cols=\"70\" name=\"message\" tabindex=\"8\" accesskey=\"c\">");
	pw.println("</textarea>");
	pw.println("</p>");
	pw.println("</form>");
	super.printDeleteFile(res, pw, name);

	super.printFooter(res, pw);

	cache = null;
    }

    /**
     * 自動検出用の拡張子一覧表を返す。
     * @return 自動検出用の拡張子一覧表
     * @exception HttpProtocolException 例外
     */
    private String[] getExtensionArray() throws HttpProtocolException {
	// The keys of the suffix-to-MIME-type table are returned in Hashtable enumeration order, not
	// sorted, in an array sized to the table.
	Hashtable<String, String> table = config.getMediaTypeMappingTable();
	Enumeration<String> e = table.keys();
	String[] suffixs = new String[table.size()];
	for (int i = 0; e.hasMoreElements(); i++) {
	    String suffix = e.nextElement();
	    suffixs[i] = suffix;
	}
	return suffixs;
    }

    /**
     * スレッドレコードを抽出して、HTMLのタグ要素に変換したレコードの
     * 一覧を返す。キャッシュファイルがなければ初期化する。
     * @param recordName スレッド名
     * @return HTMLタグ要素を持つレコードの一覧
     * @exception HttpProtocolException 例外
     * @exception IOException 例外
     */
    private String[] getThreadRecords(String recordName)
	throws HttpProtocolException, IOException {

	Vector<Hashtable<String, String>> v = null;
	File cache = null;
	try {
	    cache = getCacheFile("thread", recordName);

	} catch (UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	String[] element = null;
	// ファイル名部分を取り出す
	String[] names = cache.getName().split("\\.");
	if (!cache.exists()) {
	    try {
		// キャッシュファイルを初期化する
		initCache(names[0]);

	    } catch (IOException e) {
		throw new HttpProtocolException("キャッシュファイルの初期化中に入出力エラーが発生しました。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	    }
	}
	// Checked again because initialisation may not have produced the file, in which case null is
	// returned.
	if (cache.exists()) {
	    String[] records = getCache(cache).getRecords();
	    v = createRecordList(records);
	    element = createThreadRecords(recordName, v);
	}
	return element;
    }

    /**
     * スレッド内のレコードをHTMLのタグ要素からなるフィールドテーブルと
     * して作成し、整列したうえでその本文を一覧にする。
     * @param recordName スレッド名
     * @param v キャッシュファイルから取り出したレコード一覧
     * @return HTMLタグ要素の一覧
     * @exception HttpProtocolException 例外
     */
    private String[] createThreadRecords(String recordName,
                                         Vector<Hashtable<String, String>> v)
	throws HttpProtocolException {
	// The size is fixed before the loop because the vector changes inside it. Removing the head
	// and appending its processed form converts each entry once and keeps the order: [a,b,c]
	// becomes [b,c,a'], then [c,a',b'], then [a',b',c'].
	int size = v.size();
	for (int i = 0; i < size; i++) {
	    Hashtable<String, String> table = v.remove(0);
	    table = createFieldTable(table);
	    table = createMessageRecord(recordName, table);
	    v.add(table);
	}
	Object[] o = v.toArray();
	// After sorting, only each table's rendered HTML body is kept, in sorted order.
	Arrays.sort(o, comparator);
	// 整列したレコードの本文を取り出す
	String[] records = new String[o.length];
	for (int i = 0; i < records.length; i++) {
	    Hashtable table = (Hashtable) o[i];
	    String body = (String) table.get("body");
	    records[i] = body;
	}

	return records;
    }

    /**
     * レコード本文の各フィールドを解析して、属性値のテーブルに追加する。
     * @param element 属性値のテーブル
     * @return フィールドを追加したテーブル
     * @exception HttpProtocolException 例外
     */
    private Hashtable<String, String>
    createFieldTable(Hashtable<String, String> element)
	throws HttpProtocolException {
	// The stored body looks like "name:Al<>body:hi<>suffix:png<>attach:...". Each piece must match
	// in full, with a known key and a non-empty value, so "x:1" or "name:" are ignored. The "body"
	// key is then overwritten with the message text alone.
	String body = element.get("body");
	String regex = "(body|name|mail|suffix|attach):(.+)";
	Pattern p = Pattern.compile(regex);
	String[] fields = body.split("<>");
	for (int i = 0; i < fields.length; i++) {
	    Matcher m = p.matcher(fields[i]);
	    if (m.matches()) {
		String key = m.group(1);
		String value = m.group(2);
		element.put(key , value);
	    }
	}
	return element;
    }

    /**
     * フィールドテーブルからレコード表示用のHTMLタグ要素を生成し、
     * 時刻、識別子、本文だけのテーブルにして返す。
     * @param recordName スレッド名
     * @param table フィールドテーブル
     * @return 時刻、識別子、HTMLタグ要素の本文からなるテーブル
     * @exception HttpProtocolException 例外
     */
    private Hashtable<String, String>
    createMessageRecord(String recordName,
                        Hashtable<String, String> table)
	throws HttpProtocolException {
	String time = table.get("time");
	String id = table.get("id");
	// The id must have at least eight characters. Its first eight form the anchor "r"+digest,
	// which matches the "#r" fragment that postThreadRecord redirects to.
	String digest = id.substring(0, 8);
	String body = table.get("body");
	String name = table.get("name");
	String mail = table.get("mail");
	String suffix = table.get("suffix");
	String attach = table.get("attach");
	long date = 0;
	try {
	    // The stored time is treated as seconds and scaled to milliseconds for Date, so "12"
	    // becomes 12000.
	    date = 1000 * Long.parseLong(time);

	} catch (NumberFormatException e) {
	    String message = "識別子 " + id
		+ " の日付の書式が不正です。";
	    throw new HttpProtocolException(message, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	if (name == null) {
	    name = "名無しさん";
	}
	if (mail != null) {
	    mail =  " [" + mail + "] ";
	} else {
	    mail = "";
	}

	String anchor = "";
	// A download link is shown only when both suffix and attach fields exist. Its path has the
	// /thread.cgi/name/id/time.suffix shape that execute routes to responseAttachmentFile.
	if (suffix != null && attach != null) {

	    String encRecordName = "";
	    try {
		encRecordName = encode(recordName);

	    } catch (UnsupportedEncodingException e) {
		throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	    }
	    String extension = escapeHtml(time + "." + suffix);
	    String filename = " <a href=\"/thread.cgi/" + encRecordName
		+ "/" + id + "/" + extension + "\">" + extension  + "</a> ";
	    // The size comes from decoding the whole attachment, and integer division truncates it, so
	    // 3000 bytes shows as 2KB and anything under 1024 bytes as 0KB.
	    long length = decodeBuffer(attach).length;
	    anchor = filename + "(" + length / 1024 + "KB)";
	}
	// SimpleDateFormat formats in the JVM's default time zone.
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	Date d = new Date(date);
	String text = df.format(d);
	String t = createLink(body);
	try {
	    body = createBracketLink(t);

	} catch (UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	String dt = "<dt id=\"r" + digest + "\">";
	String checked = "";
	// The radio value "time/id" is what the delete form submits as "record".
	String dt_ = "<input type=\"radio\" name=\"record\" "
	    + checked + "value=\"" + time + "/" + id
	    + "\" tabindex=\"1\" accesskey=\"s\"/>" + digest
	    + " <span class=\"name\">" + name + "</span> "
	    + mail + text + anchor + "</dt><dd>" + body + "<br><br></dd>";
	dt += dt_;
	// The same table is reused and keeps only time, id and the finished HTML as body, which are
	// the keys the comparator and createThreadRecords read.
	table.clear();
	table.put("time", time);
	table.put("id", id);
	table.put("body", dt);

	return table;
    }

    /**
     * ファイルからキャッシュオブジェクトを生成して返す。
     * @param recordFile スレッドレコードファイル
     * @return キャッシュオブジェクト
     * @exception HttpProtocolException 例外
     */
    private Cache getCache(File recordFile) throws HttpProtocolException {

	// Each failure to construct the Cache is turned into a 500 HttpProtocolException.
	Cache cache = null;
	try {
	    cache = new Cache(recordFile);

	} catch (NullPointerException e) {
	    String message = "引数で指定されたファイル "
		+ recordFile.getName() + " がnullでした。";
	    throw new HttpProtocolException(message, HttpURLConnection.HTTP_INTERNAL_ERROR);
	} catch (FileNotFoundException e) {
	    String message = "引数で指定されたファイル "
		+ recordFile.getName() + " が存在しません。";
	    throw new HttpProtocolException(message, HttpURLConnection.HTTP_INTERNAL_ERROR);

	} catch (IOException e) {
	    throw new HttpProtocolException("ファイルの入出力中にエラーが発生しました。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	return cache;
    }

    private void responseAttachmentFile(HttpRequest req, HttpResponse res)
        throws IOException, HttpProtocolException {

        Cache cache = null;
        String path = req.getPath();

        // The list comes back as record name, hex name, id, time and suffix, and is consumed in
        // that order.
        LinkedList<String> list = parseAttachmentPath(path);
        String recordName = list.removeFirst();
	String name = list.removeFirst();
	String id = list.removeFirst();
	String time = list.removeFirst();
	String suffix = list.removeFirst();
	File cacheFile = null;
	try {
	    cacheFile = getCacheFile("thread", recordName);

	} catch (UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	cache = getCache(cacheFile);

	long dateKey = 0;
	try {
	    // The path pattern guarantees digits only, but a value too large for long still throws and
	    // becomes a 500.
	    dateKey = Long.parseLong(time);
	} catch (NumberFormatException e) {
	    String message = "要求されたパス " + path
		+ " の日付の書式が不正です。";
	    throw new HttpProtocolException(message, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	String s = null;
	try {
	    s = cache.searchRecord(dateKey, id);

	} catch (IOException e) {
	    throw new HttpProtocolException("ファイルの入出力中にエラーが発生しました。", HttpURLConnection.HTTP_INTERNAL_ERROR);

	} catch (NumberFormatException e) {
	    String message = "要求されたパス " + path
		+ " の日付の書式が不正です。";
	    throw new HttpProtocolException(message, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	String notFound = "要求されたパス " + path + " は見つかりませんでした。";
	if (s == null) {
	    throw new HttpProtocolException(notFound, HttpURLConnection.HTTP_NOT_FOUND);
	}
	// The single found line is wrapped in an array so the same parsing as the listing turns it
	// into a field table.
	String[] record = {s};
	Vector<Hashtable<String, String>> v = createRecordList(record);
	Hashtable<String, String> table = v.firstElement();
	table = createFieldTable(table);
	if (table.get("attach") == null) {
	    throw new HttpProtocolException(notFound, HttpURLConnection.HTTP_NOT_FOUND);
	}
	byte[] b = decodeBuffer(table.get("attach"));

	// Content-Length is the decoded byte count, not the Base64 length.
	res.addHeader("Content-Length", Long.toString(b.length));

	// 拡張子に対応したContent-TypeをMIMEタイプで提供する。一致する
	// ものがない場合はapplication/octet-streamとする。
	Hashtable<String, String> mime = config.getMediaTypeMappingTable();
	String type = "application/octet-stream";
	// A suffix missing from the table falls back to application/octet-stream.
	if (mime.containsKey(suffix)) {
	    type = mime.get(suffix);
	}
	res.setContentType(type);
	// Quotes, backslashes, CR and LF become underscores so the name cannot break out of the quoted
	// header value; "12.a\"b" becomes "12.a_b".
	String disposition = (time + "." + suffix).replaceAll("[\"\\\\\\r\\n]", "_");

	res.addHeader("Content-disposition",
		      "attachment; filename=\"" + disposition + "\"");

	// 応答送信
	BufferedOutputStream bos
	    = new BufferedOutputStream(res.getOutputStream());
	bos.write(b, 0, b.length);
	bos.flush();
	bos.close();
	bos = null;

	cache = null;
    }

    private LinkedList<String> parseAttachmentPath(String path)
	throws HttpProtocolException {

        LinkedList<String> list = new LinkedList<String>();

        // This is the same pattern execute matched, and the assert records that this method is
        // only reached for matching paths. For example, "/thread.cgi/abc/0a1b/42.txt" yields the
        // decoded "abc", its toHexString form, "0a1b", "42" and "txt".
        String regex = "^/thread.cgi/([^/]+)/([0-9a-f]+)/(\\d+)\\.(.+)";
	Pattern p = Pattern.compile(regex);
	Matcher m = p.matcher(path);
	boolean matched = m.matches();
	assert matched;
	String recordName = "";
	String name = "";
	try {
	    recordName = decode(m.group(1));
	    name = toHexString(recordName);

	} catch (UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
        list.addLast(recordName);
        list.addLast(name);
	list.addLast(m.group(2)); // id
	list.addLast(m.group(3)); // time
	list.addLast(m.group(4)); // suffix

	return list;
    }

    private byte[] decodeBuffer(String attach)
	throws HttpProtocolException {
	byte[] b = null;
	try {
	    // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, and
	    // malformed input raises IllegalArgumentException, which becomes a 500.
	    b = Base64.getMimeDecoder().decode(attach);

	} catch (IllegalArgumentException e) {
	    throw new HttpProtocolException("BASE64のデコーディング中に入出力エラーが発生しました。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	return b;

    }

    /**
     * リクエストからレコードを生成してスレッドのキャッシュに追記し、
     * スレッド表示へリダイレクトする。指定があれば他のノードへ更新を
     * 通知し、通知先が見つからないときは3秒間隔で再試行する。
     * @param req 編集要求特性つきHTTPコネクション
     * @param res 編集結果レスポンスつきHTTPコネクション
     * @exception HttpProtocolException 例外
     * @exception IOException 例外
     */
    private void postThreadRecord(HttpRequest req, HttpResponse res)
	throws HttpProtocolException, IOException {
	// "file" carries the "thread_" plus hex name written by printThreadList.
	String recordName = req.getParameter("file");
	String str = req.getParameter("error");
	long date = 0;
	if (str != null && str.equals("error")) {
	    date = Time.getCurrentFuzzyTime();
	} else {
	    date = Time.getCurrentTime();
	}
	// Stored as the record's time field, which createMessageRecord later multiplies by 1000.
	String dateKey = Long.toString(date);

	String body = createBody(req);
	// body部分のMD5値を計算する
	String digest = null;
	try {
	    // The body's digest becomes the record id, so identical bodies share an id and differ only
	    // by time key.
	    digest = getMD5(body);

	} catch (UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);

	} catch (NoSuchAlgorithmException e) {
	    throw new HttpProtocolException("指定されたハッシュ関数のアルゴリズムはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	// The appended line is "time<>digest<>body", with the same "<>" separator that
	// createFieldTable splits on.
	String line = dateKey + "<>" + digest + "<>" + body;
	File f = getCacheFile(recordName);
	Cache cache = getCache(f);
	try {
	    cache.append(line);

	} catch (FileNotFoundException e) {
	    String message = "引数で指定されたファイル "
		+ f.getName() + " が存在しません。";
	    throw new HttpProtocolException(message, HttpURLConnection.HTTP_INTERNAL_ERROR);

	} catch (IOException e) {
	    throw new HttpProtocolException("ファイルの入出力中にエラーが発生しました。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	// 自動的にリダイレクトする。表示用URLの生成
	String name = "";
	try {
	    // The thread name is recovered from the "thread_" form and URL-encoded so the redirect
	    // lands on the listing path.
	    name = toString(detectBasename(recordName));
	    name = encode(name);

	} catch (UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	String id = "#r" + digest.substring(0, 8);
	res.addHeader("Location", "/thread.cgi/" + name + id);
	res.setStatusCode(HttpURLConnection.HTTP_MOVED_TEMP);
	// The writer is closed before the notification loop, so the redirect response is finished
	// before any retry sleeps.
	PrintWriter pw = res.getWriter();
	pw.flush();
	pw.close();

	// 生成した時刻を使って更新情報の広報を行う
	int retc = config.getRetrySearchMax();
	// There are up to retc attempts. A found node is informed once and the loop ends, a missing
	// node costs a 3-second sleep, and any exception is printed and the next attempt follows
	// without sleeping. With retc 3 and no node, that is about 9 seconds.
	long retryInterval = 3 * 1000; // 3秒ごとに再試行する
	str = req.getParameter("inform");
	if (str != null && str.equals("inform")) {
	    for(int retry = 1; retry <= retc; retry++) {
		try {
		    // 通知先のノードを取得する
		    String node = getGlobalNodeAddress();
		    if (node != null) {
			informUpdate(node, date, recordName, digest);
			break;
		    }
		    Thread.sleep(retryInterval);

		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * リクエストパラメータから連結したボディ文字列を作る。
     * @param req 編集要求特性つきHTTPコネクション
     * @return 連結したボディ文字列
     * @exception HttpProtocolException 例外
     */
    private String createBody(HttpRequest req) throws HttpProtocolException {

	// An absent or empty message is rejected with a 500 before any field is built.
	String name = req.getParameter("name");
	String mail = req.getParameter("mail");
	String signature = req.getParameter("signature");
	String message = req.getParameter("message");
	String suffix = "";
	if (message == null || message.length() == 0) {
	    String m = "メッセージが入力されていません。";
	    throw new HttpProtocolException(m, HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	// Each field is appended with a trailing "<>", and the final one is stripped on return.
	StringBuffer buffer = new StringBuffer();
	if (name != null && name.length() != 0) {
	    // Escaping < and > keeps tags out of the page and keeps the "<>" separator from appearing
	    // inside a field value.
	    name = name.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	    buffer.append("name:" + name + "<>");
	}
	if (mail != null && mail.length() != 0) {
	    mail = mail.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	    buffer.append("mail:" + mail + "<>");
	}
	if (message.length() != 0) {
	    // 本文のHTMLエスケープ
	    message = message.replaceAll("<", "&lt;");
	    message = message.replaceAll(">", "&gt;");
	    // Turning line breaks into <br> keeps the field on one line, so createFieldTable's ".+"
	    // can match all of it.
	    message = message.replaceAll("\\r?\\n", "<br>");
	    buffer.append("body:" + message + "<>");
	}
	// An empty or absent filename in Content-Disposition means no file was chosen, so no suffix or
	// attach field is added.
	Map part = req.getPart("attach");
	String disposition = (String) part.get("Content-Disposition");
	Pattern p = Pattern.compile("filename=\"([^\"]*)\"");
	Matcher m = p.matcher(disposition);
	if (m.find() && !m.group(1).equals("")) {
	    String attach = (String) part.get("attach");
	    suffix = req.getParameter("suffix");
	    if (suffix.equals("AUTO")) {
		suffix = detectExtension(part);
	    }
	    // CR and LF are removed because the suffix later becomes part of the download filename.
	    suffix = suffix.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
		.replaceAll("[\\r\\n]", "");
	    buffer.append("suffix:" + suffix + "<>");
	    // 添付ファイルのBASE64エンコード
	    buffer.append("attach:" + encodeBase64(attach) + "<>");
	}
	// For example, "name:Al<>body:hi<>" becomes "name:Al<>body:hi".
	return buffer.toString().replaceAll("<>$", "");
    }

    /**
     * MIMEタイプを検出して拡張子を取得する。デフォルトの拡張子(bin)
     * @param part HTTPパートのテーブル
     * @return MIMEタイプから取り出した拡張子
     */
    private String detectExtension(Map part) {
	// The first run shaped like "type/subtype" is compared with the table's values. The first key
	// found in Hashtable order wins, and "bin" is used when none matches.
	String regex = "([^/]+/[^/]+)";
	String type = (String) part.get("Content-Type");
	Pattern p = Pattern.compile(regex);
	Matcher m = p.matcher(type);
	boolean found = m.find();
	assert found;
	String s = m.group();

	Hashtable<String, String> table
	    = config.getMediaTypeMappingTable();
	Enumeration<String> e = table.keys();
	String suffix = "bin";
	while (e.hasMoreElements()) {
	    String key = e.nextElement();
	    String value = table.get(key);
	    if (value.equals(s)) {
		suffix = key;
		break;
	    }
	}
	return suffix;
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped again; "1.a<b" becomes
     * "1.a&lt;b".
     */
    private String escapeHtml(String s) {
	return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
	    .replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    private String encodeBase64(String attach)
	throws HttpProtocolException {
	byte[] b = null;
	try {
	    // ISO-8859-1 maps each char 0–255 to one byte, so a string holding raw bytes as such chars
	    // converts back byte for byte.
	    b = attach.getBytes("ISO-8859-1");

	} catch (UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpURLConnection.HTTP_INTERNAL_ERROR);
	}
	return Base64.getEncoder().encodeToString(b);
    }
}
