/*
 * Loads a UTF-8 properties file once into a lazily created singleton and serves typed getters over
 * it. The file name comes from the welvevik.config system property, or welvevik.properties
 * otherwise. Every getter goes through getString, so a missing key throws IllegalStateException
 * and each value is trimmed. Three derived tables are built on first request and cached in fields
 * under the instance lock: the initial nodes, extension-to-media-type pairs, and
 * path-pattern-to-CGI instances. A read failure in the constructor leaves no instance behind, so
 * each later getInstance call retries the read.
 */
package net.sourceforge.welvevik.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import net.sourceforge.welvevik.node.Node;
import net.sourceforge.welvevik.server.HttpServer;
import net.sourceforge.welvevik.server.cgi.CGIClassLoader;

/**
 * 設定ファイルを一度だけ読み込み、各設定値を返すシングルトンクラスです。<br>
 * 設定ファイルは既定で welvevik.properties で、
 * システムプロパティ welvevik.config で別のファイルを指定できます。
 */
public class Config {

	/** 設定ファイルを指定するシステムプロパティ名 */
	public static final String CONFIG_PROPERTY = "welvevik.config";

	/** 既定の設定ファイル */
	public static final String DEFAULT_CONFIG_FILE = "welvevik.properties";

	/** リクエストパスの正規表現と、それを処理するCGIのクラス名 */
	private static final String[][] REQUEST_MAPPING = {
		{"/|/gateway\\.cgi(/(create|index|history))?", "net.sourceforge.welvevik.server.cgi.GatewayCGI"},
		{"/gateway\\.cgi/search(/.*)?", "net.sourceforge.welvevik.server.cgi.SearchCGI"},
		{"/list\\.cgi(/.*)?", "net.sourceforge.welvevik.server.cgi.ListCGI"},
		{"/thread\\.cgi(/.*)?", "net.sourceforge.welvevik.server.cgi.ThreadCGI"},
		{"/note\\.cgi(/.*)?", "net.sourceforge.welvevik.server.cgi.NoteCGI"},
		{"/delete\\.cgi", "net.sourceforge.welvevik.server.cgi.DeleteCGI"},
		{"/server\\.cgi(/.*)?", "net.sourceforge.welvevik.server.cgi.ServerCGI"},
		{HttpServer.CONTENT_CGI_KEY, "net.sourceforge.welvevik.server.cgi.ContentCGI"},
	};

	/** メディアタイプの設定名の接頭辞 */
	private static final String MEDIA_TYPE_PREFIX = "mediatype.";

	/** 唯一のインスタンス */
	private static Config instance = null;

	/** 設定値 */
	private Properties properties = new Properties();

	/** 拡張子とメディアタイプの対応表 */
	private Hashtable mediaTypeMappingTable = null;

	/** リクエストパスとCGIの対応表 */
	private Hashtable requestMappingTable = null;

	/** 初期ノード */
	private Node[] initNodes = null;

