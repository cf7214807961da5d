/*
 * Parses one HTTP request from a byte stream into an HttpRequestImpl in three fixed steps. It
 * reads the request line, then the header block (for multipart/form-data, every part up to the
 * closing boundary), then the query parameters. Bytes are read as ISO-8859-1, so each byte becomes
 * one char, and convertTo later turns text back into the configured encoding. Each step returns
 * the same request object to the next, and readMessageBody relies on the method, multipart flag
 * and headers set by the earlier two. Malformed input raises HttpProtocolException with 400;
 * encoding and local-host failures carry 500.
 */
package net.sourceforge.welvevik.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.welvevik.util.Config;

/**
 * クライアントから受け取ったHTTPリクエストメッセージを解析して、 リクエストに含まれる情報を格納したHttpRequestインターフェースで 定義されたHTTPリクエストを作成します。<br>
 * HTTPリクエストの解析結果は HttpRequestImpl クラスに格納されます。
 * 
 */
public class HttpRequestProcessor {

	private Config config = Config.getInstance();

	private final int bufferSize;

	/**
	 * ISO-8859-1 maps every byte to one char and back, so raw bytes survive until convertTo
	 * decodes them.
	 */
	private String readingEncoding = "ISO-8859-1"; // 単なる読み取り用

	private HttpRequestProcessor() {
		// The same size is used for the BufferedInputStream and as the largest chunk when reading
		// a body.
		bufferSize = config.getRequestBufferSize();
	}

	public static HttpRequestProcessor getProcessor() {
		return new HttpRequestProcessor();
	}

	public HttpRequest parseRequest(InputStream inputStream, InetAddress inetAddress) throws IOException,
			HttpProtocolException {
		// All three steps read through this one buffered stream, so bytes buffered while reading
		// headers are still there for the body.
		BufferedInputStream bfin = new BufferedInputStream(inputStream, bufferSize);
		HttpRequestImpl httpRequest = readMessageBody(readMessageHeader(readRequestLine(new HttpRequestImpl(), bfin),
				bfin), bfin);
		httpRequest.setInetAddress(inetAddress);
		return httpRequest;
	}

	// リクエストラインを読み込み
	private HttpRequestImpl readRequestLine(HttpRequestImpl httpRequest, InputStream bfin) throws IOException,
			HttpProtocolException {
		// リクエストラインを解析してリクエストメッセージの要素を取得
		String requestLine = readLine(bfin);
		// Null means the stream ended before any byte arrived.
		if (requestLine == null) {
			throw new HttpProtocolException("リクエストラインがありません。", HttpServer.BAD_REQUEST);
		}
		// The trailing line break is stripped first so the last token is the bare version string.
		String[] requestLineElements = parseRequestLine(replaceCRLF(requestLine));
		String method = requestLineElements[0];
		String uri = requestLineElements[1];
		String httpVersion = requestLineElements[2];
		URL url = createURL(uri);

		// リクエストメソッドをリクエストオブジェクトにセット
		httpRequest.setMethod(method);

		// HTTP バージョンを設定
		httpRequest.setProtocolVersion(httpVersion);

		// デフォルトURLを設定
		httpRequest.setURL(url);

		return httpRequest;
	}

