/*
 * Serves a static file under the configured document root as the response body. execute maps the
 * request path to a file, checks that it stays inside the root and exists, reads it fully into
 * memory, picks a media type from the file extension and writes the bytes with an exact
 * Content-Length. Missing files, files outside the root and files that cannot be opened all give
 * the same 404, and read failures give a 500.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.util.Config;

public class ContentCGI extends CGI {

	/** 共通設定情報 */
	private Config config = Config.getInstance();

	/**
	 * I/Oのバッファ長
	 * <br><br>
	 */
	private int bufferSize = config.getBufferSize();

	/**
	 * 応答ボディのバッファ長
	 * <br><br>
	 */
	private int responseBufferSize = config.getResponseBufferSize();

	/**
	 * 拡張子とメディアタイプの対応表
	 * <br><br>
	 */
	private Hashtable mediaTypeMappingTable = config.getMediaTypeMappingTable();

	/**
	 * @see net.sourceforge.welvevik.server.cgi.CGI#execute(net.sourceforge.welvevik.server.HttpRequest, net.sourceforge.welvevik.server.HttpResponse)
	 */
	public void execute(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {
		
		File file;
		byte[] data;
		String path;
		String mediaType;
		StringBuffer buffer;
		BufferedOutputStream out;

		// ファイルを読み込む
		path = request.getPath();
		// The request path is appended directly to the root string, so root /srv/www with path
		// /a/b.html gives /srv/www/a/b.html.
		path = config.getDocumentRootDirectory() + path;
		file = new File(path);
		// The containment check comes first, so a path that climbs out with ".." gets the same 404
		// whether or not its target exists.
		if (!isInsideDocumentRoot(file) || !file.exists()) {
			buffer = new StringBuffer();
			buffer.append("要求されたURL ");
			buffer.append(request.getPath());
			buffer.append(" は見つかりませんでした。");
			throw new HttpProtocolException(
				buffer.toString(), HttpURLConnection.HTTP_NOT_FOUND);
		}
		// The whole file is buffered in memory so its length is known before any body byte is
		// written.
		data = readContentFile(request, file);
		
		// メディアタイプを設定する
		mediaType = getMediaType(file);
		response.setContentType(mediaType);
		
		// ボディ長を設定する
		response.setIntHeader("Content-Length", data.length);

		// クライアントに送信する
		out = new BufferedOutputStream(response.getOutputStream());
		out.write(data, 0, data.length);
		out.flush();
		out.close();
	}
	
	/**
	 * Canonical paths resolve "." and "..", so /srv/www/../etc/passwd is compared as /etc/passwd.
	 * An empty root falls back to the filesystem root.
	 */
	private boolean isInsideDocumentRoot(File file) throws IOException {
		String root = String.valueOf(config.getDocumentRootDirectory());
		File base = new File(root.length() == 0 ? File.separator : root);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return filePath.startsWith(basePath);
	}

	/**
	 * Opening failures, such as an unreadable file, are reported as 404. Read errors are reported
	 * as 500. The stream is closed in finally on both paths.
	 */
	private byte[] readContentFile(HttpRequest request, File file)
		throws HttpProtocolException, IOException {
		BufferedInputStream in = null;
		
		byte[] content;
		byte[] buffer;
		int read;
		ByteArrayOutputStream out;
		StringBuffer string;
		
		// 入力ストリームを取得する
		try {
			in = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			string = new StringBuffer();
			string.append("要求されたURL ");
			string.append(request.getPath());
			string.append(" は見つかりませんでした。");
			throw new HttpProtocolException(
				string.toString(), HttpURLConnection.HTTP_NOT_FOUND);
		}

		// ファイルをbyteバッファに読み取る
		out = new ByteArrayOutputStream();
		buffer = new byte[bufferSize];
		try {
			while(true) {
				read = in.read(buffer, 0, bufferSize);
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new HttpProtocolException(
				"ファイルの入出力中にエラーが発生しました。",
				HttpURLConnection.HTTP_INTERNAL_ERROR);
		} finally {
			in.close();
		}
		
		// コンテントのbyte配列を返す
		content = out.toByteArray();
		return content;
	}
	
	private String getMediaType(File file) {
		String name;
		String extension;
		String mediaType;
		
		name = file.getName();
		// If there is no dot, lastIndexOf returns -1, so the whole name is used: "README" gives
		// "readme" and "a.HTML" gives "html".
		extension = name.substring(name.lastIndexOf(".") + 1, name.length());
		extension = extension.toLowerCase();
		// Used whenever the extension has no entry in the table.
		mediaType = "application/octet-stream";
		if (mediaTypeMappingTable.containsKey(extension)) {
			mediaType = (String)mediaTypeMappingTable.get(extension);
		}
		return mediaType;
	}
	
	/**
	 * Left empty so that raw file content gets no header or footer around it.
	 */
	protected void printFooter(HttpResponse response, PrintWriter out)
	throws HttpProtocolException, IOException {
	}

	protected void printHeader(
		HttpResponse response, PrintWriter out, String title)
	throws HttpProtocolException, IOException {
	}
	
}
