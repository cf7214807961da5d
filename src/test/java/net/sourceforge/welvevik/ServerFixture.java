/*
 * Class loading runs the static block once per JVM. It picks two free loopback ports and creates
 * fresh temp directories. It writes a test copy of welvevik.properties and points Config at that
 * copy. It then starts a real HttpServer and waits until the server answers a ping. Tests call the
 * empty start() only to force that initialization. peer() launches a second node as a separate
 * java process with its own config and log. The other helpers build MD5-keyed records and data
 * files, and send raw HTTP/1.0 requests whose replies are parsed into Response objects.
 */
package net.sourceforge.welvevik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Properties;

import net.sourceforge.welvevik.server.HttpServer;
import net.sourceforge.welvevik.util.Config;

/**
 * テスト用のノードです。このJVMの設定(空きポート、専用のデータディレクトリ)を書き出して
 * 本物のHttpServerを一度だけ起動し、HTTPで問い合わせる手段を提供します。
 * peer() はもう一つのノードを別プロセスで起動します。
 */
public class ServerFixture {

	/** このJVMのノードのポート */
	public static final int PORT = freePort();

	/** 別プロセスのノードのポート */
	public static final int PEER_PORT = freePort();

	/** このJVMのノードのデータディレクトリ */
	public static final File DATA;

	/** 別プロセスのノードのデータディレクトリ */
	public static final File PEER_DATA;

	/** 別プロセスのノードの標準出力 */
	public static final File PEER_LOG;

	/**
	 * Holds the peer process, which stays null until peer() first starts it; only the synchronized
	 * peer() reads or sets it.
	 */
	private static Process peer = null;