	/**
	 * 設定ファイルを読み込みます。
	 */
	private Config() {
		// A relative name resolves against the process working directory, so the default file must
		// sit where the JVM starts.
		String filename = System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG_FILE);
		try {
			// Wrapping the stream in a UTF-8 reader lets values hold non-Latin-1 text;
			// Properties.load on a raw stream would read ISO-8859-1.
			Reader reader = new InputStreamReader(new FileInputStream(filename), "UTF-8");
			properties.load(reader);
			reader.close();
		} catch (IOException e) {
			throw new IllegalStateException("設定ファイル " + filename + " を読み込めませんでした。", e);
		}
	}

	/**
	 * 唯一のインスタンスを返します。
	 * @return 設定
	 */
	public static synchronized Config getInstance() {
		// Because the method is static synchronized, threads that race here still create only one
		// Config.
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	/**
	 * 設定値を文字列で返します。
	 * @param key 設定名
	 * @return 設定値
	 */
	private String getString(String key) {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new IllegalStateException("設定 " + key + " がありません。");
		}
		// Trimming means "8080 " with a trailing space still parses as port 8080.
		return value.trim();
	}

	/**
	 * 設定値を整数で返します。
	 * @param key 設定名
	 * @return 設定値
	 */
	private int getInt(String key) {
		// A non-numeric value throws NumberFormatException to the caller.
		return Integer.parseInt(getString(key));
	}

	/** @return 待ち受けるアドレス */
	public String getBindAddress() {
		return getString("server.address");
	}

	/** @return 待ち受けるポート */
	public int getPort() {
		return getInt("server.port");
	}

	/** @return 接続待ちの最大数 */
	public int getBacklog() {
		return getInt("server.backlog");
	}

	/** @return 初期サーバースレッド数 */
	public int getStartServerThread() {
		return getInt("server.thread.start");
	}

	/** @return 最大サーバースレッド数 */
	public int getMaxServerThread() {
		return getInt("server.thread.max");
	}

	/** @return リクエスト読み込みのバッファ長 */
	public int getRequestBufferSize() {
		return getInt("buffer.request");
	}

	/** @return ファイル入出力のバッファ長 */
	public int getBufferSize() {
		return getInt("buffer.io");
	}

	/** @return 応答ボディのバッファ長 */
	public int getResponseBufferSize() {
		return getInt("buffer.response");
	}

	/** @return ページ、データファイル、通信に使う文字エンコーディング */
	public String getGeneralEncoding() {
		return getString("encoding");
	}

	/** @return Serverヘッダ、User-Agentに使う名前 */
	public String getUserAgent() {
		return getString("user.agent");
	}

	/** @return リクエストごとに記録を出力する場合はtrue */
	public boolean isDebug() {
		// Only "true", in any letter case, gives true; any other text, "yes" included, gives
		// false.
		return Boolean.valueOf(getString("debug")).booleanValue();
	}

	/** @return データディレクトリ */
	public String getDataDirectory() {
		return getString("data.directory");
	}

	/** @return データファイルの拡張子(ドットなし) */
	public String getDataFileExtension() {
		return getString("data.extension");
	}

	/** @return データディレクトリ内のノード一覧ファイル名 */
	public String getNodeFilename() {
		return getString("node.file");
	}

	/** @return ドキュメントルート */
	public String getDocumentRootDirectory() {
		return getString("document.root");
	}

	/** @return ドキュメントルート内のネットワーク利用条件のファイル名 */
	public String getMotdFilename() {
		return getString("motd.file");
	}

	/** @return 管理者のIPアドレスの正規表現 */
	public String getAdminHostAddress() {
		return getString("admin.address");
	}

	/** @return ノード一覧に保持するノード数 */
	public int getNodeSize() {
		return getInt("node.size");
	}

	/** @return 検索の再試行回数 */
	public int getRetrySearchMax() {
		return getInt("retry.search");
	}

	/** @return レコード取得の再試行回数 */
	public int getRetryGetMax() {
		return getInt("retry.get");
	}

	/** @return pingの間隔(分) */
	public int getPingCycle() {
		return getInt("cycle.ping");
	}

	/** @return 同期の間隔(分) */
	public int getSyncCycle() {
		return getInt("cycle.sync");
	}

	/** @return 再接続の間隔(分) */
	public int getInitCycle() {
		return getInt("cycle.init");
	}

	/** @return クライアント・スレッドの休眠時間(分) */
	public int getClientSleepTime() {
		return getInt("client.sleep");
	}

	/** @return 受け取ったレコードのMD5を確かめる場合はtrue */
	public boolean isCheckMD5() {
		return Boolean.valueOf(getString("check.md5")).booleanValue();
	}

	/**
	 * 初期ノードを返します。設定 init.nodes に空白区切りで指定します。
	 * @return 初期ノード
	 */
	public synchronized Node[] getInitNodes() {
		if (initNodes == null) {
			// getString has already trimmed the value, so split never yields an empty first
			// element; "a:1/x  b:2/y" gives two addresses.
			String[] addresses = getString("init.nodes").split("\\s+");
			Vector nodes = new Vector();
			for (int i = 0; i < addresses.length; i++) {
				try {
					nodes.add(new Node(addresses[i]));
				} catch (MalformedURLException e) {
					// An invalid address is reported and skipped, so the array can be shorter than
					// the list, or even empty.
					System.err.println("初期ノード " + addresses[i] + " のアドレスが不正です。");
				}
			}
			// The cached array is returned itself on every call, so a caller that changes it
			// changes it for all callers.
			initNodes = (Node[]) nodes.toArray(new Node[nodes.size()]);
		}
		return initNodes;
	}

	/**
	 * 拡張子(ドットなし)とメディアタイプの対応表を返します。
	 * 設定 mediatype.拡張子 から作ります。
	 * @return 対応表
	 */
	public synchronized Hashtable getMediaTypeMappingTable() {
		if (mediaTypeMappingTable == null) {
			mediaTypeMappingTable = new Hashtable();
			Enumeration names = properties.propertyNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				if (name.startsWith(MEDIA_TYPE_PREFIX)) {
					// For example, "mediatype.html = text/html" becomes the key "html" with the
					// value "text/html".
					mediaTypeMappingTable.put(name.substring(MEDIA_TYPE_PREFIX.length()), getString(name));
				}
			}
		}
		return mediaTypeMappingTable;
	}

	/**
	 * リクエストパスの正規表現とCGIのインスタンスの対応表を返します。
	 * CGIはCGIClassLoaderで読み込みます。
	 * @return 対応表
	 */
	public synchronized Hashtable getRequestMappingTable() {
		if (requestMappingTable == null) {
			Hashtable table = new Hashtable();
			// Each CGI is created once here through its no-argument constructor, so one instance
			// serves every request that matches its pattern.
			CGIClassLoader loader = new CGIClassLoader(Config.class.getClassLoader());
			for (int i = 0; i < REQUEST_MAPPING.length; i++) {
				try {
					// The keys are the regex strings, and Hashtable iteration does not follow the
					// order of REQUEST_MAPPING.
					table.put(REQUEST_MAPPING[i][0],
						loader.loadClass(REQUEST_MAPPING[i][1]).getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					// One failing class aborts the whole table; the field stays null, so the next
					// call tries again.
					throw new IllegalStateException("CGI " + REQUEST_MAPPING[i][1] + " を生成できませんでした。", e);
				}
			}
			// The field is assigned only after every entry is built, so a partial table is never
			// cached.
			requestMappingTable = table;
		}
		return requestMappingTable;
	}
}
