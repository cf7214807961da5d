/*
 * Represents one remote servant, addressed as host, port and path, and talks to it over HTTP GET.
 * talk builds the request URL from the stored address plus a protocol path and returns the
 * plain-text reply as an array of lines. The other calls each send one protocol message such as
 * ping, join, bye, node, have, get, head or update, then check the reply. All except update first
 * check that the node is reachable. join and bye learn this host's own address from the second
 * line of the PONG reply. They turn it into a servant address using the configured local port.
 */
package net.sourceforge.welvevik.node;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.util.Config;

/**
 * 巣のノード
 */
public class Node {
    /**
     * Shared settings supply the local port, the User-Agent and the text encoding of replies.
     */
    private Config config = Config.getInstance();
    private int port;
    private URL nodeURL;
    private String userAgent;

    /**
     * ノードを表すインスタンスを取得する
     * 
     * @param address ノードのアドレス
     * @exception MalformedURLException アドレスが不正の場合
     */
    public Node(String address) throws MalformedURLException{
        // This is the port this program listens on, not the remote node's port; it is only used
        // when join and bye build this host's own address.
        port = config.getPort();
        //プロトコルを補填してURLオブジェクトを生成する
        nodeURL = new URL("http://" + address);
        // Sent as the User-Agent header on every request made by talk.
        userAgent = config.getUserAgent();
    }