	static {
		try {
			// A new temp directory per JVM keeps test runs from sharing data files.
			File base = Files.createTempDirectory("welvevik-test").toFile();
			DATA = new File(base, "data");
			PEER_DATA = new File(base, "peer-data");
			PEER_LOG = new File(base, "peer.log");
			DATA.mkdirs();
			PEER_DATA.mkdirs();
			// This node's seed is the peer's port, and it checks MD5.
			File config = writeConfig(new File(base, "test.properties"), PORT, DATA, PEER_PORT, true);
			// This must happen before anything calls Config.getInstance, because the singleton
			// reads its file only once.
			System.setProperty(Config.CONFIG_PROPERTY, config.getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// A daemon thread lets the JVM exit when the tests end without stopping the server.
		Thread server = new Thread() {
			public void run() {
				new HttpServer().start();
			}
		};
		server.setDaemon(true);
		server.start();
		// Blocking here keeps tests from racing the server's startup.
		waitForPort(PORT);
	}

	/** 設定を読み込ませ、サーバーを起動させるための呼び出し */
	public static void start() {
	}

	/**
	 * 別プロセスのノードを起動します(一度だけ)。そのノードの初期ノードは自分自身で、MD5を確かめません。
	 * @return ノードのアドレス
	 */
	public static synchronized String peer() throws IOException {
		if (peer == null) {
			// The peer's seed is its own port, and it does not check MD5.
			File config = writeConfig(new File(PEER_DATA.getParentFile(), "peer.properties"), PEER_PORT, PEER_DATA, PEER_PORT, false);
			// The classpath is only the directory or jar that holds WelveVik, so the peer runs the
			// main classes alone.
			String classes = new File(WelveVik.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
			ProcessBuilder builder = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-D" + Config.CONFIG_PROPERTY + "=" + config.getPath(),
				"-cp", classes, WelveVik.class.getName());
			builder.redirectErrorStream(true);
			// Standard error is merged into the log file that NodeProtocolTest counts requests in.
			builder.redirectOutput(PEER_LOG);
			peer = builder.start();
			// A final copy is needed so the anonymous shutdown-hook class can refer to the
			// process.
			final Process process = peer;
			// The hook kills the peer when the test JVM exits, so the peer does not outlive the
			// run.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					process.destroy();
				}
			});
			waitForPort(PEER_PORT);
		}
		return address(PEER_PORT);
	}

	/**
	 * @return ポートに対応するノードのアドレス
	 */
	public static String address(int port) {
		return "127.0.0.1:" + port + "/server.cgi";
	}

	private static File writeConfig(File file, int port, File data, int seedPort, boolean checkMD5) throws IOException {
		Properties properties = new Properties();
		// The test config starts from welvevik.properties in the working directory, so every key
		// the tests do not override keeps its value.
		Reader reader = new InputStreamReader(new FileInputStream("welvevik.properties"), StandardCharsets.UTF_8);
		properties.load(reader);
		reader.close();
		properties.setProperty("server.port", Integer.toString(port));
		properties.setProperty("data.directory", data.getAbsolutePath());
		properties.setProperty("document.root", new File("www").getAbsolutePath());
		properties.setProperty("init.nodes", address(seedPort));
		// The admin pattern is a regex that matches the loopback address from which the tests
		// connect.
		properties.setProperty("admin.address", "127\\.0\\.0\\.1");
		// Setting both retry counts to one keeps failed searches and fetches short.
		properties.setProperty("retry.search", "1");
		properties.setProperty("retry.get", "1");
		properties.setProperty("check.md5", Boolean.toString(checkMD5));
		OutputStream out = new FileOutputStream(file);
		properties.store(out, null);
		out.close();
		return file;
	}

	private static int freePort() {
		try {
			// Binding port 0 lets the OS choose a free port; after close, another process could
			// still take the port before the server binds it.
			ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			int port = socket.getLocalPort();
			socket.close();
			return port;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitForPort(int port) {
		// 200 tries with 50 ms sleeps between them give about ten seconds before giving up.
		for (int i = 0; i < 200; i++) {
			try {
				// 要求を送らずに閉じる接続はサーバースレッドを止めるので、pingを送る
				Socket socket = new Socket("127.0.0.1", port);
				socket.getOutputStream().write("GET /server.cgi/ping HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				// Reading to the end lets the server finish its reply before the socket closes.
				socket.getInputStream().readAllBytes();
				socket.close();
				return;
			} catch (IOException e) {
				sleep(50);
			}
		}
		throw new IllegalStateException("port " + port + " does not answer");
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return 本文のMD5を識別子にしたレコード time&lt;&gt;md5&lt;&gt;body
	 */
	public static String record(long time, String body) throws Exception {
		// The id is the MD5 of the UTF-8 body in 32 lowercase hex digits, so the record has the
		// form "10<>hex<>body:a".
		byte[] digest = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8));
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xff stops negative bytes from sign-extending, and %02x pads each byte
			// to two digits.
			hex.append(String.format("%02x", digest[i] & 0xff));
		}
		return time + "<>" + hex + "<>" + body;
	}

	/**
	 * データファイル TYPE_HEXNAME.dat を行の並びで書き出します。
	 * @param name TYPE_HEXNAME
	 */
	public static File dataFile(File directory, String name, String... lines) throws IOException {
		// Each line ends with a newline; with no lines an empty file is still created, which the
		// have test relies on.
		File file = new File(directory, name + ".dat");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]).append("\n");
		}
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * @return TYPE_HEXNAME の形のファイル名
	 */
	public static String fileName(String type, String name) {
		// Uppercase hex of the UTF-8 bytes, so fileName("thread", "ab") gives "thread_6162".
		StringBuffer hex = new StringBuffer(type + "_");
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			hex.append(String.format("%02X", bytes[i] & 0xff));
		}
		return hex.toString();
	}

	/**
	 * @return データファイルの行
	 */
	public static String[] lines(File directory, String name) throws IOException {
		File file = new File(directory, name + ".dat");
		// A missing file yields an empty array instead of an exception, so tests can poll until
		// the file appears.
		if (!file.exists()) {
			return new String[0];
		}
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
	}

	/** HTTPの応答 */
	public static class Response {
		public int status;
		public String statusLine;
		/**
		 * Header names are stored in lower case, and header() lowers the name it looks up, so
		 * lookups ignore case.
		 */
		public Hashtable headers = new Hashtable();
		public byte[] body;
		/** ヘッダの終わりの空行があったか */
		public boolean headerEnded;

		public String header(String name) {
			return (String) headers.get(name.toLowerCase());
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public static Response get(String path) throws IOException {
		// HTTP/1.0 makes the server close the connection after replying, and send reads until that
		// close.
		return send("127.0.0.1", ("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\nUser-Agent: test\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	public static Response post(String path, String contentType, byte[] body) throws IOException {
		return post("127.0.0.1", path, contentType, body);
	}

	public static Response post(String source, String path, String contentType, byte[] body) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(("POST " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\nContent-Type: " + contentType
			+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		request.write(body);
		return send(source, request.toByteArray());
	}

	/**
	 * 生のリクエストを送り、接続が閉じるまで応答を読みます。
	 * @param source 送信元のループバックアドレス
	 */
	public static Response send(String source, byte[] request) throws IOException {
		Socket socket = new Socket();
		// Binding the local end to a chosen loopback address lets a test control the client
		// address that the server sees.
		socket.bind(new InetSocketAddress(source, 0));
		socket.connect(new InetSocketAddress("127.0.0.1", PORT));
		// A silent server makes read throw SocketTimeoutException after 20 seconds.
		socket.setSoTimeout(20000);
		socket.getOutputStream().write(request);
		socket.getOutputStream().flush();
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			all.write(buffer, 0, read);
		}
		socket.close();
		byte[] bytes = all.toByteArray();
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and
		// bodyStart can index into the bytes.
		String head = new String(bytes, StandardCharsets.ISO_8859_1);
		int end = head.indexOf("\r\n\r\n");
		// Without the blank line the whole reply counts as head, the body is empty, and
		// headerEnded is false.
		int bodyStart = end < 0 ? bytes.length : end + 4;
		String[] lines = head.substring(0, end < 0 ? head.length() : end).split("\r\n");
		Response response = new Response();
		response.headerEnded = end >= 0;
		response.statusLine = lines[0];
		// The second token of "HTTP/1.0 200 OK" gives 200; an empty reply throws here.
		response.status = Integer.parseInt(lines[0].split(" ")[1]);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// colon > 0 skips lines with no header name.
			if (colon > 0) {
				response.headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
			}
		}
		response.body = new byte[bytes.length - bodyStart];
		System.arraycopy(bytes, bodyStart, response.body, 0, response.body.length);
		return response;
	}
}
