/*
 * Creates the configured data directory if it is absent, then starts the client thread and the
 * HTTP server in that order.
 */
package net.sourceforge.welvevik;

import java.io.File;

import net.sourceforge.welvevik.client.ClientThread;
import net.sourceforge.welvevik.server.HttpServer;
import net.sourceforge.welvevik.util.Config;

/**
 * ShinGETsuのエントリ・ポイントクラス
 */
public class WelveVik {
	/**
	 * 本ソフトウェアのエントリ・ポイント クライアント・スレッドとHTTPサーバを起動する
	 */
	public static void main(String[] args) {
		try {
			// データディレクトリがなければ作る
			new File(Config.getInstance().getDataDirectory()).mkdirs();
			new ClientThread().start();
			new HttpServer().start();
		} catch (Exception e) {
			// A failure at any step is printed, and main returns without retrying.
			e.printStackTrace();
		}
	}
}
