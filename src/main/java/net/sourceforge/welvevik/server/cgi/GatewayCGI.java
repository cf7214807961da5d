/*
 * Serves the gateway pages of a bulletin-board web server, picking a page by request path: a start
 * page, a page for creating a new file, and a listing of the stored data files. The listing is
 * built in two modes sharing one path. getRecords scans the data directory for each of the list,
 * thread and note types and turns each file into an HTML list item through createLinkRecord.
 * History mode adds a timestamp to each item and sorts the items with the shared comparator.
 * printIndex then writes the three groups inside a delete form.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.cache.Cache;
import net.sourceforge.welvevik.io.DataFilenameFilter;
import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.server.HttpServer;
import net.sourceforge.welvevik.util.Config;
import net.sourceforge.welvevik.util.RecordComparator;

/**
 * トップページとインデックスページを出力する
 * GatewayCGIクラス
 */
public class GatewayCGI extends PlugIn
{
	/**
	 * Shared configuration instance, read only for the data directory that getRecords scans.
	 */
	private Config config =
    	Config.getInstance();

    /**
     * Mode flags passed from execute through printIndex and getRecords into createLinkRecord; only
     * HISTORY_MODE changes behaviour (dated items and sorting).
     */
    private static final int INDEX_MODE = 1;
    private static final int HISTORY_MODE = 2;
	/**
	 * Section headings for the listing; their order must match the order in which printIndex fills
	 * records (list, thread, note), since both are indexed by the same i.
	 */
	private String[] indexNames = {"リスト", "スレッド", "ノート"};
    /**
     * Used only in history mode to order the per-file record maps built by createLinkRecord.
     */
    private Comparator comparator = new RecordComparator(); 

    /**
    * デフォルトコンストラクタ
    */
	public GatewayCGI()
	{
	}

