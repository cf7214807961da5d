/*
 * Serves the list pages and creates their entries. `execute` dispatches each request either to
 * `printMenuIndex` or to `createFile`. To build a page, the list's cache file is read and each
 * record goes through `createMenuRecord` and then `createLinkRecord`, which turn it into an HTML
 * list item using details from the file it links to. The items are then sorted by the shared
 * comparator. `createFile` goes the other way: it appends a record to a list cache, creates the
 * linked file, redirects the client, and then may notify another node.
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
 * Request handler for `/list.cgi`. The two tables filled in the constructor map a record's type to
 * the script that serves it and to its display label.
 */
public class ListCGI extends PlugIn {

    //
    // constructor
    //

    public ListCGI() {

	// The keys `list`, `note` and `thread` are the only types that resolve to a script path in
	// `createLinkRecord`.
	typeTable = new Hashtable();
	typeTable.put("list", "list.cgi");
	typeTable.put("note", "note.cgi");
	typeTable.put("thread", "thread.cgi");
	// Holds the Japanese labels shown in parentheses after each link, keyed by the same type
	// strings as `typeTable`.
	typeNameTable = new Hashtable();
	typeNameTable.put("list", "リスト");
	typeNameTable.put("note", "ノート");
	typeNameTable.put("thread", "スレッド");

    }

    //
    // public method
    //

