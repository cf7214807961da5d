/*
 * Returns record timestamps in whole seconds since the epoch, optionally shifted at random by up
 * to 300 seconds either way.
 */
package net.sourceforge.welvevik.util;

import java.util.Random;

/**
 * レコードの時刻を扱うクラスです。時刻はエポックからの秒数です。
 */
public class Time {

	/** 書き込み時刻の誤差の最大秒数 */
	private static final int FUZZY_SECONDS = 300;

	/** 誤差を作る乱数 */
	private static final Random random = new Random();

	/**
	 * 現在時刻を返します。
	 * @return エポックからの秒数
	 */
	public static long getCurrentTime() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * 前後最大300秒の誤差を加えた現在時刻を返します。
	 * @return エポックからの秒数
	 */
	public static long getCurrentFuzzyTime() {
		// nextInt(601) gives 0 to 600; subtracting 300 gives an offset from -300 to +300, both
		// ends included.
		return getCurrentTime() + random.nextInt(2 * FUZZY_SECONDS + 1) - FUZZY_SECONDS;
	}
}
