/*
 * Renders the shared parts of XHTML pages for CGI plug-ins and keeps a local change-log file in
 * step with records fetched from other nodes. Pages are built on one writer in the order header,
 * menu, content, footer, and the footer closes that writer. Records are strings of "<>"-separated
 * fields, timestamp then id then an optional body. The regex helpers classify them, and
 * createRecordList turns a log into Hashtables, dropping records named by later remove lines.
 * initCache fills a missing or partial log through the shared networkCacheAgent and cacheManager,
 * and hex helpers map names and suffixes to file paths.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.cache.Cache;
import net.sourceforge.welvevik.cache.CacheManager;
import net.sourceforge.welvevik.cache.NetworkCacheAgent;
import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.node.NodeList;
import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.util.Config;

/**
 * シンゲツCGIが実行する外部のモジュールの基底クラス。
 * 外部のモジュールはPlugInクラスを継承する必要がある。
 */
public abstract class PlugIn extends CGI {
    
    /** レコードのフィールド名とファイルの種類 */
    public static final String FIELD_NAME_TIMESTAMP = "time";
    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_BODY = "body";
    public static final String FIELD_NAME_TYPE = "type";
    public static final String FIELD_NAME_LINK = "link";
    public static final String FIELD_NAME_NAME = "name";
    public static final String FIELD_NAME_MAIL = "mail";
    public static final String FIELD_NAME_SUFFIX = "suffix";
    public static final String FIELD_NAME_ATTACH = "attach";
    public static final String FIELD_NAME_BASE_STAMP = "base_stamp";
    public static final String FIELD_NAME_BASE_ID = "base_id";
    public static final String FIELD_NAME_REMOVE_STAMP = "remove_stamp";
    public static final String FIELD_NAME_REMOVE_ID = "remove_id";
    /**
     * The three type values are the ones offered by the type radio buttons in printCreateFile and
     * the cgi names accepted by createBracketLink.
     */
    public static final String TYPE_LIST = "list";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_THREAD = "thread";

    /** Config */
    private Config config = Config.getInstance();
    /** <code>Arrays.binarySearch</code>のためのComparator */
    private Comparator comparator = new SearchRemoveRecordComparator();
    /** ネットワークキャッシュのエージェント */
    private NetworkCacheAgent networkCacheAgent = new NetworkCacheAgent();
    /** CacheManager */
    private CacheManager cacheManager = new CacheManager();