    public void execute(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {
	
	String path = request.getPath();
	String command = request.getParameter("command");
	
	// select menu
	if (command == null) {
	    // `matches` needs the whole path to match. So `/list.cgi` and `/list.cgi/` both show the
	    // list named `menu`, while any longer path names the list through `getName`.
	    if (path.matches("(^/list.cgi/?)")) {
		printMenuIndex(request, response, "menu");
	    }else if (path.matches("^/list.cgi/.+")) {
		printMenuIndex(request, response, getName(path));
	    }else {
		String errMessage = new StringBuffer().append("要求されたURL ")
		    .append(request.getPath())
		    .append(" は見つかりませんでした。").toString();
		throw new HttpProtocolException(errMessage, HttpServer.NOT_FOUND);
	    }

	    // 作成
        }else if (command.equals("create")) {
	    // Any command other than `create`, including an empty string, falls through to the
	    // not-found error below.
	    createFile(request, response);
	    
	    // error
	}else {
	    String errMessage = new StringBuffer().append("要求されたURL ")
		.append(request.getPath())
		.append(" は見つかりませんでした。").toString();
	    throw new HttpProtocolException(errMessage, HttpServer.NOT_FOUND);
	}
    }
    
    //
    // private method
    //
    private void printMenuIndex(HttpRequest request, HttpResponse response,
				String basename)
	throws HttpProtocolException, IOException {
	// Returns null when the list's cache file cannot be created, in which case the page shows an
	// empty list.
	String[] menuRecords = getMenuRecords(basename);
	// This is the same file identifier that `createFile` later rebuilds from its `file` parameter
	// and compares against, so the two must be built the same way.
	String safeFileName
	    = new StringBuffer().append("list_")
	    .append(toHexString(basename)).toString();

	// get list file size
	String sizeText = null;
	try {
	    long size = getCacheFile("list", basename).length();
	    sizeText = new StringBuffer().append(getLengthByMB(size))
		.append("MB").toString();
	}catch(UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}
	PrintWriter out = response.getWriter();
	super.printHeader(response, out, basename);
	super.printMenu(response, out, basename);
	
	// The delete form only sends the list identifier and the chosen `record` radio value
	// (time/id). The actual deletion is handled by `/delete.cgi`.
	out.println("<form method=\"get\" action=\"/delete.cgi\">");
	out.println("<p>");
	out.println("<input type=\"hidden\" name=\"command\" value=\"comfirm-delete\" />");
	out.println(new StringBuffer()
		    .append("<input type=\"hidden\" name=\"file\" value=\"")
		    .append(safeFileName)
		    .append("\" />").toString());
	out.println("</p>");
	out.println("<ul>");
	if (menuRecords != null) {
	    // Walks the sorted array from the end, so items appear in the reverse of the comparator's
	    // order.
	    for(int i = menuRecords.length - 1; i >= 0; i--) {
		out.println(menuRecords[i]);
	    }
	        
	}
	out.println("</ul>");
	out.println("<p>");
	out.println("<input type=\"submit\" value=\"レコード削除\" tabindex=\"2\" accesskey=\"d\" />");
	out.println("</p>");
	out.println("</form>");
        
	// Posts back to this handler with `command=create`. The `name`, `type` and `inform` fields
	// become the parameters that `createFile` reads.
	out.println("<form method=\"post\" action=\"/list.cgi\">");
	out.println("<p>");
	out.println("<input type=\"hidden\" name=\"command\" value=\"create\" />");
	out.println(new StringBuffer()
		    .append("<input type=\"hidden\" name=\"file\" value=\"")
		    .append(safeFileName)
		    .append("\" />").toString());
	out.println("<input type=\"submit\" value=\"新規作成\" name=\"submit\" tabindex=\"1\" accesskey=\"w\" />");
	out.println("<input type=\"radio\" value=\"list\" name=\"type\" tabindex=\"2\" accesskey=\"t\" />リスト ");
	out.println("<input type=\"radio\" value=\"thread\" name=\"type\" tabindex=\"2\" accesskey=\"t\" />スレッド ");
	out.println("<input type=\"radio\" value=\"note\" name=\"type\" tabindex=\"2\" accesskey=\"t\" />ノート ");
	// Checked by default, so unless the user clears it, creation also runs the notification loop
	// in `createFile`.
	out.println("<input type=\"checkbox\" value=\"inform\" name=\"inform\" checked=\"checked\" tabindex=\"2\" accesskey=\"s\" />他のノードにも通知する<br>");
	out.println("名前: <input name=\"name\" size=\"19\" value=\"\" tabindex=\"3\" accesskey=\"t\" />");
	out.println("</p>");
	out.println("</form>");
        
	super.printDeleteFile(response, out, safeFileName);
	super.printFooter(response, out);
	
    }

    private void printSignatureError(HttpResponse response,
				     String recordTime,
				     String recordID)
	throws HttpProtocolException, IOException {

    }
    
    /**
     * Loads the list cache for `basename`, creating it first if it is absent, and converts its
     * records into sorted HTML items.
     */
    private String[] getMenuRecords(String basename)
	throws HttpProtocolException, IOException {

	// get cache file
	File file = null;
	try {
	    file = getCacheFile("list", basename);
	}catch(UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}

	String[] menuRecords  = null;
	// Keeps the part of the cache file's name before the first dot, which is what `initCache`
	// receives.
	String[] fileNames = file.getName().split("\\.");
	if (!file.exists()) {
	    try {
		initCache(fileNames[0]);
	    }catch(IOException e) {
		String errMessage = "キャッシュファイルの初期化中に入出力エラーが発生しました。";
		throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	    }
	}
	// Checked again because `initCache` may return without having created the file. In that case
	// the method returns null.
	if (file.exists()) {

	    // create menu
	    menuRecords 
		= createMenuRecords(createRecordList(getCache(file).getRecords()));
	}

	return menuRecords;
    }

    /**
     * Each of the `size` passes removes the head of the vector and appends its converted form.
     * After the loop every record has been converted exactly once and the original order is kept,
     * e.g. [A,B] becomes [B,A'] and then [A',B'].
     */
    private String[] createMenuRecords(Vector recordList)
	throws HttpProtocolException {
	int size = recordList.size();

	for(int i = 0; i < size; i++) {
	    Hashtable record = (Hashtable)recordList.remove(0);
	    recordList.add(createLinkRecord(createMenuRecord(record)));
	}
	Object[] records = recordList.toArray();
	// Sorts the reduced records that hold only time, id and body, so the comparator can see only
	// those keys.
	Arrays.sort(records, comparator);
	String[] menuRecords = new String[records.length];
	for(int i = 0; i < menuRecords.length; i++) {
	    menuRecords[i] = (String)((Hashtable)records[i]).get("body");
	}

	return menuRecords;
    }
    
    /**
     * Adds the `type` and `link` values found in the record's body to the same Hashtable and
     * returns it.
     */
    private Hashtable createMenuRecord(Hashtable record)
	throws HttpProtocolException {
	int keyElement = 1;
	int valueElement = 2;

	String body = (String)record.get("body");
	// Both groups are needed: group 1 becomes the key and group 2 the value. `.+` requires a
	// non-empty value, so a field like `link:` is skipped.
	Pattern pattern = Pattern.compile("(type|link):(.+)");
	// For a body written by `createFile`, such as `type:note<>link:abc`, the split gives two
	// fields, and the record gains `type=note` and `link=abc`. A repeated key keeps its last
	// value.
	String[] elements = body.split("<>");
	for(int i = 0; i < elements.length; i++) {
	    Matcher matcher = pattern.matcher(elements[i]);
	    if (matcher.matches()) {
		record.put(matcher.group(keyElement),
			   matcher.group(valueElement));
	    }
	}
	return record;
    }

    /**
     * Builds the HTML list item for one record, using details from the file the record links to.
     * It then replaces the record's contents with time, id and body.
     */
    private Hashtable
	createLinkRecord(Hashtable record) throws HttpProtocolException {
	// base data
	String time = (String)record.get("time");
	String id = (String)record.get("id");
	String type = (String)record.get("type");
	String link = (String)record.get("link");
	// The record's own creation time is kept separately because the delete form must identify the
	// entry by that time, even when the displayed time is taken from the linked file.
	String baseTime = time;

	// get cache file
	File file = null;
	try {
	    file = getCacheFile(type, link);
	}catch(UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}

	// informations
	String count = "?";
	// These defaults are shown when the linked file does not exist: an unknown count and zero
	// size, with the record's own time as the date.
	String fileSize = "0MB";
	long timeSign = 0;
	if (file.exists()) {
	    Cache cache = getCache(file);
	    try {
		count = Integer.toString(cache.getRecordCount());
		// use the time of the last record of the linked file
		String lastRecord = cache.getLastRecord();
		// Only the leading digits of the linked file's last record are used. For a line like
		// `1200000000<>id<>...`, the time becomes `1200000000`, so the date shows the latest
		// activity in that file.
		if(lastRecord!=null)
		{
		    Matcher matcher = Pattern.compile("^\\d+").matcher(lastRecord);
		    if (matcher.find()) {
			time = matcher.group();
		    }
		}
	    }catch(FileNotFoundException e) {
		String errMessage = new StringBuffer()
		    .append("引数で指定されたファイル ")
		    .append(file.getName())
		    .append(" が存在しません。").toString();
		throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	    }catch(IOException e) {
		String errMessage = "ファイルの入出力中にエラーが発生しました。";
		throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	    }
	    fileSize = new StringBuffer().append(getLengthByMB(file.length()))
		.append("MB").toString();
	}


	// date
	try {
	    // The time is read as seconds and converted to milliseconds, e.g. `1200000000` becomes
	    // `1200000000000`. Non-numeric text, including an empty string, ends the request with a
	    // server error.
	    timeSign = Long.parseLong(time) * 1000;
	}catch(NumberFormatException e) {
	    String errMessage = new StringBuffer().append("ファイル ")
		.append(file.getName()).append(" の識別子 ")
		.append(id).append(" の日付の書式が不正です。").toString();
	    throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// A new formatter is made on each call and uses the JVM's default time zone.
	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	String date = format.format(new Date(timeSign));

	// link path
	String linkPath = null;
	// Gives paths of the form `/<script>/<encoded link>`, e.g. type `note` points to
	// `/note.cgi/...`.
	try {
	    linkPath = new StringBuffer().append("/")
		.append((String)typeTable.get(type))
		.append("/")
		.append(encode(link)).toString();
	}catch(UnsupportedEncodingException e) {
	    throw new HttpProtocolException("エンコーディング処理に失敗しました。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}
	    
	// type name
	String typeName = (String)typeNameTable.get(type);
	
	// The link text goes through `escape`, while the href uses the `encode` result. The radio
	// value `baseTime/id` is what the delete form submits.
	String body = new StringBuffer()
	    .append("<li><input type=\"radio\" name=\"record\" value=\"")
	    .append(baseTime).append("/").append(id)
	    .append("\" tabindex=\"1\" accesskey=\"s\"/>")
	    .append(date).append(": ")
	    .append("<a href=\"").append(linkPath).append("\">")
	    .append(escape(link)).append("</a>")
	    .append("(").append(typeName).append("/")
	    .append(count).append("/").append(fileSize).append(")")
	    .append("</li>").toString();

	// clear record
	record.clear();

	// put record
	record.put("time", time);
	record.put("id", id);
	record.put("body", body);
	

	// The record keeps the possibly updated time, so sorting is based on the linked file's latest
	// activity and not on the record's creation.
	return record;
    }

    /**
     * Appends a new record to the list named by the `file` parameter, creates the file the record
     * points to, and redirects the client back to the list. Optionally, it then notifies another
     * node.
     */
    private void createFile(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {

	// get name & type
        String name = request.getParameter("name");
        String type = request.getParameter("type");
        // Both fields are required. `type` is not checked against `typeTable`, so an unknown type
        // is stored as given.
        if (name == null || name.length() == 0) {
	    throw new HttpProtocolException("名前が指定されていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}
        if (type == null) {
	    throw new HttpProtocolException("タイプが指定されていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}
        
	// create record
        long baseTime = Time.getCurrentTime();
        String recordTime = Long.toString(baseTime);
	// Uses the same `key:value<>key:value` layout that `createMenuRecord` parses when the list is
	// shown.
	String body
	    = new StringBuffer().append("type:").append(type)
	    .append("<>link:").append(name).toString();

	// create id
	String recordID = null;
	try {
	    // The id depends only on type and name, so creating the same type and name twice gives the
	    // same id with different times.
	    recordID = getMD5(body);
	}catch(UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}catch(NoSuchAlgorithmException e) {
	    throw new HttpProtocolException("指定されたハッシュ関数のアルゴリズムはサポートされていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}
	// A stored line has the form `time<>id<>type:...<>link:...`.
	String record = new StringBuffer().append(recordTime).append("<>")
	    .append(recordID).append("<>").append(body).toString();

	// append to list cache file
        String fileName = request.getParameter("file");
	String listName = null;
	try {
	    // Decodes the list name from the `file` parameter. Badly formed digits surface as
	    // `NumberFormatException` and are reported as a bad request.
	    listName = toString(detectBasename(fileName));
	}catch(UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}catch(NumberFormatException e) {
	    throw new HttpProtocolException("ファイル名が不正です。", HttpServer.BAD_REQUEST);
	}
	// The decoded name is encoded again and compared with the parameter, so only values in the
	// exact `list_` form that `printMenuIndex` writes are accepted.
	if (!fileName.equals(new StringBuffer().append("list_")
			     .append(toHexString(listName)).toString())) {
	    throw new HttpProtocolException("ファイル名が不正です。", HttpServer.BAD_REQUEST);
	}
	// The list cache file is created on demand, the same way as in `getMenuRecords`, before the
	// record is appended.
	File file = getCacheFile(fileName);
	if (!file.exists()) {
	    try {
		initCache(fileName);
	    }catch(IOException e) {
		String errMessage = "キャッシュファイルの初期化中に入出力エラーが発生しました。";
		throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	    }
	}
        Cache cache = getCache(file);
	try {
	    cache.append(record);
	}catch(FileNotFoundException e) {
	    String errMessage = new StringBuffer()
		.append("ファイル ")
		.append(file.getName()).append(" が存在しません。").toString();
	    throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	}catch(IOException e) {
	    String errMessage = "ファイルの入出力中にエラーが発生しました。";
	    throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	}

        // create file
	file = null;
	try {
	    // Creates the target file as an empty file. `createNewFile` returns false without an error
	    // when the file already exists, so an existing target is kept.
	    file = getCacheFile(type, name);
	}catch(UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}

	try {
	    file.createNewFile();
	}catch(IOException e) {
	    String errMessage = new StringBuffer().append("ファイル ")
		.append(file.getName())
		.append(" の作成に失敗しました。").toString();
	    throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	}

	// redirect to the list page
	String encodedListName = null;
	try {
	    encodedListName
		= encode(toString(detectBasename(fileName)));
	}catch(UnsupportedEncodingException e) {
	    throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。",
					    HttpServer.INTERNAL_SERVER_ERROR);
	}catch(NumberFormatException e) {
	    String errMessage = new StringBuffer().append("ファイル ")
		.append(file.getName()).append(" の識別子 ")
		.append(recordID).append(" の日付の書式が不正です。").toString();
	    throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	}

        // Sends a 302 back to the list page. The list name is decoded from `fileName` again, which
        // gives the same name as `listName`.
        response.addHeader("Location", new StringBuffer()
			   .append("/list.cgi/")
                           .append(encodedListName).toString());
        response.setStatusCode(HttpServer.FOUND);

	// send response
        PrintWriter out = response.getWriter();
        // Closing the writer here completes the response before the notification loop below, which
        // may sleep several times.
        out.flush();
        out.close();

        // This is the wait in milliseconds between attempts when no global node address is
        // available.
        long retryInterval = 3 * 1000;
	String inform = request.getParameter("inform");
        if(inform != null && inform.equals("inform")) {
		// informing
		for(int i = 1; i <= config.getRetrySearchMax(); i++) {
	    		// Stops after the first successful `informUpdate`. An exception is printed and the
	    		// loop moves straight to the next attempt without sleeping.
	    		try {
				String node = getGlobalNodeAddress();
				if(node!=null) {
					informUpdate(node, baseTime,
						     fileName, recordID);
					break;
				} else {
		    			Thread.sleep(retryInterval);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    }

    /**
     * Opens the `Cache` for a file and turns its constructor's failures into HTTP 500 errors.
     */
    private Cache getCache(File file) throws HttpProtocolException {
	Cache cache = null;
	
	// get cache
	try {
	    cache = new Cache(file);
	}catch(NullPointerException e) {
	    String errMessage = new StringBuffer()
		.append("引数で指定されたファイル ")
		.append(file.getName()).append(" がnullでした。").toString();
	    throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	}catch(FileNotFoundException e) {
	    String errMessage = new StringBuffer()
		.append("引数で指定されたファイル ")
		.append(file.getName()).append(" が存在しません。").toString();
	    throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	}catch(IOException e) {
	    String errMessage = "ファイルの入出力中にエラーが発生しました。";
	    throw new HttpProtocolException(errMessage, HttpServer.INTERNAL_SERVER_ERROR);
	}
	return cache;
   }


    //
    // private field
    //

    private Config config = Config.getInstance();
    /**
     * Filled in the constructor and only read afterwards.
     */
    private Hashtable typeTable = null;
    private Hashtable typeNameTable = null;
    /**
     * A single instance is shared by every call to `createMenuRecords`.
     */
    private Comparator comparator = new RecordComparator();
    
}