	// リクエストヘッダーを読み込み
	private HttpRequestImpl readMessageHeader(HttpRequestImpl httpRequest, InputStream bfin) throws IOException,
			HttpProtocolException {
		Hashtable messageHeaderTable = new Hashtable();
		// DOTALL lets this match multipart lines, which keep their CRLF.
		Pattern headerPattern = Pattern.compile("[-_a-zA-Z]+\\s*:\\s*.+", Pattern.DOTALL);
		Pattern multipartPattern = Pattern.compile("Content-Type:\\s+multipart/form-data;\\s+boundary=(.+)",
				Pattern.DOTALL);
		String boundary = null;
		boolean isInPartHeader = false;
		boolean isInHeader = false;
		boolean isMultipart = false;
		Vector partBuf = new Vector();

		String line = null;
		while ((line = readLine(bfin)) != null) {
			// マルチパートリクエストかどうかを判定
			if (multipartPattern.matcher(line).matches()) {
				// マルチパートリクエストの場合のみboundaryの編集を行う。
				isMultipart = true;
				// The boundary excludes the line break because detectBoundary's '.' does not match
				// line terminators, e.g. "...boundary=XYZ\r\n" gives "XYZ".
				boundary = detectBoundary(line);
				// マルチパートリクエストのフラグを立てる
				httpRequest.setMultipartRequest(isMultipart);
			}

			// マルチパートリクエストの場合は\r\n単独行で判定するとだめ
			if (!isMultipart) {
				// Only plain requests are stripped here, and their empty line ends the headers. In
				// multipart mode the blank line after the headers is "\r\n", so reading continues
				// into the parts.
				line = replaceCRLF(line);

				// ヘッダー終了判定
				if (line.length() == 0)
					break;
			}

			if (isInHeader && line.length() == 0)
				break;

			// まずスキャンヘッダー部分を処理
			if (!isInPartHeader && headerPattern.matcher(line).matches()) {
				// The Content-Type line that switched on multipart mode is also stored here as an
				// ordinary header.
				String[] nameValue = createHeaderValue(line);
				messageHeaderTable.put(nameValue[0], nameValue[1]);
			}
			// 子パートの開始
			else if (!isInPartHeader && line.equals("--" + boundary + "\r\n")) {
				// From here on, header-looking lines go to partBuf instead of the top-level table.
				isInPartHeader = true;
			}
			// 子パートの終了
			else if (line.equals("--" + boundary + "\r\n")
					|| line.equals("--" + boundary + "--" + "\r\n")) {
				// A boundary seen while inside parts closes the buffered part, e.g. field "title"
				// is stored as "title" mapped to {Content-Disposition=..., title=hello}.
				Object[] nameValue = createPartValue(partBuf);
				partBuf.clear();
				messageHeaderTable.put(nameValue[0], nameValue[1]);

				if (line.equals("--" + boundary + "--" + "\r\n")) {
					// 最後のパートで終了
					isInHeader = true;
					// The closing boundary stops reading; nothing after it is consumed.
					break;
				}
			}
			// 子パートの中身
			else {
				// Lines matching nothing outside a part, such as the blank line before the first
				// boundary, are dropped.
				if (isInPartHeader)
					partBuf.add(line);
			}
		}

		// リクエストメッセージヘッダテーブルを保存
		httpRequest.setMessageHeaderTable(messageHeaderTable);
		return httpRequest;
	}

	private HttpRequestImpl readMessageBody(HttpRequestImpl httpRequest, InputStream bfin) throws IOException,
			HttpProtocolException {
		String method = httpRequest.getMethod();
		String tmp = null;
		// Only a non-multipart POST reads a body; GET and multipart POST take parameters from the
		// URL query instead.
		if (method.equals("POST") && !httpRequest.isMultipartRequest()) {
			// POST+マルチパートじゃない場合はメッセージボディを読み込む
			String strContentLength = httpRequest.getParameter("Content-Length");
			int intContentLength = 0;
			try {
				intContentLength = Integer.parseInt(strContentLength);
			} catch (NumberFormatException e) {
				throw new HttpProtocolException("ヘッダの構文が不正か、またはそのトークンが不正です。", HttpServer.BAD_REQUEST);
			}
			if (intContentLength < 0) {
				throw new HttpProtocolException("ヘッダの構文が不正か、またはそのトークンが不正です。", HttpServer.BAD_REQUEST);
			}

			// 読み込み
			tmp = readLine(bfin, intContentLength);
		} else {
			// GETの場合はリクエストラインからクエリパラメーター取得
			tmp = httpRequest.getQuery();
		}

		// クエリパラメーターから解析
		httpRequest.setQueryParameterTable(createQueryParameterTable(tmp));

		return httpRequest;
	}