    /**
     * コンテンツ実行メソッド
     * シンゲツCGIはこのメソッドをよぶ。
     * コンテンツを生成する内容を記述する。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @throws HttpProtocolException HTTPレスポンスの生成に失敗したとき
     * @throws IOException 入出力エラーの場合
     */
    public abstract void execute(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException;
    

    /** 
     * ページのヘッダーを出力する。
     * @param printWriter PrintWriterオブジェクト　<code>nul</code>でもよい
     * @param response HTTPレスポンス
     * @param title　タイトル
     * @throws HttpProtocolException HTTPレスポンスの生成に失敗したとき
     * @throws IOException 入出力エラーが発生した場合
     */
    protected void printHeader(HttpResponse response, PrintWriter printWriter, String title)
	throws HttpProtocolException, IOException {

	// A null writer is replaced by the response's writer, so callers may pass null or share one
	// writer across header, menu and footer.
	if (printWriter == null) {
	    printWriter = response.getWriter();
	}
	//<PrintWriterオブジェクトが入手出来なかった場合>
	assert printWriter != null;

	// Only the XML prolog and head are written here; the body element is opened by printMenu, so
	// the two must be called in that order before any content.
	printWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	printWriter.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">");
	printWriter.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\">");
	printWriter.println("<head>");
	printWriter.println("<meta http-equiv=\"Content-Language\" content=\"ja\" />");
	printWriter.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
	// The title goes through the parent class escape, not the override in this class, so newlines
	// in it are not turned into <br>.
	printWriter.println(new StringBuffer().append("<title>").append(super.escape(title)).append("</title>").toString());
	printWriter.println("<link rev=\"made\" href=\"mailto:maintainer@project.example\" />");
	printWriter.println("<link rel=\"contents\" href=\"/list.cgi\" />");
	printWriter.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/default.css\" />");
	printWriter.println("</head>");
    }
    

    /** 
     * ページのメニューを出力する。
     * @param printWriter PrintWriterオブジェクト。<code>null</code>でもよい。
     * @param response HTTPレスポンス
     * @param keyword キーワード
     * @throws HttpProtocolException HTTPレスポンスの生成に失敗したとき
     * @throws IOException 入出力エラーが発生した場合
     */
    protected void printMenu(HttpResponse response, PrintWriter printWriter, String keyword)
	throws HttpProtocolException, IOException {
	
	if(printWriter == null) {
	    printWriter = response.getWriter();
	}
	// The keyword is URL-encoded for the search link's path and separately HTML-escaped for the
	// heading text.
	String escapedKey = encode(keyword);

	assert(printWriter != null);

	// Opens the body element that printFooter closes.
	printWriter.println("<body>");
	printWriter.println("<p class=\"head\">");
	printWriter.println("<a href=\"/gateway.cgi\">トップ</a> | ");
	printWriter.println("<a href=\"/list.cgi\">メニュー</a> | ");
	printWriter.println("<a href=\"/gateway.cgi/create\">新規作成</a> | ");
	printWriter.println("<a href=\"/gateway.cgi/index\">一覧</a> | ");
	printWriter.println("<a href=\"/gateway.cgi/history\">更新履歴</a> | ");
	printWriter.println("<a href=\"/gateway.cgi/update\">新着情報</a> | ");
	printWriter.println("<a href=\"/gateway.cgi/search\">検索</a>");
	printWriter.println("</p>");
	printWriter.println(new StringBuffer().append("<h1><a href=\"/gateway.cgi/search/").append(escapedKey).append("\" class=\"title\" title=\"検索\">").append(super.escape(keyword)).append("</a></h1>").toString());
    }
    

    /** 
     * 新規作成のためのフォームを出力
     * @param printWriter PrintWriterオブジェクト。<code>null</code>でも良い。
     * @param response レスポンスオブジェクト
     * @param fileName ファイル名
     * @throws HttpProtocolException HTTPレスポンスの生成に失敗したとき
     * @throws IOException 入出力エラーが発生した場合
     */
    protected void printCreateFile(HttpResponse response, PrintWriter printWriter, String fileName) throws HttpProtocolException, IOException {

	if(printWriter == null) {
	    printWriter = response.getWriter();
	}

	// The form sends command=create, the file name, the chosen type (list, thread or note) and a
	// name to /list.cgi by GET.
	printWriter.println("<form method=\"get\" action=\"/list.cgi\">");
	printWriter.println("<p>");
	printWriter.println("<input type=\"hidden\" name=\"command\" value=\"create\" />");
	printWriter.println(new StringBuffer().append("<input type=\"hidden\" name=\"file\" value=\"").append(fileName).append("\" />").toString());
	printWriter.println("<input type=\"submit\" value=\"新規作成\" name=\"submit\" tabindex=\"1\" accesskey=\"w\" />");
	printWriter.println("<input type=\"radio\" value=\"list\" name=\"type\" tabindex=\"2\" accesskey=\"t\" />リスト ");
	printWriter.println("<input type=\"radio\" value=\"thread\" name=\"type\" tabindex=\"2\" accesskey=\"t\" />スレッド ");
	printWriter.println("<input type=\"radio\" value=\"note\" name=\"type\" tabindex=\"2\" accesskey=\"t\" />ノート ");
	printWriter.println("<br>");
	printWriter.println("名前: <input name=\"name\" size=\"19\" value=\"\" tabindex=\"3\" accesskey=\"t\" />");
	printWriter.println("</p>");
	printWriter.println("</form>");

    }
    

    /** 
     * 削除フォームを出力
     * @param printWriter PrintWriterオブジェクト。<code>null</code>でも良い
     * @param response レスポンスオブジェクト
     * @param fileName ファイル名
     * @throws HttpProtocolException HTTPレスポンスの生成に失敗したとき
     * @throws IOException 入出力エラーが発生した場合
     */
    protected void printDeleteFile(HttpResponse response, PrintWriter printWriter, String fileName) throws HttpProtocolException, IOException {

	if(printWriter == null) {
	    printWriter = response.getWriter();
	}

	// The size comes from the change-log file for this name; a missing file has length 0 and shows
	// as 0MB.
	long fileLength = getCacheFile(fileName).length();
	String sizeString = new StringBuffer().append(getLengthByMB(fileLength)).append("MB").toString();

	printWriter.println("<form method=\"get\" action=\"/delete.cgi\">");
	printWriter.println("<p>");
	printWriter.println("<input type=\"submit\" value=\"ファイル削除\" tabindex=\"6\" accesskey=\"d\" />");
	printWriter.println("<input type=\"hidden\" name=\"command\" value=\"comfirm-file-delete\" />");
	printWriter.println(new StringBuffer().append("<input type=\"hidden\" name=\"file\" value=\"").append(fileName).append("\" />").append(sizeString).toString());
	printWriter.println("</p>");
	printWriter.println("</form>");
    }
    
    
    /** 
     * ページのフッターを出力
     * @param printWriter PrintWriterオブジェクト。<code>nul</code>でもよい。
     * @param response HTTPレスポンス
     * @throws HttpProtocolException HTTPレスポンスの生成に失敗したとき
     * @throws IOException 入出力エラーが発生した場合
     */
    protected void printFooter(HttpResponse response, PrintWriter printWriter) 
	throws HttpProtocolException, IOException {

	if(printWriter == null) {
	    printWriter = response.getWriter();
	}
	//<PrintWriterオブジェクトが入手出来なかった場合>
	assert printWriter != null;

	// After closing body and html the writer is flushed and closed, so this must be the last
	// output call for the response.
	printWriter.println("</body>");
	printWriter.println("</html>");
	printWriter.flush();
	printWriter.close();
    }


    /**
     * 文字列を16進数表現の文字列に変換
     * @param str 元の文字列
     * @return 16進数表現の文字列
     * @throws UnsupportedEncodingException
     */
    public String toHexString(String str) throws UnsupportedEncodingException {

	// Bytes come from the configured general encoding, and each is masked to 0-255 and padded to
	// two digits; for example, byte 0x0A gives "0A" rather than "A". The result is upper-cased,
	// and toString(String) reverses it.
	byte[] bytes = str.getBytes(config.getGeneralEncoding());
	StringBuffer result = new StringBuffer();
	for(int i = 0; i < bytes.length; i++){
	    int b = bytes[i] & 0xff;
	    if(b<0x10) result.append("0");
	    result.append(Integer.toHexString(b));
	}
	return result.toString().toUpperCase();
    }


    /**
     * 管理者のIPアドレスかチェックする
     * @param remoteAddr IPアドレス
     * @return 判定
     */
    public boolean isAdminHostAddress (String remoteAddr) {
	// The configured admin address is a regex, compiled on each call, that must match the whole
	// address and not just a part of it.
	Pattern pattern = Pattern.compile(config.getAdminHostAddress());
	Matcher matcher = pattern.matcher(remoteAddr);
	return matcher.matches();
    }

    
    /**
     * 一方向ハッシュのMD5値を得る
     * @param str 元の文字列
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public String getMD5(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException {

	// MD5 yields 16 bytes, so the result is always 32 hex characters; unlike toHexString the
	// digits stay lower case.
	MessageDigest md = MessageDigest.getInstance("MD5");
	byte[] bytes = str.getBytes(config.getGeneralEncoding());
	md.update(bytes, 0, bytes.length);
	byte[] result = md.digest();

	StringBuffer hexed = new StringBuffer();
	for(int i = 0; i < result.length; i++){
	    int b = result[i] & 0xff;
	    if(b<0x10) hexed.append("0");
	    hexed.append(Integer.toHexString(b));
	}
	return hexed.toString();
    }
    
    /**
     * 16進数表現の文字列を通常の文字列へ変換
     * @param str 元の文字列
     * @return デコードされた文字列
     * @throws NumberFormatException
     * @throws UnsupportedEncodingException
     */
    public String toString(String str) throws UnsupportedEncodingException, NumberFormatException {

	// Reads the input two characters at a time as hex; for example, "0A41" gives bytes 0x0A and
	// 0x41, which are decoded with the configured encoding. An odd trailing character is ignored,
	// and a non-hex pair throws NumberFormatException.
	int radix = 16;
	String encoding = config.getGeneralEncoding();
	byte[] bytes = new byte[str.length() / 2];
	for(int i = 0; i < bytes.length; i++) {
	    String hi = String.valueOf(str.charAt(2 * i));
	    String lo = String.valueOf(str.charAt(2 * i + 1));
	    int b = Integer.parseInt( (hi + lo), radix);
	    bytes[i] = (byte)(b & 0xff);
	}
	return new String(bytes, encoding);

    }
    
    /**
     * ファイルパスの最後の部分をデコードしたファイル名を取得する。
     * @param path ファイルパス
     * @return デコードされたファイル名
     * @throws UnsupportedEncodingException
     */
    public String getName(String path) throws UnsupportedEncodingException {
	// Takes the text after the last slash, or the whole path when there is none, and decodes it;
	// for example, "/gateway.cgi/search/abc" gives decode("abc").
	String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
	return (decode(fileName));
    }


    /**
     * 変更ログファイルを指すFileインスタンスを返す。
     * @param fileName ファイル名
     * @return インスタンス
     */
    public File getCacheFile(String fileName) {
	// The path is the data directory, the separator, the name, a dot and the configured extension;
	// the file is neither created nor checked here.
	StringBuffer result = new StringBuffer();
	result.append(config.getDataDirectory());
	result.append(File.separator);
	result.append(fileName);
	result.append(".");
	result.append(config.getDataFileExtension());
	File file = new File(result.toString());
	return file;
    }


    /**
     * サフィックス付き地変更ログファイルを指すFileインスタンスを返す。
     * @param fileName ファイル名
     * @param suffix サフィックス
     * @return インスタンス
     * @throws UnsupportedEncodingException
     */
    public File getCacheFile(String fileName, String suffix) throws UnsupportedEncodingException {
	// The suffix is written as upper-case hex after an underscore, the same form that
	// detectBasename and detectType parse back.
	String hexSuffix = toHexString(suffix);
	StringBuffer result = new StringBuffer();
	result.append(config.getDataDirectory());
	result.append(File.separator);
	result.append(fileName);
	result.append("_");
	result.append(hexSuffix);
	result.append(".");
	result.append(config.getDataFileExtension());
	File file = new File(result.toString());
	return file;
    }

    
    /**
     * ファイルの容量をバイトからメガバイトへ換算。
     * @param length ファイルの長さ
     */
    public long getLengthByMB(long length) {
	// Integer division twice truncates: 1,572,864 bytes gives 1, and anything under 1,048,576
	// gives 0.
	long k = 1024L;
	long result = length / k / k;
	return result;
    }

    /**
     * 記事との内部リンクのタグに変換する。
     * [[list/name]]など。
     * @param str 変換する本文
     * @throws UnsupportedEncodingException
     */
    public String createBracketLink(String str) throws UnsupportedEncodingException {

	/*
	 * ひとつ目のマッチャー
	 * [[name]]形式。
	 */
	StringBuffer stringBuffer1 = new StringBuffer();
	// Pass one handles [[name]]. The name may not contain a slash or a closing bracket, which
	// leaves the other three forms for later passes. For example, [[foo]] becomes a link to the
	// encoded foo with [[foo]] as its text.
	Pattern pattern1 = Pattern.compile("\\[\\[([^/\\]]+)\\]\\]");
	Matcher matcher1 = pattern1.matcher(str);

	while(matcher1.find()) {
	    String name = matcher1.group(1);
	    String escapedName = encode(name);
	    // quoteReplacement stops any $ or backslash in the built tag from being read as a group
	    // reference by appendReplacement.
	    matcher1.appendReplacement(stringBuffer1, Matcher.quoteReplacement(new StringBuffer().append("<a href=\"").append(escapedName).append("\">").append("[[").append(name).append("]]</a>").toString()));
	}
	matcher1.appendTail(stringBuffer1);
	String firstResult = stringBuffer1.toString();

	/*
	 * ふたつ目のマッチャー
	 * [[name/id]]形式。
	 */
	StringBuffer stringBuffer2 = new StringBuffer();
	// Pass two runs on pass one's output and handles [[name/id]] with a lower-case hex id, linking
	// to anchor r plus the id; for example, [[foo/1a]] links to the encoded foo followed by #r1a.
	// A slash right after the opening brackets cannot start this pattern or pass one's, so
	// [[/type/...]] forms reach passes three and four untouched.
	Pattern pattern2 = Pattern.compile("\\[\\[([^/]+)/([0-9a-f]+)\\]\\]");
	Matcher matcher2 = pattern2.matcher(firstResult);
	
	while(matcher2.find()) {
	    String bracket = matcher2.group(0);
	    String name = matcher2.group(1);
	    String id = matcher2.group(2);
	    String escapedName = encode(name);
	    matcher2.appendReplacement(stringBuffer2, Matcher.quoteReplacement(new StringBuffer().append("<a href=\"").append(escapedName).append("#r").append(id).append("\">").append(bracket).append("</a>").toString()));
	}
	matcher2.appendTail(stringBuffer2);
	String secondResult = stringBuffer2.toString();

	/*
	 * みっつ目のマッチャー
	 * [[/cgi_name/name]]形式。
	 */
	StringBuffer stringBuffer3 = new StringBuffer();
	// Pass three handles [[/list/name]], [[/note/name]] and [[/thread/name]], linking to that
	// type's cgi path; for example, [[/note/foo]] links to /note.cgi/ plus the encoded foo. The
	// name excludes a slash, so the form with a trailing /id is left for pass four.
	Pattern pattern3 = Pattern.compile("\\[\\[/(list|note|thread)/([^/\\]]+)\\]\\]");
	Matcher matcher3 = pattern3.matcher(secondResult);

	while(matcher3.find()) {
	    String bracket = matcher3.group(0);
	    String cgiName = matcher3.group(1);
	    String name = matcher3.group(2);
	    String escapedName = encode(name);
	    matcher3.appendReplacement(stringBuffer3, Matcher.quoteReplacement(new StringBuffer().append("<a href=\"/").append(cgiName).append(".cgi/").append(escapedName).append("\">").append(bracket).append("</a>").toString()));
	}
	matcher3.appendTail(stringBuffer3);
	String thirdResult = stringBuffer3.toString();
	    

	/*
	 * よっつ目のマッチャー
	 * [[/cgi_name/name/id]]形式。
	 */
	StringBuffer stringBuffer4 = new StringBuffer();
	// Pass four handles [[/type/name/id]] and adds the #r anchor. The name may itself contain
	// slashes, and backtracking takes the last slash-and-hex part as the id; for example,
	// [[/list/foo/0f]] links to /list.cgi/ plus the encoded foo and #r0f.
	Pattern pattern4 = Pattern.compile("\\[\\[/(list|note|thread)/([^\\]]+)/([0-9a-f]+)\\]\\]");
	Matcher matcher4 = pattern4.matcher(thirdResult);

	while(matcher4.find()) {
	    String bracket = matcher4.group(0);
	    String cgiName = matcher4.group(1);
	    String name = matcher4.group(2);
	    String id = matcher4.group(3);
	    String escapedName = encode(name);
	    matcher4.appendReplacement(stringBuffer4, Matcher.quoteReplacement(new StringBuffer().append("<a href=\"/").append(cgiName).append(".cgi/").append(escapedName).append("#r").append(id).append("\">").append(bracket).append("</a>").toString()));
	}
	matcher4.appendTail(stringBuffer4);
	String fourthResult = stringBuffer4.toString();

	return fourthResult;
    }

    /**
     * URLと&gt;&gt;00000000形式の参照をリンクのタグに変換する。
     */
    public String createLink(String str) {
	// URLs are linked first, with the matched text as both href and link text. The second step
	// expects text that is already escaped, where >> has become &gt;&gt;. It links &gt;&gt;
	// followed by eight lower-case hex digits to anchor r plus those digits; for example,
	// &gt;&gt;0123abcd links to #r0123abcd.
	String firstResult = str.replaceAll("(https|ftp|shttp|http)://[-_.!~*'()a-zA-Z0-9;\\/?:@&=+$,%#]+", "<a href=\"$0\">$0</a>");
	return firstResult.replaceAll("&gt;&gt;([0-9a-f]{8})", "<a href=\"#r$1\">$0</a>");
    }

    /**
     * 本文のエスケープ。
     * @param str 対象文字列
     * @return エスケープされた文字列
     */
    public String escape(String str) {
	// Escaping runs before the newline replacement, so the inserted <br> tags stay markup while a
	// <br> typed in the text is escaped and stays visible text. Both CRLF and LF become <br>.
	String result = super.escape(str);
	result = result.replaceAll("\\r?\\n", "<br>");
	return result;
    }

    /**
     * 本文のアンエスケープ。
     * @param str 対象文字列
     * @return アンエスケープされた文字列
     */
    public String unescape(String str) {
	// The order mirrors escape: <br> becomes CRLF before the parent unescape, so an escaped
	// &lt;br&gt; from user text comes back as literal text and not as a line break.
	String result = str.replaceAll("<br>", "\r\n");
	return super.unescape(result);
    }
    
    /**
     * 末尾の改行コードを削除
     * @param str 対象文字列
     * @return 末尾の改行を除いた文字列
     */
    public String replaceCRLF(String str) {
	// Removes a CRLF or LF line break at the end of the string.
	return str.replaceAll("\\r?\\n$","");
    }
    

    /**
     * 削除要求の記事か判定。
     * true: 削除記事、false: 通常記事
     * @param record 
     * @return 判定
     */
    public boolean isRemoveRecord(String record) {
	// Matches a whole record holding only timestamp and id, or timestamp and id followed by the
	// remove_stamp and remove_id fields. For example, "100<>ab" and
	// "100<>ab<>remove_stamp:90<>remove_id:cd" are true, while "100<>ab<>hello" is false.
	Pattern pattern = Pattern.compile("^\\d+<>[0-9a-f]+(<>remove_stamp:(\\d+)<>remove_id:([0-9a-f]+))?");
	Matcher matcher = pattern.matcher(record);
	return matcher.matches();
    }

    /** 
     * 削除フラグを見つける。
     * (time)<>(id)<>remove_stamp:(time)<>remove_id:id
     * @param record
     * @return true:削除フラグあり false:削除フラグなし
     */
    public boolean detectRemoveSignal(String record) {
	// Unlike isRemoveRecord, the remove fields are required here, so "100<>ab" alone gives false.
	Pattern pattern = Pattern.compile("^\\d+<>[0-9a-f]+<>remove_stamp:(\\d+)<>remove_id:([0-9a-f]+)");
	Matcher matcher = pattern.matcher(record);
	return matcher.matches();
    }
    
    /**
     * 本文を持っているか判定。
     * true: 本文あり、false:本文なし
     * @param record
     * @return 判定
     */
    public boolean hasBody(String record) {
	// True when at least one more "<>" field follows the timestamp and id, as in "100<>ab<>x" but
	// not "100<>ab". createRecordList uses it to tell the bare remove form from the one naming a
	// target.
	Pattern pattern = Pattern.compile("^\\d+<>[0-9a-f]+(<>.*){1}");
	Matcher matcher = pattern.matcher(record);
	return matcher.matches();
    }
    
    /**
     * 管理者用エラーを出力。
     * @param request リクエストオブジェクト
     * @param response レスポンスオブジェクト
     * @param title ページのタイトル
     * @throws HttpProtocolException
     * @throws IOException
     */
    protected void printAdminError(HttpRequest request, HttpResponse response, String title) 
    	throws HttpProtocolException, IOException {
	// Writes a page with nothing between menu and footer, using the title both as page title and
	// as heading.
	PrintWriter printWriter = response.getWriter();
	printHeader(response, printWriter, title);
	printMenu(response, printWriter, title);
	printFooter(response, printWriter);
    }

    /**
     * このノードのグローバルアドレスを得る
     * @return アドレス。得られなかったときはnull。
     */
    public String getGlobalNodeAddress() {
	// Asks an available node for /ping and takes the second element of its answer as this node's
	// address, giving "address:port/server.cgi". Any exception in that exchange, such as a null
	// node or an answer with fewer than two elements, is swallowed and leaves null.
	NodeList list = new NodeList();
	Node node = list.getAvailableNode();
	String result = null;
	String globalAddress = null;
	String[] answer = null;

	try {
	    answer = node.talk("/ping");
	    globalAddress = answer[1];
	    result = new StringBuffer().append(globalAddress).append(":").append(Integer.toString(config.getPort())).append("/server.cgi").toString();
	} catch (Exception e) {
	    // 得られなかったときはnullを返す
	}
	return result;
    }
    
    /**
     * 更新情報を通知する。
     * @param baseURI ベースURI
     * @param stamp タイムスタンプ
     * @param fileName ファイル名
     * @param baseID ベース識別子
     */
    public void informUpdate(String baseURI, long stamp, String fileName, String baseID) throws MalformedURLException {
	// The declared MalformedURLException can only come from building the Node from the base URI;
	// the update itself is passed to the shared agent.
	Node node = new Node(baseURI);
	networkCacheAgent.informUpdate(node, fileName, stamp, baseID);
    }
    
    /**
     * 初期ファイルを整備する
     * @param fileName ファイル名
     */
    public void initCache(String fileName) throws IOException {
	int count = 0;
	String[] remoteRecords = null;
	File cacheFile = getCacheFile(fileName);
	// An empty log file is created first so that the Cache can open it.
	if (!cacheFile.exists()) {
	    cacheFile.createNewFile();
	}
	Cache cache = null;
	try {
	    // A NullPointerException from the constructor is logged and the method returns quietly,
	    // while FileNotFoundException is passed on to the caller.
	    cache = new Cache(cacheFile);
	} catch(NullPointerException e) {
	    System.out.println("ファイル名がnullのためキャッシュオブジェクトを生成できません。");
	    e.printStackTrace();
	    return;
	} catch(FileNotFoundException e) {
	    throw e;
	}
	// The base id sent with the record list request is the string "0-".
	String baseID = new StringBuffer().append("0").append("-").toString();

	// Asks the network up to retrySearchMax times and stops at the first non-null answer; with a
	// maximum of 0 or less no request is made and the method returns below.
	while(count < config.getRetrySearchMax()) {
	    remoteRecords = networkCacheAgent.getRecordsWithHEAD(fileName, baseID);
	    if(remoteRecords != null) {
		break;
	    }
	    count++;
	}

	// An empty answer, or no answer after all retries, leaves the local file as it is.
	if(remoteRecords != null && remoteRecords.length == 0) {
	    return;
	}

	if(remoteRecords == null) {
	    return;
	}

	try {
	    // difference returns the remote entries the cache does not hold yet; each one is then
	    // fetched in full by getRecord.
	    remoteRecords = cacheManager.difference(cache, remoteRecords);
	} catch(FileNotFoundException e) {
	    throw e;
	}

	for(int i = 0; i < remoteRecords.length; i++) {
	    try {
		// On a bad timestamp that entry stays as it was and the loop goes on with the rest.
		remoteRecords[i] = getRecord(fileName, remoteRecords[i]);
	    } catch(NumberFormatException e) {
		System.err.println(new StringBuffer().append("ファイル ").append(fileName).append(" のレコード ").append(remoteRecords[i])
			.append(" はタイムスタンプが不正です。").toString());
		e.printStackTrace();
	    }
	}

	try {
	    // synchronize writes the fetched records into the cache; a missing hash algorithm is only
	    // logged.
	    cacheManager.synchronize(cache, remoteRecords);
	} catch(NoSuchAlgorithmException e) {
	    System.out.println("指定されているアルゴリズムは存在しません。");
	    e.printStackTrace();
	}
    }
    

    /**
     * 記事を取得
     * @param fileName ファイル名
     * @param value タイムスタンプと部分記事が書き込まれたレコード
     * @return レコード
     */
    private String getRecord(String fileName, String value) throws NumberFormatException {
	int count = 0;
	String record = value;
	// The value must have at least a timestamp and an id field, such as "1200<>ab12"; with fewer
	// fields the split array is too short and an ArrayIndexOutOfBoundsException follows.
	String[] entity = value.split("<>");
	String timeString = entity[0];
	String id = entity[1];
	long timestamp;

	try {
	    // A non-numeric timestamp is logged together with the id and rethrown to initCache, which
	    // logs it again.
	    timestamp = Long.parseLong(timeString);
	} catch(NumberFormatException e) {
	    System.out.println(new StringBuffer().append("ファイル ").append(fileName).append(" の識別子 ").append(id).append(" タイムスタンプが不正です。").toString());
	    throw e;
	}

	// Retries up to retryGetMax times and stops at the first non-null record.
	while(count < config.getRetryGetMax()) {
	    record = networkCacheAgent.getRecord(fileName, timestamp, id);
	    if(record != null) {
		break;
	    }
	    count++;
	}
	// 取得できなかったときは本文のないレコードのまま返す (同期では読み飛ばされる)
	if(record == null) {
	    record = value;
	}
	    
	return record;
    }
    

    /**
     * pubkey、target、signがすべて含まれているか判断
     * @param record レコード
     */
    public boolean isRequiredSignature(String record) {
	boolean answer = true;
	String[] elements = record.split("<>");

	Pattern pattern1 = Pattern.compile("^pubkey:");
	Pattern pattern2 = Pattern.compile("^target:");
	Pattern pattern3 = Pattern.compile("^sign:");
	Matcher matcher1;
	Matcher matcher2;
	Matcher matcher3;
	boolean pubkeyExists = false;
	boolean targetExists = false;
	boolean signExists = false;

	// Each "<>"-separated field is tested for all three prefixes, whatever its position;
	// "pubkey:a<>sign:b<>target:c" gives true, and a record with no sign: field gives false.
	for(int i = 0; i < elements.length; i++) {
	    matcher1 = pattern1.matcher(elements[i]);
	    if(matcher1.find()) {
		pubkeyExists = true;
	    }

	    matcher2 = pattern2.matcher(elements[i]);
	    if(matcher2.find()) {
		targetExists = true;
	    }

	    matcher3 = pattern3.matcher(elements[i]);
	    if(matcher3.find()) {
		signExists = true;
	    }
	}

	if(!pubkeyExists || !targetExists || !signExists) {
	    answer = false;
	}

	return answer;
    }
    
    /**
     * ファイル名から"_"の後の16進数部分を検出
     * @param fileName ファイル名
     */
    public String detectBasename(String fileName) {
	String result = null;

	// Returns the first run of upper-case hex digits after an underscore; for example,
	// "thread_414243" gives "414243". With no such run the assert fails when assertions are
	// enabled, and otherwise group(1) throws IllegalStateException.
	Pattern pattern = Pattern.compile("_([0-9A-F]+)");
	Matcher matcher = pattern.matcher(fileName);
	boolean found = matcher.find();
	assert(found);
	result =  matcher.group(1);
	return result;
    }


    /**
     * ベースファイル名から種類を検出する
     * @param fileName ベースファイル名
     */
    public String detectType(String fileName) {
	String result = null;

	// Returns the word characters in front of the underscore-and-hex run; for example, "note_4142"
	// gives "note".
	Pattern pattern = Pattern.compile("(\\w+)_[0-9A-F]+");
	Matcher matcher = pattern.matcher(fileName);
	boolean found = matcher.find();
	assert(found);
	result = matcher.group(1);
	return result;
    }

    
    /**
     * 変更ログの一覧からレコード一覧を生成する。
     * 結果はVectorに格納。
     * Hashtableは(timestamp(String),id,body)を持つ。
     * @param lines 変更ログの行の集合
     */
    public Vector createRecordList(String[] lines) {

	Vector result = new Vector();
	Vector removeRecords = new Vector();
	Hashtable emptyRecord = new Hashtable();
	Hashtable record;

	/* レコードを生成 */
	for(int i = 0; i < lines.length; i++) {
	    // The limit of 3 keeps any "<>" inside a body in value[2]; for a remove line, value[2] is
	    // "remove_stamp:...<>remove_id:...".
	    String[] value = lines[i].split("<>", 3);
	    // Cloning the empty table gives each line its own Hashtable, so the records added to
	    // result never share an object.
	    record = ((Hashtable) emptyRecord.clone());

	    if(!isRemoveRecord(lines[i])) {
		record.clear();
		record.put(PlugIn.FIELD_NAME_TIMESTAMP, value[0]);
		record.put(PlugIn.FIELD_NAME_ID, value[1]);
		record.put(PlugIn.FIELD_NAME_BODY, value[2]);
		result.add(record);
	    } else {
		// A bare timestamp-and-id line counts as a remove record but names no target, so it is
		// skipped. Only lines carrying the remove fields look up their target, and only among
		// records read so far.
		if(hasBody(lines[i])) {
		    // The binary search needs result sorted by numeric timestamp and then by id, so the
		    // log lines must arrive in that order. A target that is not found gives a negative
		    // index and is ignored.
		    int index = searchRemoveRecordIndex(result, value[2]);
		    if(index >= 0) {
			removeRecords.add(result.get(index));
		    }
		}
	    }
	}
	
	/* 該当するレコードを削除 (削除でインデクスがずれないようにレコードで指定する) */
	for(Iterator it = removeRecords.iterator(); it.hasNext();) {
	    // Vector.remove(Object) uses equals, and Hashtables compare by contents, so the first
	    // record equal to the target is the one removed.
	    result.remove(it.next());
	}

	return result;
    }

    /**
     * 削除フラグ記録の対象となるレコードを探しだす。
     * 削除フラグのXXX<>YYY<>remove_stamp:ZZZ<>remove_id:WWWの部分ZZZとWWWを検索キーとして
     * 二分探索(binarySearch)でレコードを探しだす。
     * レコードの整列はZZZが小さい順、あるいはZZZが同じだった場合はWWWが辞書順の小さい順となる。
     * @param records レコードのVector
     * @param removeSignal レコードのremove_stamp:ZZZ<>remove_id:WWWの部分の文字列
     * @return 該当するレコードのVector内でのインデクス
     */
    private int searchRemoveRecordIndex(Vector records, String removeSignal) {

	// The signal must consist of exactly the two remove fields; for example,
	// "remove_stamp:1200<>remove_id:ab12" gives a key with time "1200" and id "ab12".
	Pattern pattern = Pattern.compile("remove_stamp:(\\d+)<>remove_id:([0-9a-f]+)");
	Matcher matcher = pattern.matcher(removeSignal);
	boolean matched = matcher.matches();
	assert matched;
	String stamp = matcher.group(1);
	String id = matcher.group(2);

	Hashtable key = new Hashtable();
	key.put(FIELD_NAME_TIMESTAMP, stamp);
	key.put(FIELD_NAME_ID, id);
	Object[] array = records.toArray();
	// Returns the index when found, otherwise a negative value as Arrays.binarySearch does; the
	// comparator receives the array element first and the key second.
	int index = Arrays.binarySearch(array, key, comparator);
	return index;
    }
    
    
    /**
     * <code>Arrays.binarySearch</code>のための<code>Comparator</code>。
     * Hashtableで表現されたレコードを比較する。
     */
    private class SearchRemoveRecordComparator implements Comparator {
	
	/**
	 * 比較するメソッド。
	 * タイムスタンプをlong型に変換して大小を比較し、
	 * タイムスタンプが等しかった場合は識別子の文字列を比較する。
	 * @param o1 既存のレコード
	 * @param o2 探しだす対象
	 * @return 計算結果
	 */
	public int compare(Object o1, Object o2) throws NumberFormatException {
	    // Timestamps are compared as numbers, so "90" sorts before "100"; ties fall back to
	    // comparing the id strings. A missing or non-numeric timestamp throws
	    // NumberFormatException.
	    int result = 0;
	    Hashtable h1 = (Hashtable) o1;
	    Hashtable h2 = (Hashtable) o2;
	    String o1TimeStr = (String) h1.get(FIELD_NAME_TIMESTAMP);
	    String o2timeStr = (String) h2.get(FIELD_NAME_TIMESTAMP);
	    long o1Time = Long.parseLong(o1TimeStr);
	    long o2Time = Long.parseLong(o2timeStr);

	    if(o1Time > o2Time) {
		result = 1;
	    } else if(o1Time == o2Time) {
		String o1Name = (String) h1.get(FIELD_NAME_ID);
		String o2Name = (String) h2.get(FIELD_NAME_ID);
		result = o1Name.compareTo(o2Name);
	    } else {
		result = -1;
	    }

	    return result;
	}
    }
}