    /**
     * ノードのサーバントと通信する(GET)
     * 
     * @param path サーバントに渡すクエリー
     * @return サーバントからのレスポンスメッセージ
     * @exception MalformedURLException アドレスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public String[] talk(String path) throws MalformedURLException, IOException {
        // Reply lines collected in arrival order.
        Vector resMessage = new Vector();
        String line = null;
            //サーバントにGETメッセージを生成
            URL askURL = new URL(nodeURL.toString() +path);
            URLConnection connection = askURL.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "text/plain");        
            //サーバントにGETメッセージを送ってレスポンスを受け取る
            connection.connect();
            // A fresh decoder from Charset.newDecoder reports malformed input by default, so bytes
            // invalid in the configured encoding end the read with an IOException instead of being
            // replaced.
            Charset charset = Charset.forName(config.getGeneralEncoding());
            CharsetDecoder decoder = charset.newDecoder();

            //受け取ったレスポンス
            BufferedReader result = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), decoder));

            //受け取ったレスポンスの処理
            while ((line = result.readLine()) != null) {
                resMessage.add(line);
            }
            //Closeする
            result.close();

        // Copies the lines into an array; a reply with no lines gives a zero-length array, which
        // callers treat as an invalid response.
        String[] resArray = new String[resMessage.size()];
        int i = 0;
        for(Enumeration e = resMessage.elements(); e.hasMoreElements();){
            resArray[i] = (String)e.nextElement();
            i++;
        }

        //返す
        return resArray;
    }

    /**
     * 相手が生きていることを確認する
     * 
     * @return trueなら存在する　falseなら存在しない
     * @exception MalformedURLException アドレスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public boolean ping() throws MalformedURLException, IOException {
        // A reply is accepted only if it has exactly two lines, "PONG" with no trimming and a
        // non-empty second line; any other shape gives false, while connection errors are thrown
        // rather than returned as false.
        boolean result = false;
        //pingを打つ
        String[] resMessage = talk("/ping");
        //レスポンスをチェックする
        if(resMessage.length == 2){
            result = resMessage[0].equals("PONG") && resMessage[1].length() > 0;
        }
        //返す
        return result;
    }

    /**
     * ノードをjoinする
     * 
     * @return join先のリダイレクトノード(ない場合自分自身)
     * @exception MalformedURLException アドレスが不正の場合
     * @exception ProtocolException レスポンスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public Node join() throws MalformedURLException, ProtocolException, IOException {
        String[] resMessage = null;

        //pingを打つ
        resMessage = talk("/ping");
        // Looser than ping(): two or more lines are accepted. The second line is taken as this
        // host's address as the remote node sees it.
        if(resMessage.length >= 2 && resMessage[0].equals("PONG") && resMessage[1].length() > 0){
            //自分自身の巣URLを生成
            String me = resMessage[1] + ":" + port + "/server.cgi";
            //join先のサーバントにjoinしに行く
            resMessage = talk("/join/" + escape(me));
            //返信内容からリダイレクトするノードを返す
            if(resMessage.length > 1){
                // With two or more lines, the first must be WELCOME and the second is the node to
                // redirect to; e.g. a reply of WELCOME and "hostB:8080/server.cgi" returns a new
                // node for that address.
                if(resMessage[0].trim().equals("WELCOME")){
                    return new Node(resMessage[1].trim());
                } else {
                    throw new ProtocolException("通信相手のサーバントのレスポンスメッセージが不正でした。");
                }
            } else if(resMessage.length > 0){
                // A single line of any content means no redirect, so the joined node itself is
                // returned.
                return this;
            } else {
                throw new ProtocolException("通信相手のサーバントのレスポンスメッセージが不正でした。");
            }
        } else {
            //pingが通じなければそこで終わる
            throw new ProtocolException("通信相手のノードが有効ではありませんでした。");
        }
    }

    /**
     * ノードと離縁する
     * 
     * @exception ProtocolException レスポンスが不正の場合
     * @exception MalformedURLException アドレスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public void bye() throws ProtocolException, MalformedURLException, IOException {
        // Uses the same ping check and own-address building as join; e.g. second line "hostA" with
        // port 8080 gives "hostA:8080/server.cgi", sent escaped as "hostA:8080+server.cgi".
        String[] resMessage = null;

        //pingを打つ
        resMessage = talk("/ping");
        if(resMessage.length >= 2 && resMessage[0].equals("PONG") && resMessage[1].length() > 0){
            //自分自身の巣URLを生成
            String me = resMessage[1] + ":" + port + "/server.cgi";
            //bye先のサーバントにbyeしに行く
            resMessage = talk("/bye/" + escape(me));
            //返信内容から成否を判定
            if (!(resMessage.length > 0) || !resMessage[0].trim().equals("BYEBYE")){
                // Only the first trimmed line is checked; further lines are ignored.
                throw new ProtocolException("通信相手のサーバントのレスポンスメッセージが不正でした。");
            }
        } else {
            //pingが通じなければそこで終わる
            throw new ProtocolException("通信相手のノードが有効ではありませんでした。");
        }
    }

    /**
     * ノードから紹介ノードをもらう
     * 
     * @return 紹介ノード
     * @exception ProtocolException レスポンスが不正の場合
     * @exception MalformedURLException アドレスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public Node node() throws MalformedURLException, ProtocolException, IOException {
        // Pings with the strict two-line check, then uses the first trimmed reply line as the
        // address; an unusable address surfaces as MalformedURLException from the Node
        // constructor.
        String[] resMessage = null;

        //pingを打つ
        if(ping()){
            resMessage = talk("/node");
            if(resMessage.length > 0){
                return new Node(resMessage[0].trim());
            } else {
                throw new ProtocolException("通信相手のサーバントのレスポンスメッセージが不正でした。");
            }
        } else {
            //pingが通じなければそこで終わる
            throw new ProtocolException("通信相手のノードが有効ではありませんでした。");
        }
    }
    
    /**
     * ノードが指定した条件のファイルを保持しているかどうかを確認する
     * 
     * @param hash ハッシュ部分
     * @return true 保持　false 非保持
     * @exception ProtocolException レスポンスが不正の場合
     * @exception MalformedURLException アドレスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public boolean have(String hash) throws MalformedURLException, ProtocolException, IOException {
        String[] resMessage = null;

        //pingを打つ
        if(ping()){
            // The hash is put into the path without escaping.
            resMessage = talk("/have/" + hash);
            if(resMessage.length > 0){
                String line = resMessage[0].trim();
                //不明時はここでエラー
                if(line.equals("YES")){
                    return true;
                } else if(line.equals("NO")) {
                    return false;
                } else {
                    throw new ProtocolException("通信相手のサーバントのレスポンスメッセージが不正でした。");
                }
            } else {
                throw new ProtocolException("通信相手のサーバントのレスポンスメッセージが不正でした。");
            }
        } else {
            //pingが通じなければそこで終わる
            throw new ProtocolException("通信相手のノードが有効ではありませんでした。");
        }        
    }
    
    /**
     * ノードから指定したファイルを取得する
     * 
     * @param hash ハッシュ部分
     * @param name 差分名
     * @return 差分ファイルの内容
     * @exception ProtocolException レスポンスが不正の場合
     * @exception MalformedURLException アドレスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public String[] get(String hash, String name) throws MalformedURLException, ProtocolException, IOException {
        // have(hash) sends a ping and then a have message, so a successful get makes three
        // requests; the reply lines are returned unchecked and may be empty.
        String[] resMessage = null;

        //ファイルを持っているか確認する
        if(have(hash)){
            resMessage = talk("/get/" + hash + "/" + name);
            return resMessage;
        } else {
            //ファイルを持っていなければそこで終わる
            throw new ProtocolException("通信相手のノードがファイルを持っていませんでした。");
        }        
    }

    /**
     * ノードから指定したファイルのヘッダを取得する
     * 
     * @param hash ハッシュ部分
     * @param name 差分名
     * @return 差分ファイルのヘッダ
     * @exception ProtocolException レスポンスが不正の場合
     * @exception MalformedURLException アドレスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public String[] head(String hash, String name) throws MalformedURLException, ProtocolException, IOException {
        // Same sequence as get, but sends a head message.
        String[] resMessage = null;

        //ファイルを持っているか確認する
        if(have(hash)){
            resMessage = talk("/head/" + hash + "/" + name);
            return resMessage;
        } else {
            //ファイルを持っていなければそこで終わる
            throw new ProtocolException("通信相手のノードがファイルを持っていませんでした。");
        }                
    }
    
    /**
     * ノードにupdateのリクエストを送る
     * 
     * @param hash ハッシュ部分
     * @param name 差分名
     * @param part スタンプ部分
     * @param from もらったノード
     * @exception ProtocolException レスポンスが不正の場合
     * @exception MalformedURLException アドレスが不正の場合
     * @exception IOException 入出力中にエラーが発生した場合
     */
    public void update(String hash, String name, String part, Node from) throws MalformedURLException, ProtocolException, IOException {
        // The sender node is written in its toString form with "/" turned into "+", so it fits as
        // one path segment.
        String escFrom = escape(from.toString());
        String updateQue = "/update/" + hash + "/" + name + "/" + part + "/" + escFrom;
        //pingを打つ
        if(ping()){
            // The reply is discarded; only a failed ping or an I/O error reports a problem.
            talk(updateQue);
        } else {
            //pingが通じなければそこで終わる
            throw new ProtocolException("通信相手のノードが有効ではありませんでした。");
        }                
    }
    
    /**
     * ノードのアドレスを返す
     * 
     * @return root
     */
    public String root(){
        // Same string as toString.
        return this.toString();
    }

    /**
     * サーバントのアドレスを返す
     */
    public String toString(){
        // Rebuilds the address from the URL parts; e.g. "host:8080/server.cgi" gives host "host",
        // port 8080 and file "/server.cgi", so the result is "host:8080/server.cgi".
        return (nodeURL.getHost()+":"+nodeURL.getPort()) + nodeURL.getFile();
    }

    /**
     * Two nodes are equal when their address strings match; NodeList relies on this for contains
     * and remove.
     */
    public boolean equals(Object com){
        return toString().equals(com.toString());
    }

    //"/"を"+"に置き換える
    public String escape(String str){
        // Replaces every "/" with "+", e.g. "a:8080/x/y" becomes "a:8080+x+y".
        String result = str;
        Pattern p = Pattern.compile("/");
        Matcher m = p.matcher(result);
        result = m.replaceAll("+");

        return result;
    }
}