	/**
	 * クエリ文字列を解析してパラメーターのテーブルを作成する。
	 * 
	 * @return パラメーター
	 */
	private Hashtable createQueryParameterTable(String tmpLine) throws HttpProtocolException {
		Hashtable tmpTable = null;
		// Null input yields a null table, which getParameter treats as "look in parts and
		// headers".
		if (tmpLine != null) {
			tmpTable = new Hashtable();
			// keyとbodyを{KEY}={Body}から切り出す。
			for (String line : tmpLine.split("&")) { // name=value&name2=value2
				// の形
				String[] nameValue = line.split("="); // name,valueみたいにくる
				// Only exact name=value pairs are kept. For "a=1&b&c=" only a survives, because
				// "c=" splits to one element once trailing empties are dropped, and "x=1=2" gives
				// three. Keys are not URL-decoded.
				if (nameValue.length == 2) {
					String key = nameValue[0];
					String value = nameValue[1];
					try {
						tmpTable.put(key, URLDecoder.decode(value, config.getGeneralEncoding()));
					} catch (UnsupportedEncodingException e) {
						throw new HttpProtocolException("リクエストクエリーのデコーディング処理処理に失敗しました。", HttpServer.INTERNAL_SERVER_ERROR);
					} catch (IllegalArgumentException e) {
						// URLDecoder rejects bad escapes such as "%zz" with
						// IllegalArgumentException, reported as 400.
						throw new HttpProtocolException("リクエストクエリーの構文が不正です。", HttpServer.BAD_REQUEST);
					}
				}
			}
		}
		return tmpTable;
	}

	/**
	 * 入力ストリームからリクエストメッセージの行を読み込む。
	 * 
	 * @param バッファード入力ストリーム
	 * @return 入力ストリームから読み込まれた行の文字列表現。最後に改行を含む。
	 *         入力ストリームから文字が読み込まれなかったときはnull
	 */
	private String readLine(InputStream bfin) throws IOException {
		byte[] initialByte = new byte[1];
		ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
		String result = null;

		// Reading one byte at a time takes nothing past the '\n' from the stream.
		while (bfin.read(initialByte) > 0) {
			byteArrayBuffer.write(initialByte);
			if (initialByte[0] == '\n') { // 改行で行末
				break;
			}
		}

		result = byteArrayBuffer.toString(this.readingEncoding);
		// An empty buffer means end of stream with no bytes read.
		if (result.length() == 0)
		{
			result = null;
		}
		return result;
	}

	private String readLine(InputStream bfin, int len) throws IOException {
		// E.g. len 10 with bufferSize 4 uses a 4-byte buffer and reads 4, 4, then 2. The max keeps
		// the array non-empty when len is 0.
		byte[] buf = new byte[Math.max(1, Math.min(len, bufferSize))];
		ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
		String result = null;

		int remaining = len;
		while (remaining > 0) {
			int n = bfin.read(buf, 0, Math.min(remaining, buf.length));
			// If the stream ends early, whatever arrived is returned.
			if (n < 0) {
				break;
			}
			byteArrayBuffer.write(buf, 0, n);
			remaining -= n;
		}
		result = byteArrayBuffer.toString(this.readingEncoding);

		if (result.length() == 0)
		{
			result = null;
		}
		return result;
	}

	/**
	 * リクエストラインを解析する。
	 * 
	 * @param リクエストライン
	 * @return 0:リクエストメソッド文字列<br>
	 *         1:リクエストURI文字列<br>
	 *         2:HTTPバージョン文字列
	 */
	private String[] parseRequestLine(String requestLine) throws HttpProtocolException {
		// 最初に単純切り分け
		String[] requestLineElements = requestLine.split("\\s+");
		// Exactly three whitespace-separated tokens are required. "GET /index.html HTTP/1.0"
		// passes, while "GET /a b HTTP/1.0" has four tokens and fails with 400.
		if (requestLineElements.length <= 2)
			throw new HttpProtocolException("リクエストラインの構文が不正か、またはそのトークンが不正です。", HttpServer.BAD_REQUEST);
		// 次に、パターンマッチング
		if (requestLineElements.length == 3
				&& requestLineElements[0].matches("(GET|POST)")
				&& requestLineElements[1].toLowerCase().matches("(^http://.+)|(^/.*)")
				&& requestLineElements[2].matches("(HTTP/0.9|HTTP/1.0|HTTP/1.1)")) {
			return requestLineElements;
		} else {
			throw new HttpProtocolException("リクエストラインの構文が不正か、またはそのトークンが不正です。", HttpServer.BAD_REQUEST);
		}
	}

	private String detectBoundary(String line) {
		Matcher m = Pattern.compile("Content-Type:\\s+multipart/form-data;\\s+boundary=(.+)").matcher(line);
		boolean found = m.find();
		assert found;
		return m.group(1);
	}