    /**
    * コマンドの型を解析し、適切なレスポンスを返します。
    * @param request HttpRequestクラス
    * @param response HttpResponseクラス
    */
    public void execute(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException
    {
        String path = request.getPath(); 

        // String.matches must match the whole path, so "/" and "/gateway.cgi" reach the start page
        // but a path with extra segments, such as "/gateway.cgi/index/x", falls through to
        // not-found.
        if (path.matches("(^/gateway.cgi)|(^/)")) {
            printGatewayIndex(request, response);
        } else if (path.matches("^/gateway.cgi/create")) {
            printCreatePage(request, response);
        } else if (path.matches("^/gateway.cgi/index")) {
            printIndex(request, response, INDEX_MODE);
        } else if (path.matches("^/gateway.cgi/history")) {
            printIndex(request, response, HISTORY_MODE);
        } else {
            // Any path not matched above becomes a NOT_FOUND protocol error instead of a page,
            // leaving the caller to report it.
            String message = "要求されたURL " + request.getPath() +
                " は見つかりませんでした。";
            throw new HttpProtocolException(
	    message,
		HttpServer.NOT_FOUND);
        }
    }

    /**
    * インデックスページを表示します。
    * @param request HttpRequestクラス
    * @param response HttpResponseクラス
    */
    private void printGatewayIndex(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException
    {
		PrintWriter writer = response.getWriter();

        String title = "新月 - P2P匿名掲示板";
        super.printHeader(response, writer, title);
        super.printMenu(response, writer, title);
        writer.println("<p>新月はGNU一般公衆利用許諾契約書に基づいて配布されます</p>");
        writer.println("<ul>");
        writer.println(
			"\t<li><em><a href=\"/list.cgi\">メニュー</a></em></li>");
        writer.println(
        "\t<li><a href=\"http://p2p-board.example/\">公式サイト</a></li>");
        writer.println(
        	"\t<li><a href=\"/motd.txt\">ネットワーク利用条件</a></li>");
        writer.println("</ul>");
		super.printFooter(response, writer);
    }

    /**
    * 新規作成ページを表示します。
    * @param request HttpRequestクラス
    * @param response HttpResponseクラス
    */
    private void printCreatePage(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException
    {
		PrintWriter writer = response.getWriter();
		String menuFile = "menu";
        String listFileName = null;
		try {
            // The name built here is what printCreateFile receives; a failed encoding conversion
            // becomes an internal server error.
            listFileName = "list_" + toHexString(menuFile);
		} catch (UnsupportedEncodingException e) {
			throw new HttpProtocolException(
				"指定されたエンコーディングはサポートされていません。", HttpServer.INTERNAL_SERVER_ERROR);
		}

        String title = "新規作成";
        super.printHeader(response, writer, title);
        super.printMenu(response, writer, title);
        super.printCreateFile(response, writer, listFileName);
        super.printFooter(response, writer);
    }

    /**
    * 一覧ページを表示します。
    * @param request HttpRequestクラス
    * @param response HttpResponseクラス
    */
    private void printIndex(HttpRequest request,
                            HttpResponse response,
                            int mode)
        throws HttpProtocolException, IOException
    {
        // Each call rescans the data directory for one file type; the three arrays are stored at
        // positions 0 to 2 to line up with indexNames.
        String[] list = getRecords("list",
                                   mode);
        String[] thread = getRecords("thread",
                                     mode);
        String[] note = getRecords("note",
                                   mode);
        String[][] records = new String[3][]; 

        records[0] = list;
        records[1] = thread;
        records[2] = note;

		PrintWriter writer = response.getWriter();
		String menuFile = "menu";
        String listFileName = null;
		try {
            listFileName = "list_" + toHexString(menuFile);
		} catch (UnsupportedEncodingException e) {
			throw new HttpProtocolException(
				"指定されたエンコーディングはサポートされていません。", HttpServer.INTERNAL_SERVER_ERROR);
		}
        String title = "一覧";
        super.printHeader(response, writer, title);
        super.printMenu(response, writer, title);
        // The radio buttons written for each item belong to this form, so choosing one and
        // submitting sends its "file" value to delete.cgi.
        writer.println("<form method=\"get\" action=\"/delete.cgi\">");
        writer.println("<p>");
        writer.println(
            "<input type=\"hidden\" name=\"command\" value=\"comfirm-file-delete\" />");
        writer.println("</p>");
        for (int i = 0; i < indexNames.length; i++) {
            String[] record = records[i]; 

            writer.println("<h2>" + indexNames[i] + "</h2>");
            writer.println("<ul>");
            // Items are written from the last array element to the first, so in history mode the
            // output runs in the reverse of the comparator's order.
            for (int j = record.length -1; j >= 0 ; j--) {
                writer.println(record[j]);
            }
            writer.println("</ul>");
        }
        writer.println("</ul>");
        writer.println("<p>");
        writer.println(
           "<input type=\"submit\" value=\"ファイル削除\" tabindex=\"2\" accesskey=\"d\" />");
        writer.println("</p>");
        writer.println("</form>");
        super.printCreateFile(response, writer, listFileName);
        super.printFooter(response, writer);
     }

     private String[] getRecords(String type, int mode)
        throws HttpProtocolException, IOException
     {
        String dataDirectory =
            config.getDataDirectory() + File.separator;
        // DataFilenameFilter(type) narrows the listing to files of the requested type; without
        // sorting, index mode keeps whatever order listFiles returns, which File does not
        // guarantee.
        File[] files = (new File(dataDirectory)).listFiles(
                           new DataFilenameFilter(type));
        // This array is used only for its length, which is the number of matching files; the
        // returned array can be shorter because files without a last record are skipped.
        String[] records = new String[files.length];
        Vector vector = new Vector();
        Hashtable record = new Hashtable();

        for (int i = 0; i < records.length; i++) {
            // Cloning the empty template gives each file its own map, so records added to the
            // vector never share entries.
            Hashtable clone = (Hashtable) record.clone();

            Hashtable linkRecord = createLinkRecord(files[i], clone, mode);
            if (linkRecord != null) {
                vector.add(linkRecord);
            }
        }

        Object[] objects = vector.toArray();

        if (mode == HISTORY_MODE) {
            Arrays.sort(objects, comparator);
        }

        String[] strings = new String[objects.length]; 

        for (int i = 0; i < strings.length; i++) {
            // Only the "body" entry is returned; the "time" and "id" entries written by
            // createLinkRecord are not read in this class.
            strings[i] = (String) ((Hashtable) objects[i]).get("body");
        }

        return strings;
    }

    private Hashtable createLinkRecord(File file, Hashtable record, int mode)
        throws HttpProtocolException
    {
		String filename = file.getName().split(Pattern.quote(File.separator))[0];
        String type = detectType(filename);
        // The raw basename goes into the radio value, while its converted form is used for the
        // link text and URL below.
        String fileBasename = detectBasename(filename);
        String body = "";
        String baseName = null;
        String decodedString = null;
        String encodedString = null;

        try {
            // The converted name is shown HTML-escaped as link text, and its encoded form goes
            // into the link path.
            baseName = toString(detectBasename(filename));
            decodedString = baseName;
            encodedString = encode(decodedString);
        } catch (UnsupportedEncodingException e) {
            throw new HttpProtocolException(
                "指定されたエンコーディングはサポートされていません。", HttpServer.INTERNAL_SERVER_ERROR);
        }

        String fileSize = getLengthByMB(file.length()) + "MB";
        Cache cache = getCache(file);
        String totalRecords = null;
        String lastRecord = null;

        try {
            // The record count and last record come from a Cache over the file; read failures
            // become internal server errors.
            totalRecords = Integer.toString(cache.getRecordCount());
            lastRecord = cache.getLastRecord();
        } catch (FileNotFoundException e) {
            throw new HttpProtocolException(
                "引数で指定されたファイル " + file.getName() + " が存在しません。", HttpServer.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            throw new HttpProtocolException(
                "ファイルの入出力中にエラーが発生しました。", HttpServer.INTERNAL_SERVER_ERROR);
        }

        // A file with no last record produces no list item, and getRecords drops it.
        if (lastRecord == null) {
            return null;
        }

        // The last record is split on "<>": field 0 is taken as the time and field 1 as the
        // identifier used in messages and stored under "id".
        String[] lastRecordFields = lastRecord.split("<>");
        String fileTime = lastRecordFields[0];
        String fileDate = "";
        String fileHash = lastRecordFields[1];

        if (mode == HISTORY_MODE) {
            long time = 0L;
            try {
                // The time field must be a decimal long; anything else ends the whole listing with
                // an internal server error naming the file.
                time = Long.parseLong(fileTime); 
            } catch (NumberFormatException e) {
                String message =
                    "ファイル " + file.getName() + " の識別子 " + fileHash +
                    " の日付の書式が不正です。";

                throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
            }

            // The stored time is in seconds and Date expects milliseconds, so a value of 60
            // becomes 60000 ms; the text is formatted in the JVM's default time zone.
            fileDate = new SimpleDateFormat(
              "yyyy/MM/dd HH:mm").format(new Date(time*1000));
            body = fileDate + " ";
         }

         // The item is built from the inside out: link and counts first, then the radio button is
         // placed in front, then the opening li, giving li, radio, optional date, link, then
         // "(records/sizeMB)".
         body = body + "<a href=\"/" + type + ".cgi/" +
                 encodedString + "\">" + escapeHtml(decodedString) + "</a>";
         body = body + "(" + totalRecords + "/" + fileSize + ") </li>";
         // The radio value joins type and raw basename with an underscore, e.g. a thread file
         // gives "thread_" plus its basename.
         body = "<input type=\"radio\" name=\"file\" value=\""
                 + type + "_" + fileBasename + "\" tabindex=\"1\" accesskey=\"s\" />" + body;
         body = "<li>" + body;

         record.put("time", fileTime); 
         record.put("id", fileHash); 
         record.put("body", body);

         return record;
    }

    private Cache getCache(File file)
        throws HttpProtocolException
    {
        Cache cache = null;

        try {
            // Constructor failures, including a NullPointerException, are rewrapped as internal
            // server errors that name the file.
            cache = new Cache(file);
        } catch (NullPointerException e) {
            throw new HttpProtocolException("引数で指定されたファイル " +
                file.getName() + " がnullでした。", HttpServer.INTERNAL_SERVER_ERROR);
        } catch (FileNotFoundException e) {
            throw new HttpProtocolException(
                "引数で指定されたファイル " + file.getName() +
                " が存在しません。", HttpServer.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            throw new HttpProtocolException(
                "ファイルの入出力中にエラーが発生しました。", HttpServer.INTERNAL_SERVER_ERROR);
        }

        return cache;
    }

    /**
     * Returns "" for null and replaces the five HTML-special characters with entities, so "a<b"
     * becomes "a&lt;b"; all other characters are copied unchanged.
     */
    private static String escapeHtml(String text)
    {
        if (text == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&#39;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
