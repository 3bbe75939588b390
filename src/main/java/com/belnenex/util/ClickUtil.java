package com.belnenex.util;

/**
 * Tells a click that follows the previous one too closely, so repeated taps are taken once.
 */
public class ClickUtil {
	private static final long MIN_INTERVAL = 500;
	private static long lastClickTime;

	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		boolean fast = now - lastClickTime < MIN_INTERVAL;
		if (!fast) {
			lastClickTime = now;
		}
		return fast;
	}
}
