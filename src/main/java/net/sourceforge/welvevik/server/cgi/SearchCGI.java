/*
 * Renders a search page that lists data files whose decoded names contain a keyword. The keyword
 * comes from the keyword parameter, or else from the last path segment. Each file's name is
 * rebuilt from the hex part after its underscore and linked under its type's cgi path.
 */
package net.sourceforge.welvevik.server.cgi;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import net.sourceforge.welvevik.io.DataFilenameFilter;
import net.sourceforge.welvevik.server.HttpProtocolException;
import net.sourceforge.welvevik.server.HttpRequest;
import net.sourceforge.welvevik.server.HttpResponse;
import net.sourceforge.welvevik.util.Config;

/**
 * 検索
 * 名前にキーワードを含むデータファイル(リスト、スレッド、ノート)を一覧する。
 * キーワードは /gateway.cgi/search/キーワード のパスか、フォームの keyword で指定する。
 */
public class SearchCGI extends PlugIn {

	/** Config */
	private Config config = Config.getInstance();

	/**
	 * 検索フォームと、キーワードがあれば検索結果を出力する。
	 * @param request HTTPリクエスト
	 * @param response HTTPレスポンス
	 */
	public void execute(HttpRequest request, HttpResponse response)
	throws HttpProtocolException, IOException {

		String keyword = request.getParameter("keyword");
		String path = request.getPath();
		// A keyword parameter takes precedence over the path segment.
		if (keyword == null && path.matches("^/gateway.cgi/search/.+")) {
			keyword = getName(path);
		}

		PrintWriter out = response.getWriter();
		String title = "検索";
		printHeader(response, out, title);
		printMenu(response, out, title);
		out.println("<form method=\"get\" action=\"/gateway.cgi/search\">");
		out.println("<p>");
		out.println("<input name=\"keyword\" size=\"19\" value=\"" + (keyword == null ? "" : escape(keyword))
			+ "\" tabindex=\"1\" accesskey=\"k\" />");
		out.println("<input type=\"submit\" value=\"検索\" tabindex=\"2\" accesskey=\"s\" />");
		out.println("</p>");
		out.println("</form>");
		if (keyword != null) {
			// データファイル TYPE_HEXNAME.dat の名前をデコードして照合する
			File[] files = new File(config.getDataDirectory()).listFiles(new DataFilenameFilter());
			out.println("<ul>");
			for (int i = 0; files != null && i < files.length; i++) {
				// Takes the text before the first dot, for example "note_4142"; its hex part is
				// decoded with toString, and its prefix gives the type.
				String filename = files[i].getName().split("\\.")[0];
				String name = toString(detectBasename(filename));
				// The test is a case-sensitive substring match, so an empty keyword lists every
				// file.
				if (name.indexOf(keyword) >= 0) {
					out.println("<li><a href=\"/" + detectType(filename) + ".cgi/" + encode(name) + "\">"
						+ escape(name) + "</a></li>");
				}
			}
			out.println("</ul>");
		}
		printFooter(response, out);
	}
}
