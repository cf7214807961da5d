/*
 * Answers the peer-to-peer node requests under /server.cgi. execute picks a handler by matching
 * the whole request path against the pattern fields in a fixed order, and throws a 404
 * HttpProtocolException when none fits. Each handler sends a plain-text reply labelled with the
 * configured general encoding, then flushes and closes the writer. node, join and bye work through
 * a NodeList made for each call. have, get, head and update work on files in the data directory
 * named name plus the configured extension, and get, head and update read records through Cache.
 * update closes an empty reply first, then fetches a record it lacks from the notifying node,
 * appends it and passes the notice on with this node's address.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.cache.Cache;
import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.node.NodeList;
import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.server.HttpServer;
import net.sourceforge.welvevik.util.Config;

/**
 * P2Pのノード機能相当のプログラムです。
 */
public final class ServerCGI extends PlugIn {

    /**
     * 設定オブジェクトです。
     */
    private Config config = Config.getInstance();

    /**
     * ルートアクセス時のURLを確認します。
     */
    private String rootPattern = "^/server.cgi/?";

    /**
     * pingアクセス時のURLを確認します。
     */
    private String pingPattern = "^/server.cgi/ping";

    /**
     * nodeアクセス時のURLを確認します。
     */
    private String nodePattern = "^/server.cgi/node";

    /**
     * joinアクセス時のURLを確認します。
     */
    private String joinPattern = "^/server.cgi/join/([^:]*:(\\d+).*)";

    /**
     * byeアクセス時のURLを確認します。
     */
    private String byePattern = "^/server.cgi/bye/([^:]*:(\\d+).*)";

    /**
     * haveアクセス時のURLを確認します。
     */
    private String havePattern = "^/server.cgi/have/(\\w+)";

    /**
     * getアクセス時のURLを確認します。
     */
    private String getPattern = "^/server.cgi/get/(\\w+)/" +
        "(-?\\d*-?\\d*-?/?[0-9a-f]*)";

    /**
     * headアクセス時のURLを確認します。
     */
    private String headPattern = "^/server.cgi/head/(\\w+)/" +
        "(-?\\d*-?\\d*-?/?[0-9a-f]*)";

    /**
     * updateアクセス時のURLを確認します。
     */
    private String updatePattern = "^/server.cgi/update/(\\w+)/(\\d+)/" +
        "([0-9a-f]+)/([^:]*:(\\d+).*)";