	private String detectHeaderName(String line) {
		// Pulls the field name from a Content-Disposition value, e.g. 'form-data; name="title"'
		// gives "title".
		Matcher m = Pattern.compile("name=\"([^\"]+)\"").matcher(line);
		boolean found = m.find();
		assert found;
		return m.group(1);
	}

	private String[] createHeaderValue(String line) {
		Matcher m = Pattern.compile("([-_a-zA-Z]+)\\s*:\\s*(.+)", Pattern.DOTALL).matcher(line);
		boolean matched = m.matches();
		assert matched;
		// The value loses its trailing line break; names consist only of letters, '-' and '_'.
		String[] keyValue = { m.group(1), replaceCRLF(m.group(2)) };
		return keyValue;
	}

	private URL createURL(String requestUri) throws HttpProtocolException {
		URL url = null;
		String hostIpAddress = null;
		try {
			hostIpAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new HttpProtocolException("ローカルホストのIPアドレスを取得することができませんでした。", HttpServer.INTERNAL_SERVER_ERROR);
		}

		// HTTP_REQUESTをURLで保持するために標準化
		if (requestUri.matches("^/.*")) {
			requestUri = "http://" + hostIpAddress + requestUri;
		}
		try {
			url = new URL(requestUri);
		} catch (MalformedURLException e) {
			throw new HttpProtocolException("リクエストラインのリクエストURIの構文が不正です。", HttpServer.BAD_REQUEST);
		}
		return url;
	}

	private Object[] createPartValue(Vector source) throws HttpProtocolException {
		Hashtable table = new Hashtable();
		Enumeration e = source.elements();
		boolean isInBody = false;
		boolean hasAttachment = false; // 添付ファイルはエンコーディング変換しない
		String fieldName = null;
		StringBuffer fieldStringBuf = new StringBuffer();

		while (e.hasMoreElements()) {
			String line = (String) e.nextElement();

			// Lines up to the first blank line are part headers; that blank line switches to body
			// mode.
			if (!isInBody) {
				// Content-Type等PartHeaderをpart内に保持
				line = replaceCRLF(line);

				if (line.matches("[-_a-zA-Z]+\\s*:\\s*.+")) {
					String[] nameValue = createHeaderValue(line);
					table.put(nameValue[0], nameValue[1]);

					// bodyをテキストのnameに対応する値とみなし、キーに対応させるためにnameを保持する
					if (nameValue[0].equals("Content-Disposition")) {
						fieldName = detectHeaderName(nameValue[1]);
					}
				}

				// A filename= marks an uploaded file, whose body is left as ISO-8859-1 chars
				// instead of being decoded.
				if (containsAttachment(line)) {
					hasAttachment = true;
				}
				if (line.length() == 0) {
					isInBody = true;
				}
			} else {
				// Body lines keep their line breaks so multi-line text survives; only the final
				// break before the boundary is removed below.
				fieldStringBuf.append(line);
			}
		}

		// The field name is decoded too, so non-ASCII names become usable lookup keys.
		fieldName = convertTo(fieldName);
		String fieldText = replaceCRLF(fieldStringBuf.toString());
		if (!hasAttachment)
			fieldText = convertTo(fieldText);

		// Storing the body under the field name is what lets getParameter return the form value
		// from the part map.
		table.put(fieldName, fieldText);

		return new Object[] { fieldName, table };
	}

	private boolean containsAttachment(String line) {
		return Pattern.compile("filename=\"[^\"]+\"").matcher(line).find();
	}

	private String convertTo(String bugEncodingString) throws HttpProtocolException {
		String string = null;
		String encoding = this.config.getGeneralEncoding();
		// Encoding with ISO-8859-1 recovers the original bytes exactly, which are then decoded
		// with the configured encoding.
		try {
			// ISO-8859-1で読み込んだバイト列を汎用エンコーディングの文字列に戻す
			string = new String(bugEncodingString.getBytes(this.readingEncoding), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new HttpProtocolException("指定されたエンコーディングはサポートされていません。", HttpServer.INTERNAL_SERVER_ERROR);
		}
		return string;
	}

	private String replaceCRLF(String lineString) {
		// Removes only one trailing break at the very end: "abc\r\n" becomes "abc", and
		// "a\r\n\r\n" becomes "a\r\n".
		return lineString.replaceAll("\\r?\\n\\z", "");
	}
}