    /**
     * このプラグインが呼び出す処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    public void execute(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        String path = request.getPath();

        // String.matches needs the whole path to match, so the root pattern accepts only
        // /server.cgi and /server.cgi/, and a path such as /server.cgi/ping/ fits no pattern and
        // ends in the 404 below; the first pattern that matches wins.
        if (path.matches(rootPattern)) {
            root(request, response);
        } else if (path.matches(pingPattern)) {
            ping(request, response);
        } else if (path.matches(nodePattern)) {
            node(request, response);
        } else if (path.matches(joinPattern)) {
            join(request, response);
        } else if (path.matches(byePattern)) {
            bye(request, response);
        } else if (path.matches(havePattern)) {
            have(request, response);
        } else if (path.matches(getPattern)) {
            get(request, response);
        } else if (path.matches(headPattern)) {
            head(request, response);
        } else if (path.matches(updatePattern)) {
            update(request, response);
        } else {
            final String errstr1 = "要求されたURL ";
            final String errstr2 = " は見つかりませんでした。";
            // The 404 message names the path exactly as the request gave it.
            String message = new StringBuffer()
                .append(errstr1).append(request.getPath())
                .append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.NOT_FOUND);
        }
    }

    /**
     * root処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void root(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        final String errstr1 = "要求されたURL ";
        final String errstr2 = " は見つかりませんでした。";
        final String errstr3 = "ファイル ";
        final String errstr4 = "の入出力中にエラーが発生しました。";

        // newDecoder keeps the default REPORT action, so bytes in the file that are not valid
        // EUC-JP raise an IOException while reading rather than being replaced.
        Charset cs = Charset.forName("EUC-JP");
        CharsetDecoder decoder = cs.newDecoder();

        String filename = config.getMotdFilename();
        // The file read is the configured MOTD filename under the document root directory, joined
        // with the platform separator.
        String path = new StringBuffer()
            .append(config.getDocumentRootDirectory())
            .append(File.separator).append(filename)
            .toString();
        BufferedReader reader = null;
        try {
            reader
                = new BufferedReader(new InputStreamReader
                                      (new FileInputStream(path), decoder));
        } catch (FileNotFoundException e) {
            // A missing MOTD file is reported as the requested URL not being found, naming the
            // request path rather than the file; FileNotFoundException must be caught before
            // IOException because it is a subclass of it.
            throw new HttpProtocolException
                (errstr1 + request.getPath() + errstr2, HttpServer.NOT_FOUND);
        } catch (IOException e) {
            // Any other failure while opening is a 500 that names the MOTD file.
            throw new HttpProtocolException
                (errstr3 + filename + errstr4, HttpServer.INTERNAL_SERVER_ERROR);
        }

        final String mime = "text/plain";
        // The lines are decoded from EUC-JP into Java strings, while the header announces the
        // configured general encoding.
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        PrintWriter writer = response.getWriter();
        String line = null;
        // An IOException thrown while reading here is not turned into an HttpProtocolException. It
        // leaves the method as it is, after the reader is closed.
        try {
            // readLine drops each line terminator and println writes the platform line separator
            // instead, so line endings in the reply may differ from the file.
            while ((line = reader.readLine()) != null) {
                writer.println(line);
            }
        } finally {
            // Closing in finally frees the file even when reading or writing fails part way.
            reader.close();
        }
        writer.flush();
        writer.close();
    }

    /**
     * ping処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void ping(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        // The second line of this reply is the requester's own address; updateCache reads the
        // second line of another node's /ping reply to learn how that node sees this server.
        String hostAddress = request.getHostAddress();
        final String mime = "text/plain";
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        PrintWriter writer = response.getWriter();
        String pong = "PONG";
        writer.println(pong);
        writer.println(hostAddress);
        writer.flush();
        writer.close();
    }

    /**
     * node処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void node(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        NodeList list = new NodeList();
        // A new NodeList is made for every request, and getRandom picks one known node whose
        // toString form is the whole reply.
        Node node = list.getRandom();
        final String mime = "text/plain";
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        PrintWriter writer = response.getWriter();
        writer.println(node.toString());
        writer.flush();
        writer.close();
    }

    /**
     * join処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void join(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        String path = request.getPath();
        Matcher matcher = Pattern.compile(joinPattern).matcher(path);
        // execute calls this only after the same pattern matched, so matches() holds here; the
        // assert checks it only when assertions are enabled.
        boolean matched = matcher.matches();
        assert matched;
        // The address travels in one path segment with + standing for /, so host:8000+server.cgi
        // becomes host:8000/server.cgi.
        String str = matcher.group(1).replace('+', '/');
        // An address with no host, such as :8000/server.cgi, gets the requester's remote host put
        // in front; an address with a host, or with no slash after the port, is left as it is.
        if (str.matches("^:(\\d+)/.*")) {
            str = new StringBuffer()
                .append(request.getRemoteHost())
                .append(str).toString();
        }
        Node node = null;
        try {
            // A string Node cannot parse as an address ends in a 500 naming that string.
            node = new Node(str);
        } catch (MalformedURLException e) {
            final String errstr1 = "指定されたノードアドレス";
            final String errstr2 = "が有効ではありませんでした。";
           String message = new StringBuffer()
                .append(errstr1).append(str).append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
        }
        // The node must answer a ping before it is accepted; an unreachable node gets a 500 and is
        // never added.
        if (!node.ping()) {
            final String errstr1 = "指定されたノード";
            final String errstr2 = "が有効ではありませんでした。";
            String message = new StringBuffer()
                .append(errstr1).append(str).append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
        }
        NodeList list = new NodeList();
        // The node to offer is picked before the joining node is added, so it comes from the list
        // as it stood before this join.
        Node now = list.getRandom();
        final String mime = "text/plain";
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        PrintWriter writer = response.getWriter();
        writer.println("WELCOME");
        // 半分の確率で既知のノードを一つ返す
        if (Math.random() < 0.5) {
            writer.println(now.toString());
        }
        // The joining node is added only after WELCOME and the optional known node are written.
        list.add(node); 
        writer.flush();
        writer.close();
    }

    /**
     * bye処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void bye(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        String path = request.getPath();
        Matcher matcher = Pattern.compile(byePattern).matcher(path);
        boolean matched = matcher.matches();
        assert matched;
        // The address is rewritten as in join: + becomes /, and a missing host is filled in with
        // the requester's remote host.
        String str = matcher.group(1).replace('+', '/');
        if (str.matches("^:(\\d+)/.*")) {
            str = new StringBuffer()
                .append(request.getRemoteHost())
                .append(str).toString();
        }
        Node node = null;
        try {
            node = new Node(str);
        } catch (MalformedURLException e) {
            final String errstr1 = "指定されたノードアドレス";
            final String errstr2 = "が有効ではありませんでした。";
           String message = new StringBuffer()
                .append(errstr1).append(str).append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
        }
        // bye also pings the departing node first, so a node that no longer answers gets a 500 and
        // remove is not called for it.
        if (!node.ping()) {
            final String errstr1 = "指定されたノード";
            final String errstr2 = "が有効ではありませんでした。";
            String message = new StringBuffer()
                .append(errstr1).append(str).append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
        }
        // The removal uses a fresh NodeList and its result is not checked, so BYEBYE is written
        // whether or not the node was listed.
        new NodeList().remove(node);
        final String mime = "text/plain";
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        PrintWriter writer = response.getWriter();
        writer.println("BYEBYE");
        writer.flush();
        writer.close();
    }

    /**
     * have処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void have(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        String path = request.getPath();
        Matcher matcher = Pattern.compile(havePattern).matcher(path);
        boolean matched = matcher.matches();
        assert matched;
        // The name group is \w+, so it holds only letters, digits and underscores; with name abc
        // and an extension of dat, for example, the file looked up is abc.dat in the data
        // directory.
        String filename = new StringBuffer()
            .append(matcher.group(1)) // name
            .append(".")
            .append(config.getDataFileExtension())
            .toString(); 
        String datafilePath = new StringBuffer()
            .append(config.getDataDirectory())
            .append(File.separator)
            .append(filename)
            .toString();
        File datafile = new File(datafilePath);

        final String mime = "text/plain";
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        PrintWriter writer = response.getWriter();
        // Only the file's existence is tested; its contents are not read.
        if (datafile.exists()) {
            writer.println("YES");
        } else {
            writer.println("NO");
        }
        writer.flush();
        writer.close();
    }

    /**
     * get処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void get(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        String path = request.getPath();
        Matcher matcher = Pattern.compile(getPattern).matcher(path);
        boolean matched = matcher.matches();
        assert matched;
        int nameIndex = 1;
        int indexIndex = 2;
        String name = matcher.group(nameIndex);
        // The index group accepts forms such as 1000-2000, -2000, 1000- or 1000/0a1b: for
        // 1000/0a1b the digits take 1000, the optional dashes and second number stay empty, /?
        // takes the slash and the hex part takes 0a1b.
        String index = matcher.group(indexIndex);
        String[] records = null;
        try {
            // An HttpProtocolException from searchRecord, such as the 404 for a missing or
            // unreadable data file, passes through unchanged; the catches below map other failures
            // to 500.
            records = searchRecord(request, name, index);
        } catch (NumberFormatException e) {
            // NumberFormatException must stay ahead of IllegalArgumentException, its superclass,
            // or it would get the date message instead of the time message.
            final String errstr1 = "要求されたパス ";
            final String errstr2 = " の時刻引数が不正です。";
            String message = new StringBuffer()
                .append(errstr1).append(path).append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            final String errstr1 = "ファイルの入出力中にエラーが発生しました。";
            // An IOException from the search gives a 500 whose message names no file.
            throw new HttpProtocolException(errstr1, HttpServer.INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException e) {
            final String errstr1 = "要求されたパス ";
            // Any other IllegalArgumentException from the search is reported as a bad date format
            // in the path.
            final String errstr2 = " の日付の書式が不正です。";
            String message = new StringBuffer()
                .append(errstr1).append(path).append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
        }

        final String mime = "text/plain";
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        PrintWriter writer = response.getWriter();
        // A null result from searchRecord gives an empty body with the text/plain header.
        if (records != null) {
            for (int i = 0; i < records.length; i++) {
                // Records for which isRemoveRecord returns true are left out; the others are
                // written whole, one per line.
                if (!isRemoveRecord(records[i])) {
                    writer.println(records[i]);
                }
            }
        }
        writer.flush();
        writer.close();
    }

    /**
     * head処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void head(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        String path = request.getPath();
        Matcher matcher = Pattern.compile(headPattern).matcher(path);
        boolean matched = matcher.matches();
        assert matched;
        int nameIndex = 1;
        int indexIndex = 2;
        String name = matcher.group(nameIndex);
        String index = matcher.group(indexIndex);
        String[] records = null;
        try {
            // head finds records exactly as get does and maps the same failures to the same codes;
            // only what it writes for each record differs.
            records = searchRecord(request, name, index);
        } catch (NumberFormatException e) {
            final String errstr1 = "要求されたパス ";
            final String errstr2 = " の時刻引数が不正です。";
            String message = new StringBuffer()
                .append(errstr1).append(path).append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            final String errstr1 = "ファイルの入出力中にエラーが発生しました。";
            throw new HttpProtocolException(errstr1, HttpServer.INTERNAL_SERVER_ERROR);
        } catch (IllegalArgumentException e) {
            final String errstr1 = "要求されたパス ";
            final String errstr2 = " の日付の書式が不正です。";
            String message = new StringBuffer()
                .append(errstr1).append(path).append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.INTERNAL_SERVER_ERROR);
        }

        final String mime = "text/plain";
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        PrintWriter writer = response.getWriter();
        if (records != null) {
            for (int i = 0; i < records.length; i++) {
                if (!isRemoveRecord(records[i])) {
                    // Only the first two <>-separated fields are written, so a record f1<>f2<>body
                    // gives f1<>f2; each record written must have at least two fields, since
                    // temp[1] is read.
                    String[] temp = records[i].split("<>");
                    writer.println(new StringBuffer()
                                   .append(temp[0]) // digest
                                   .append("<>")
                                   .append(temp[1]) // time
                                   .toString());
                }
            }
        }
        writer.flush();
        writer.close();
    }

    /**
     * searchRecord処理を実装します。
     * @param request HTTPリクエスト
     * @param name データファイル名
     * @param index 検索文字列
     * @return レコード
     * @exception IOException 入出力エラーが発生時に通知されます。
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     */
    private String[] searchRecord(HttpRequest request,
        String name, String index) throws IOException, HttpProtocolException {
        String filename = new StringBuffer()
            .append(name)
            .append(".")
            .append(config.getDataFileExtension())
            .toString();
        // The path is built the same way as in have, so a name that have answers YES for is found
        // here.
        String datafilePath = new StringBuffer()
            .append(config.getDataDirectory())
            .append(File.separator)
            .append(filename)
            .toString();
        File file = new File(datafilePath);
        // A missing data file is a 404 naming the request path, not the file.
        if (!file.exists()) {
            final String errstr1 = "要求されたURL ";
            final String errstr2 = " は見つかりませんでした。";
            String message = new StringBuffer()
                .append(errstr1).append(request.getPath())
                .append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.NOT_FOUND);
        }
        Cache cache = null;
        try {
            // Any exception while building the Cache, checked or not, is reported as a 404.
            cache = new Cache(file);
        } catch (Exception e1) {
            final String errstr1 = "要求されたURL ";
            final String errstr2 = " は見つかりませんでした。";
            String message = new StringBuffer()
                .append(errstr1).append(request.getPath())
                .append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.NOT_FOUND);
        }

        try {
            // A NumberFormatException from the search is also turned into a 404 here, while
            // IOException and other IllegalArgumentException go up to get or head.
            return cache.searchRecord(index);
        } catch (NumberFormatException e2) {
            final String errstr1 = "要求されたURL ";
            final String errstr2 = " は見つかりませんでした。";
            String message = new StringBuffer()
                .append(errstr1).append(request.getPath())
                .append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.NOT_FOUND);
        }
    }

    /**
     * update処理を実装します。
     * @param request HTTPリクエスト
     * @param response HTTPレスポンス
     * @exception HttpProtocolException HTTPエラーが発生時に通知されます。
     * @exception IOException 入出力エラーが発生時に通知されます。
     */
    private void update(HttpRequest request, HttpResponse response)
        throws HttpProtocolException, IOException {
        String path = request.getPath();
        Matcher matcher = Pattern.compile(updatePattern).matcher(path);
        boolean matched = matcher.matches();
        // Group 4 is the whole notifying address; group 5, the port inside it, is not read.
        assert matched;

        int nameIndex = 1;
        int dateIndex = 2;
        int md5Index = 3;
        int hostPortIndex = 4;

        String name = matcher.group(nameIndex);
        long date = 0;
        try {
            // The date group is all digits, so parsing fails only when the value is above
            // Long.MAX_VALUE, such as a 20-digit number, and that becomes a 404.
            date = Long.parseLong(matcher.group(dateIndex));
        } catch (NumberFormatException e) {
            final String errstr1 = "要求されたURL ";
            final String errstr2 = " は見つかりませんでした。";
            String message = new StringBuffer()
                .append(errstr1).append(request.getPath())
                .append(errstr2).toString();
            throw new HttpProtocolException(message, HttpServer.NOT_FOUND);
        }

        final String mime = "text/plain";
        response.setContentType
            (new StringBuffer().append(mime).append("; charset=")
             .append(config.getGeneralEncoding()).toString());
        // The empty reply is closed before any fetch, so the notifying node learns nothing of the
        // result, and any failure after this point is only printed.
        PrintWriter writer = response.getWriter();
        writer.flush();
        writer.close();

        // The md5 group is lowercase hex only, and it is used both in the fetch key and in the
        // hash check.
        String md5 = matcher.group(md5Index);

        // The address is rewritten as in join: + becomes /, and a missing host is filled in with
        // the requester's remote host.
        String hostPort
            = matcher.group(hostPortIndex).replace('+', '/');
        if (hostPort.matches("^:(\\d+)/.*")) {
            hostPort = new StringBuffer()
                .append(request.getRemoteHost())
                .append(hostPort).toString();
        }
        // The notice is passed on only when updateCache has just stored the record here; a
        // record already held, a file not held or a failure ends it, so a notice cannot bounce
        // between the nodes for ever.
        try {
            hostPort = updateCache(name, date, md5, hostPort);
            if (hostPort != null) {
                informUpdate(hostPort, date, name, md5);
            }
        } catch (Exception e) {
            // Every exception from the fetch or the relay, unchecked ones included, is printed
            // here and goes no further.
            e.printStackTrace();
        }
    }

    /**
     * updateCache処理を実装します。
     * @param name データファイル名
     * @param date 日付
     * @param id MD5
     * @param hostPort 更新を通知してきたノードのアドレス
     * @return レコードを保存した場合は通知に使うこのノードのアドレス、それ以外はnull
     * @exception Exception 発生時に通知されます。
     */
    private String updateCache(String name, long date, String id,
        String hostPort) throws Exception {
        // stored stays null unless a record is appended, and null tells update not to pass the
        // notice on.
        String stored = null;
        String filename = new StringBuffer()
            .append(name)
            .append(".")
            .append(config.getDataFileExtension())
            .toString();
        String path = new StringBuffer()
            .append(config.getDataDirectory())
            .append(File.separator)
            .append(filename)
            .toString();
        File file = new File(path);
        // Only a data file that already exists here is updated. For an unknown name nothing is
        // fetched and null comes back.
        if (file.exists()) {
            Cache cache = new Cache(new File(path));
            // A record already held is not fetched again, which is what ends the relay when the
            // notice comes back round.
            if (!cache.containsRecord(date, id)) {
                // The key is date/id, so date 1200 and id 0a1b give 1200/0a1b, a form the get
                // pattern's index accepts on the other node.
                String key = new StringBuffer()
                    .append(Long.toString(date))
                    .append("/").append(id).toString();
                // An address Node cannot parse throws here, and update catches and prints it.
                Node clientNode = new Node(hostPort);
                // Only the first line of the other node's reply is used; an empty reply throws,
                // and update catches and prints that too.
                String[] s = clientNode.get(name, key);
                // split with limit 3 keeps any <> inside the third field whole, so a<>b<>c<>d
                // gives c<>d as the text that is hashed.
                String str = s[0].split("<>", 3)[2];
                    // digest<>time<>data
                if (!config.isCheckMD5() || id.equals(getMD5(str))) {
                    // The record is appended exactly as the other node sent it, all fields
                    // included.
                    cache.append(s[0]);
                    // The other node is pinged only after the append, so an exception here leaves
                    // the record stored but stops the relay.
                    s = clientNode.talk("/ping");
                    // The second line of the other node's /ping reply is this server's address as
                    // that node sees it; with this server's port it names this node as the one to
                    // fetch the record from, the value update passes to informUpdate.
                    stored = s[1] + ":" + config.getPort() + "/server.cgi";
                }
            }
        }
        // The value is this node's own address so that the nodes told next fetch the record from
        // here.
        return stored;
    }
}
